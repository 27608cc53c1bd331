/*
 * Stand-in for the IronSource ad network SDK (only the members this app calls). There is no ad
 * server here: an ad is there when its unit was initialised and the device has a connected active
 * network, and showing one runs the listener's events in the order the SDK reports them.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.EnumSet;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private static final String TAG = "IronSource";
    private static final Set<AD_UNIT> sAdUnits = EnumSet.noneOf(AD_UNIT.class);
    private static Activity sActivity = null;
    private static RewardedVideoListener sRewardedVideoListener = null;
    private static InterstitialListener sInterstitialListener = null;
    private static boolean sInterstitialReady = false;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sActivity = activity;
        for (AD_UNIT adUnit : adUnits) {
            sAdUnits.add(adUnit);
            Log.i(TAG, "init " + appKey + " " + adUnit);
        }
    }

    private static boolean hasAd(AD_UNIT adUnit) {
        if (sActivity == null || !sAdUnits.contains(adUnit)) return false;
        NetworkInfo info = ((ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return hasAd(AD_UNIT.REWARDED_VIDEO);
    }

    /**
     * Every event fires at once on the calling thread, before this returns; the real SDK reports
     * them later, asynchronously, as the ad plays.
     */
    public static void showRewardedVideo() {
        if (!isRewardedVideoAvailable()) {
            sRewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        sRewardedVideoListener.onRewardedVideoAdOpened();
        sRewardedVideoListener.onRewardedVideoAdStarted();
        sRewardedVideoListener.onRewardedVideoAdEnded();
        sRewardedVideoListener.onRewardedVideoAdClosed();
        sRewardedVideoListener.onRewardedVideoAdRewarded(new Placement());
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    /**
     * Answers at once on the calling thread; the real SDK loads the interstitial asynchronously
     * and calls the listener later.
     */
    public static void loadInterstitial() {
        sInterstitialReady = hasAd(AD_UNIT.INTERSTITIAL);
        if (sInterstitialReady) {
            sInterstitialListener.onInterstitialAdReady();
        } else {
            sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
        }
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial() {
        if (!sInterstitialReady) {
            sInterstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        sInterstitialReady = false;
        Log.i(TAG, "showInterstitial");
        sInterstitialListener.onInterstitialAdOpened();
        sInterstitialListener.onInterstitialAdShowSucceeded();
        sInterstitialListener.onInterstitialAdClosed();
    }

    public static IronSourceBannerLayout createBanner(Activity activity, EBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /**
     * The banner listener is called at once here, unlike the real SDK, which loads the banner
     * asynchronously.
     */
    public static void loadBanner(IronSourceBannerLayout banner) {
        if (hasAd(AD_UNIT.BANNER)) {
            banner.getBannerListener().onBannerAdLoaded();
        } else {
            banner.getBannerListener().onBannerAdLoadFailed(new IronSourceError(606, "No ads to show"));
        }
    }
}
