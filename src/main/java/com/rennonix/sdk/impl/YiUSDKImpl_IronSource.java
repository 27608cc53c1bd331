/*
 * Puts IronSource rewarded video, interstitial and banner ads, Google Play billing through
 * IabHelper, store links and Facebook link sharing behind the YiUSDKBase contract, and reports
 * outcomes through the shared IYiUSDKCallback. onInit reads what defualtInit stored. Billing runs
 * as a chain of asynchronous steps. Setup sets m_bInitOk and registers a purchases-updated
 * receiver. Inventory queries and purchase results then either report permanent SKUs or consume
 * the item, and the consume listeners report success. Every billing callback returns early once
 * onDestroy has nulled m_iapHelper.
 */
package com.rennonix.sdk.impl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ironsource.mediationsdk.EBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.rennonix.game.trickythree.R;
import com.rennonix.sdk.base.YiUSDKBase;
import com.rennonix.sdk.base.YiUSDKHelper;
import com.rennonix.sdk.util.googlePlay.IabBroadcastReceiver;
import com.rennonix.sdk.util.googlePlay.IabHelper;
import com.rennonix.sdk.util.googlePlay.IabResult;
import com.rennonix.sdk.util.googlePlay.Inventory;
import com.rennonix.sdk.util.googlePlay.Purchase;

import java.util.List;

public class YiUSDKImpl_IronSource extends YiUSDKBase implements IabBroadcastReceiver.IabBroadcastListener{
   
    private IabHelper m_iapHelper = null;
    private IabBroadcastReceiver mBroadcastReceiver = null;
    /**
     * Set only when billing setup succeeds. Until then doPay, inventory queries, activity results
     * and every billing listener do nothing.
     */
    private boolean m_bInitOk = false;
    private boolean m_bIsFetchingVideo = false;
    private boolean m_bIsFetchingInterstitialAd = false;
    private boolean m_bBanerLoadedOk = false;
    /**
     * Once DoDebugClearAllItems sets this, permanent SKUs are consumed instead of reported, in
     * later queries and purchases too, because nothing here clears it.
     */
    private boolean  m_bDebugClearAllItems = false;

    private IronSourceBannerLayout mIronSourceBannerLayout = null;
    /**
     * Time base for the banner load delay. onInit sets it to now, and a failed banner load sets it
     * again, so doShowBanner waits 20 seconds before each load.
     */
    private long mInitSDKTime = 0;
    /**
     * Becomes true as soon as doShowBanner starts a load, so repeated calls do not reload; only a
     * failed load resets it to false.
     */
    private boolean mBannerLoaded = false;

    /**
     * Passed to launchPurchaseFlow so that the purchase result can be matched when
     * onActivityResult forwards it to the helper.
     */
    static final int RC_REQUEST =  10001;
    ShareDialog shareDialog;

    @Override
    public void onInit()
    {
        // The banner is created and attached first, which reads m_bannerView. Both listeners are
        // set before the first video and interstitial loads.
        initBanner();
        IronSource.init(m_Activity, m_appId, IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.init(m_Activity, m_appId, IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.init(m_Activity, m_appId, IronSource.AD_UNIT.BANNER);
        doFetchVideoAd();
        doFetchInterstitialAd();
        doInitIapHelper();

        // Starts the 20-second wait before doShowBanner first loads a banner.
        mInitSDKTime = System.currentTimeMillis();
    }

    public void doInitIapHelper()
    {
        m_iapHelper = new IabHelper(m_Context, m_appKey);
        m_iapHelper.enableDebugLogging(false);

        // Setup is asynchronous, so purchases and queries are refused until this callback sets
        // m_bInitOk.
        m_iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Have we been disposed of in the meantime? If so, quit.
                if (m_iapHelper == null) return;               
                if (result.isSuccess()) {
                    m_bInitOk = true;
                    // The receiver calls receivedBroadcast, which queries inventory again whenever
                    // the store broadcasts a purchases update.
                    mBroadcastReceiver = new IabBroadcastReceiver(YiUSDKImpl_IronSource.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    m_Context.registerReceiver(mBroadcastReceiver, broadcastFilter);                 
                }
            }
        });
    }

    @Override
    public void onDoInitQuery()
    {
        // Does nothing before billing setup finishes. A query error is only printed, so the game
        // gets no callback in that case.
        if(m_iapHelper != null && m_bInitOk) {
            try {
                m_iapHelper.queryInventoryAsync(mGotInventoryListener);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }     
    }

    private void initBanner()
    {
        mIronSourceBannerLayout = IronSource.createBanner(m_Activity, EBannerSize.BANNER);

        mIronSourceBannerLayout.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                mBannerLoaded = true;
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                mBannerLoaded = false;
                // Backdating by 10 ms means the next load waits for doShowBanner's 20-second
                // check. For example, a failure at t=100000 ms stores 99990, so the retry happens
                // on the first call after t=119990.
                mInitSDKTime = System.currentTimeMillis()-10;//retry the load later
            }

            @Override
            public void onBannerAdClicked() {

            }

            @Override
            public void onBannerAdScreenPresented() {

            }

            @Override
            public void onBannerAdScreenDismissed() {

            }

            @Override
            public void onBannerAdLeftApplication() {

            }
        });

        // The banner is inserted at index 0 of the container and starts invisible; doShowBanner
        // makes it visible.
        LinearLayout banner_container = m_bannerView.findViewById(R.id.banner_container);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        banner_container.addView(mIronSourceBannerLayout, 0, layoutParams);

        mIronSourceBannerLayout.setVisibility(View.INVISIBLE);
    }

    private void loadBanner()
    {
        IronSource.loadBanner(mIronSourceBannerLayout);
    }

    private void destroyBanner()
    {

    }

	@Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false while billing is not ready, so the caller can handle the result itself.
        if (m_iapHelper == null || !m_bInitOk) return false;
        return m_iapHelper.handleActivityResult(requestCode, resultCode, data);
    }

	@Override
    public boolean onBackPressed() {        
        return false;
    }

    @Override
    public void onPause() {
        try {
            IronSource.onPause(m_Activity);
        }
        catch(Exception e){

        }
    }

    @Override
    public void onResume() {
        try {
            IronSource.onResume(m_Activity);
        }
        catch(Exception e){

        }
    }

    @Override
    public void onStop() {
             
    }


    @Override
    public void onDestroy() {
        // Releases billing and the receiver. Nulling the helper afterwards makes any billing
        // callback still in flight return without reporting.
        destroyBanner();
        if (m_iapHelper!= null){
            m_iapHelper.dispose();
        }
        if (mBroadcastReceiver != null) {
            m_Context.unregisterReceiver(mBroadcastReceiver);
        }
        
        m_iapHelper = null;
    }

    @Override
    public void onRestart() {
        
    }	


    @Override
    public boolean canShowExit()
    {
        return false;
    }

	@Override
    public boolean onShowExit() { 
        return false;
    }

    @Override
    public void doPay(String sub_paySku, int fid)
    {
        if (m_iapHelper == null || !m_bInitOk) return;
        try {
            // The SKU is also passed as the extra data argument of the purchase.
            m_iapHelper.launchPurchaseFlow(m_Activity, sub_paySku, RC_REQUEST, mPurchaseFinishedListener, sub_paySku);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            m_iapHelper.flagEndAsync(); //end the pending async operation and retry
            m_iapHelper.launchPurchaseFlow(m_Activity, sub_paySku, RC_REQUEST, mPurchaseFinishedListener, sub_paySku);
        }
    }

    @Override
    public void doIapComment(String sUrl)
    {
         if (m_Context== null) return; 

         // An empty URL opens this app's store page, using the market scheme first and the web
         // page when no activity handles it. Any other URL opens as given.
         if (sUrl.equals("")){
            String appPackageName = m_Context.getPackageName();
            try {
                m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }else
        {
           m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
        }
    }
    
    public void doFetchVideoAd()
    {
        // Codes sent to onViewVideoResult are 1 when the reward is granted, 2 when the video
        // closes and 0 when showing fails, so a watched video reports both 1 and 2.
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (m_callback != null) {
                    m_callback.onViewVideoResult(2);
                }
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean b) {

            }

            @Override
            public void onRewardedVideoAdStarted() {

            }

            @Override
            public void onRewardedVideoAdEnded() {

            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                if (m_callback != null) {
                    m_callback.onViewVideoResult(1);
                }
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                if (m_callback != null) {
                    m_callback.onViewVideoResult(0);
                }
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {

            }
        });
    }

    @Override
    public void receivedBroadcast() {
        // Same guard as onDoInitQuery: before setup finishes, a broadcast is ignored.
        if(m_iapHelper != null && m_bInitOk) {
            try {
                m_iapHelper.queryInventoryAsync(mGotInventoryListener);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }        
    }
    /**
     * onViewInterstitialsAdsResult codes: 1 shown and closed, 0 show failed or none ready. Closing
     * an ad loads the next one.
     */
    public void doFetchInterstitialAd()
    {
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {

            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {
                if (m_callback != null) {
                    m_callback.onViewInterstitialsAdsResult(1);
                }
                IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdShowSucceeded() {

            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                if (m_callback != null) {
                    m_callback.onViewInterstitialsAdsResult(0);
                }
            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });

        // The first load starts only after the listener is in place, so its results are not
        // missed.
        IronSource.loadInterstitial();
    }

    @Override
    public void doShowVideo(int fid) {
        // With no video ready this reports 0 at once, and unlike the interstitial path it starts
        // no new load.
        if(IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        }
        else {
           if (m_callback != null) {
                m_callback.onViewVideoResult(0);                
            }
        }
    }

    @Override
    public void doShowInterstitialAd(int fid) {
          // When nothing is ready, reports 0 and loads one for a later request.
          if(IronSource.isInterstitialReady()) {
             IronSource.showInterstitial();
         }
         else {
             if (m_callback != null) {
                 m_callback.onViewInterstitialsAdsResult(0);
             }
             IronSource.loadInterstitial();
         }
    }

    @Override
    public void doShowBanner(boolean bShow)
    {
        // Until a load has started, calls only check the 20-second delay and ignore bShow. For
        // example, with onInit at t=0, calls before t=20001 ms do nothing, and the first later
        // call starts the load.
        if (mBannerLoaded == false){
            if (mInitSDKTime + 20000 < System.currentTimeMillis()){
                // Marked before the request returns, so later calls show or hide the layout even
                // if onBannerAdLoaded has not fired yet, and no second load starts.
                mBannerLoaded = true;
                loadBanner();
            }
        }else{
            if (bShow) {
                // Both the outer view and the banner layout are made visible and raised, because
                // initBanner left the layout invisible.
                m_bannerView.setVisibility(View.VISIBLE);
                mIronSourceBannerLayout.setVisibility(View.VISIBLE);
                m_bannerView.bringToFront();
                mIronSourceBannerLayout.bringToFront();
            } else {
                m_bannerView.setVisibility(View.INVISIBLE);
                mIronSourceBannerLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String getIapSDKName() {
        return null;
    }

    @Override
    public boolean isMusicEnabled() {
        return false;
    }

    @Override
    public void doShareGameLink(String shareLink) {
        // Shares only when the Facebook dialog supports link content; otherwise nothing happens
        // and no callback is made.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(m_Activity);
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareLink))
                    .build();

            shareDialog.show(linkContent);
        }
    }

	@Override
    public void DoDebugClearAllItems()
    {
        // The flag is set before querying so the inventory listener consumes every owned item,
        // permanent ones included. Nothing happens if billing is not ready.
        m_bDebugClearAllItems = true;
        onDoInitQuery();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Each owned purchase is handled separately. Permanent SKUs are reported to the game,
            // others are consumed and reported through the recovery listener, and an exception on
            // one item does not stop the rest.
            if (m_iapHelper == null || !m_bInitOk) return;
            if (result.isFailure() || inventory==null) return;

            List<Purchase> purchaseList = inventory.getAllPurchases();
            if (purchaseList == null) return;

            for(int i = 0; i < purchaseList.size(); i++)
            {
                Purchase purchase = purchaseList.get(i);
                if (purchase == null) continue;
                try {
                    if (m_bDebugClearAllItems == false && YiUSDKHelper.isPermanentItem(purchase.getSku())) { //it is permanent item
                        if (m_callback != null) m_callback.onGetPermanentItemResult(purchase.getSku());
                    }else{
                        m_iapHelper.consumeAsync(purchaseList.get(i), mConsumeRecoveryListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (m_iapHelper == null || !m_bInitOk) return;
            if (result.isFailure()) {
                // Instead of reporting failure, an already-owned item is recovered by querying
                // inventory again. Other failures clear the pending async operation and report
                // onPayFailed.
                if (result.getResponse() == 7) //already owned
                {
                    m_iapHelper.queryInventoryAsync(mGotInventoryListener);
                }else{
                    m_iapHelper.flagEndAsync();
                    if (m_callback != null) m_callback.onPayFailed();
                }
                return;
            }               
            
            // Permanent SKUs are reported without being consumed. Consumable ones are reported
            // only after consumption succeeds.
            if(m_bDebugClearAllItems == false && YiUSDKHelper.isPermanentItem(purchase.getSku())) { //it is permanent item
                if (m_callback != null) m_callback.onGetPermanentItemResult(purchase.getSku());
            }else{
                m_iapHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (m_iapHelper == null || !m_bInitOk) return;
            // A failed consume sends no callback to the game.
            if (!result.isFailure()) {
                if (m_callback != null) m_callback.onPayResult(1, purchase.getSku());
            }
        }
    };

     // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeRecoveryListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Kept separate from mConsumeFinishedListener so the game can tell purchases recovered
            // from inventory, reported through onPayRecoveryResult, from fresh ones, reported
            // through onPayResult.
            if (m_iapHelper == null || !m_bInitOk) return;
            if (!result.isFailure()) {
                 if (m_callback != null) m_callback.onPayRecoveryResult(1, purchase.getSku());
            }            
        }
    };

   
};
