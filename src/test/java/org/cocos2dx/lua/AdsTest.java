/*
 * Robolectric tests of the ad, rating, sharing and analytics calls that YiUSDKHelper offers to
 * Lua. Each test starts AppActivity through AppTestSupport.start, drives the helper's static SDK_
 * methods and checks the calls that reached Lua as "functionId:value" strings, messages logged
 * under the ad and analytics tags, and view visibility or started intents. Network state is
 * switched on the shadow ConnectivityManager to make loads succeed or fail.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.IronSource;
import com.rennonix.game.trickythree.R;
import com.rennonix.sdk.base.YiUSDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Adds the SDK implementation package to the classes Robolectric instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rennonix.sdk.impl")
public class AdsTest {
    private static void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null active network info means offline; connected means a mobile network in state
        // CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static List<String> logs(String tag) {
        // Keeps only each entry's message text, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void rewardedVideoReportsCloseThenRewardOrNoneAvailable() {
        AppTestSupport.start();
        YiUSDKHelper.SDK_ShowVideo(81);
        // A rewarded video brings two Lua calls for the same id, value 2 and then value 1.
        assertEquals(Arrays.asList("81:2", "81:1"), AppTestSupport.lua());

        setNetworkConnected(false);
        YiUSDKHelper.SDK_ShowVideo(82);
        // Offline, the third Lua call overall is value 0 for the new id.
        assertEquals("82:0", AppTestSupport.lua().get(2));
    }

    @Test
    public void interstitialIsReportedAndTheNextOneLoaded() {
        AppTestSupport.start();
        YiUSDKHelper.SDK_ShowInterstitialAd(91);
        YiUSDKHelper.SDK_ShowInterstitialAd(92);
        // Two shows in a row both display, so another interstitial was ready after the first.
        assertEquals(2, Collections.frequency(logs("IronSource"), "showInterstitial"));
        assertEquals(Arrays.asList("91:1", "92:1"), AppTestSupport.lua());
    }

    @Test
    public void interstitialNotLoadedAtStartIsReportedAndLoadedAgain() {
        // Offline before start, so the first interstitial load fails.
        setNetworkConnected(false);
        AppTestSupport.start();
        setNetworkConnected(true);
        YiUSDKHelper.SDK_ShowInterstitialAd(93);
        assertFalse(logs("IronSource").contains("showInterstitial"));
        YiUSDKHelper.SDK_ShowInterstitialAd(94);
        assertTrue(logs("IronSource").contains("showInterstitial"));
        // 93 is answered with 0 and nothing is shown; by 94 a load made while online has
        // succeeded, and it shows.
        assertEquals(Arrays.asList("93:0", "94:1"), AppTestSupport.lua());
    }

    @Test
    public void bannerLoadsAfterTwentySecondsThenShowsAndHides() {
        AppActivity activity = AppTestSupport.start().get();
        View bannerView = ((ViewGroup) activity.findViewById(R.id.banner_container).getParent());
        View banner = ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0);

        // Two requests within the first 20 seconds leave the banner hidden.
        YiUSDKHelper.SDK_ShowBanner(true);
        YiUSDKHelper.SDK_ShowBanner(true);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        YiUSDKHelper.SDK_ShowBanner(true); // loads
        assertEquals(View.INVISIBLE, banner.getVisibility());
        YiUSDKHelper.SDK_ShowBanner(true);
        // Past 20 seconds the first request loads and the next one shows; hiding makes both the
        // banner and the container's parent invisible.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, bannerView.getVisibility());
        YiUSDKHelper.SDK_ShowBanner(false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(View.INVISIBLE, bannerView.getVisibility());
    }

    @Test
    public void failedBannerLoadIsRetriedTwentySecondsLater() {
        setNetworkConnected(false);
        AppActivity activity = AppTestSupport.start().get();
        View banner = ((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // Still offline at the first request after 21 seconds, so this load fails.
        YiUSDKHelper.SDK_ShowBanner(true); // the load fails

        setNetworkConnected(true);
        YiUSDKHelper.SDK_ShowBanner(true);
        // Back online, but requests within 20 seconds of the failure don't retry, so the banner
        // stays hidden.
        YiUSDKHelper.SDK_ShowBanner(true);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // After another 21 seconds the retry loads, and the next request shows it.
        YiUSDKHelper.SDK_ShowBanner(true); // loads
        YiUSDKHelper.SDK_ShowBanner(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void exitIsNotShownByThisSdk() {
        AppTestSupport.start();
        // Exit is not offered: both calls return false and no call reaches Lua.
        assertFalse(YiUSDKHelper.SDK_CanShowExit());
        assertFalse(YiUSDKHelper.SDK_ShowExit(101));
        assertTrue(AppTestSupport.lua().isEmpty());
    }

    @Test
    public void rateOpensTheStorePageOrTheGivenLink() {
        AppActivity activity = AppTestSupport.start().get();
        // An empty link falls back to the store page for the app's package; a non-empty link is
        // opened as given.
        YiUSDKHelper.SDK_DoIapComment("");
        Intent storePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storePage.getAction());
        assertEquals("market://details?id=com.rennonix.game.trickythree", storePage.getDataString());

        YiUSDKHelper.SDK_DoIapComment("https://example.com/rate");
        assertEquals("https://example.com/rate", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareShowsTheLink() {
        AppTestSupport.start();
        YiUSDKHelper.SDK_DoShareGameLink("https://example.com/trickythree");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/trickythree", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void analyticsAndAdsFollowTheLifecycle() {
        ActivityController<AppActivity> controller = AppTestSupport.start();
        // The analytics init line is logged during start, before the log is cleared for the
        // lifecycle checks.
        assertTrue(logs("DCAgent").contains("initConfig DE3F21C07A GooglePlay"));
        ShadowLog.clear();
        controller.pause();
        assertTrue(logs("DCAgent").contains("onPause"));
        // The ad log gets exactly one entry for each forwarded lifecycle call, in order.
        assertEquals(Collections.singletonList("onPause"), logs("IronSource"));
        controller.resume();
        assertTrue(logs("DCAgent").contains("onResume"));
        assertEquals(Arrays.asList("onPause", "onResume"), logs("IronSource"));
        controller.pause().stop().destroy();
        // Destroying the activity ends analytics with onKillProcessOrExit.
        assertTrue(logs("DCAgent").contains("onKillProcessOrExit"));
    }
}
