package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.rennonix.game.trickythree.R;
import com.rennonix.sdk.base.YiUSDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startInitialisesTheSdkBridge() {
        AppActivity activity = AppTestSupport.start().get();

        assertTrue(YiUSDKHelper.isInitOk());
        ViewGroup bannerContainer = activity.findViewById(R.id.banner_container);
        assertTrue(bannerContainer.getChildAt(0) instanceof IronSourceBannerLayout);
        // The DataEye aux SDK is loaded with the manifest's id and channel.
        assertTrue(ShadowLog.getLogsForTag("DCAgent").stream().anyMatch(l -> l.msg.equals("initConfig DE3F21C07A GooglePlay")));
        // Billing is set up: the store's purchase updates are listened to.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")));

        // Back is not handled by this SDK, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
