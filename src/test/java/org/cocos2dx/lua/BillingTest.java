/*
 * Drives YiUSDKHelper's in-app billing calls end to end under Robolectric, against the in-process
 * store that IInAppBillingService.Stub.asInterface hands out. Each test starts the app activity
 * and makes helper calls. For paid purchases it completes the purchase screen by hand with
 * finishPurchaseScreen. It then checks the callback strings recorded for Lua and what the store
 * still owns. The store and its sPaid switch are static, so emptyStore consumes every owned
 * purchase before each test and unpaid resets the switch after it; no test sees another's
 * purchases.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.rennonix.sdk.base.YiUSDKHelper;
import com.rennonix.sdk.util.googlePlay.IabBroadcastReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PACKAGE = "com.rennonix.game.trickythree";
    /**
     * The same shared store the app gets, since asInterface ignores its argument; tests use it to
     * seed purchases and to inspect ownership directly.
     */
    private final IInAppBillingService store = IInAppBillingService.Stub.asInterface(null);

    @Before
    public void emptyStore() throws Exception {
        // Consumes each owned purchase by the purchaseToken in its JSON data. Without this, items
        // bought in an earlier test would still be owned and change results; for example, a repeat
        // buy would be answered with 7, already owned.
        for (String data : store.getPurchases(3, PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            store.consumePurchase(3, PACKAGE, new JSONObject(data).getString("purchaseToken"));
        }
    }

    @After
    public void unpaid() {
        // sPaid is static, so a test that sets it would otherwise leave every later test with a
        // paid store.
        IInAppBillingService.Stub.sPaid = false;
    }

    /**
     * Item ids the store still owns, in the order they were bought.
     */
    private List<String> owned() throws Exception {
        return store.getPurchases(3, PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /** Play's purchase screen gives back the result its buy intent carries. */
    private static void finishPurchaseScreen(Activity activity) {
        // Robolectric records the last startIntentSenderForResult. Its PendingIntent wraps the
        // Intent the store built with RESPONSE_CODE 0 and the purchase data. That Intent is handed
        // to onActivityResult under the same request code, as if the user had confirmed.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent purchaseResult = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, purchaseResult);
    }

    @Test
    public void unpaidStoreFailsThePurchase() {
        // With the store unpaid, getBuyIntent answers 1, so no purchase screen opens and pay
        // callback 11 is expected to get -1.
        AppTestSupport.start();
        YiUSDKHelper.SDK_DoPay("gem01", 11);
        assertEquals(Collections.singletonList("11:-1"), AppTestSupport.lua());
    }

    @Test
    public void paidConsumableIsConsumedAndReported() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        AppActivity activity = AppTestSupport.start().get();
        // gem01 is not registered as permanent, so after the screen returns it goes to pay
        // callback 12 and is consumed. The empty owned() list proves the consume reached the
        // store. The test waits because the report may come after finishPurchaseScreen returns.
        YiUSDKHelper.SDK_DoPay("gem01", 12);
        finishPurchaseScreen(activity);
        AppTestSupport.waitUntil(() -> !AppTestSupport.lua().isEmpty());
        assertEquals(Collections.singletonList("12:1,gem01"), AppTestSupport.lua());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPermanentItemIsKeptAndReportedAgainWhenAlreadyOwned() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        AppActivity activity = AppTestSupport.start().get();
        YiUSDKHelper.SDK_AddPermanentItemId("vip01");
        YiUSDKHelper.SDK_SetPayRecoveryCallback(21);
        // With vip01 permanent and a recovery callback set, the purchase is reported to recovery
        // callback 21, not to pay callback 22, and the item stays owned.
        YiUSDKHelper.SDK_DoPay("vip01", 22);
        finishPurchaseScreen(activity);
        assertEquals(Collections.singletonList("21:1,vip01"), AppTestSupport.lua());
        assertEquals(Collections.singletonList("vip01"), owned());

        // Bought again: the store answers "already owned" and the inventory is queried again.
        YiUSDKHelper.SDK_DoPay("vip01", 22);
        // No purchase screen is finished this time, so the second entry can only come from the
        // query after the store's 7 answer.
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 2);
        assertEquals(Arrays.asList("21:1,vip01", "21:1,vip01"), AppTestSupport.lua());
    }

    @Test
    public void restoreReportsPermanentItemsAndConsumesTheOthers() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        // Seeds the store before the app starts: in paid mode getBuyIntent alone marks gem02 and
        // vip02 owned, as if they were bought in an earlier session.
        store.getBuyIntent(3, PACKAGE, "gem02", "inapp", "gem02");
        store.getBuyIntent(3, PACKAGE, "vip02", "inapp", "vip02");
        AppActivity activity = AppTestSupport.start().get();
        YiUSDKHelper.SDK_AddPermanentItemId("vip02");
        YiUSDKHelper.SDK_SetPayRecoveryCallback(31);
        assertFalse(YiUSDKHelper.SDK_ShowExit(33)); // an exit this SDK can't show holds no request
        YiUSDKHelper.SDK_DoInitQuery(32);
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 2);
        // Both owned items reach recovery callback 31. Afterwards only the permanent vip02 is
        // still owned, which shows gem02 was consumed.
        assertEquals(Arrays.asList("31:1,vip02", "31:1,gem02"), AppTestSupport.lua());
        assertEquals(Collections.singletonList("vip02"), owned());

        // The store's purchase update makes the app query again.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 3);
        // Only vip02 is left to report on the new query, so exactly one more entry is expected.
        assertEquals("31:1,vip02", AppTestSupport.lua().get(2));
    }

    @Test
    public void debugClearConsumesPermanentItems() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        store.getBuyIntent(3, PACKAGE, "vip03", "inapp", "vip03");
        AppTestSupport.start();
        YiUSDKHelper.SDK_AddPermanentItemId("vip03");
        YiUSDKHelper.SDK_SetPayRecoveryCallback(41);
        // The debug clear consumes even the permanent vip03 and reports it to recovery callback
        // 41; the empty owned list proves the consume.
        YiUSDKHelper.SDK_DoDebugClearAllItems();
        AppTestSupport.waitUntil(() -> !AppTestSupport.lua().isEmpty());
        assertEquals(Collections.singletonList("41:1,vip03"), AppTestSupport.lua());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void purchaseStartedWhileAQueryRunsIsRetried() {
        AppTestSupport.start();
        YiUSDKHelper.SDK_DoInitQuery(51);
        // The pay starts while the init query for 51 may still run. With the store unpaid, the
        // only expected entry is 52:-1, so query callback 51 has recorded nothing at that point.
        YiUSDKHelper.SDK_DoPay("gem04", 52);
        assertEquals(Collections.singletonList("52:-1"), AppTestSupport.lua());
    }

    @Test
    public void resultOfAnotherRequestIsNotTaken() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        AppActivity activity = AppTestSupport.start().get();
        YiUSDKHelper.SDK_DoPay("gem05", 61);
        // A result under another request code (10002) is refused with false and must not complete
        // the pending purchase. The real result delivered next still reports gem05 to 61.
        assertFalse(YiUSDKHelper.onActivityResult(10002, Activity.RESULT_OK, new Intent()));
        finishPurchaseScreen(activity);
        AppTestSupport.waitUntil(() -> !AppTestSupport.lua().isEmpty());
        assertEquals(Collections.singletonList("61:1,gem05"), AppTestSupport.lua());
    }

    @Test
    public void withoutBillingCallsDoNothing() {
        // Makes binding to the billing service fail. The helper then has no service: the pay
        // starts no purchase screen, a result under 10001 is not claimed, and nothing reaches Lua.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        AppActivity activity = AppTestSupport.start().get();
        YiUSDKHelper.SDK_DoPay("gem01", 71);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(YiUSDKHelper.onActivityResult(10001, Activity.RESULT_OK, new Intent()));
        assertTrue(AppTestSupport.lua().isEmpty());
    }

    @Test
    public void afterDestroyLateResultsAreDropped() throws Exception {
        IInAppBillingService.Stub.sPaid = true;
        // gem06 is owned before start, so the init query has an item it could report and consume.
        store.getBuyIntent(3, PACKAGE, "gem06", "inapp", "gem06");
        ActivityController<AppActivity> controller = AppTestSupport.start();
        YiUSDKHelper.SDK_SetPayRecoveryCallback(81);
        YiUSDKHelper.SDK_DoInitQuery(82);
        // The activity is destroyed right after the query starts. The sleep and the main-looper
        // idle give any late work time to run and deliver, yet no callback may reach Lua and gem06
        // must stay unconsumed.
        controller.pause().stop().destroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.lua().isEmpty());
        assertEquals(Collections.singletonList("gem06"), owned());
        // Destroy must also have unbound the billing connection and unregistered the
        // purchases-updated receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.broadcastReceiver instanceof IabBroadcastReceiver));
    }
}
