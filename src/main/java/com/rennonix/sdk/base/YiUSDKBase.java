/*
 * Abstract contract for a platform SDK wrapper. The game first calls defualtInit to store the
 * activity, context, banner view, app id, key, callback and message handler, and then calls
 * onInit. After that it forwards lifecycle events, back presses and activity results, and calls
 * the do methods for payments, ads, store links and sharing. Results return through the stored
 * callback.
 */
package com.rennonix.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public abstract class YiUSDKBase {
    /**
     * These three fields are static, so every wrapper instance shares them and the last
     * defualtInit call wins. The banner view, handler, id and key below belong to each instance.
     */
    protected static Context m_Context = null;
    protected static Activity m_Activity = null;
    protected static IYiUSDKCallback m_callback = null;
    protected View m_bannerView = null;
    protected YiUSDKMsgHandler m_bdSDKMsgHandler = null;

    /**
     * The id and key stay "0" until defualtInit sets them; in the IronSource subclass the key
     * becomes the IabHelper public key.
     */
    protected String m_appId = "0";
    protected String m_appKey = "0";

    /**
     * Only stores its arguments and starts nothing. onInit implementations read these fields, so
     * this call must come first.
     */
    public void defualtInit(Activity act, Context context, 
                                  View bannerView,
                                  String appId, String appKey,
                                  IYiUSDKCallback callback,
                                  YiUSDKMsgHandler msgHandler)
    { 
        m_Activity = act;
        m_Context = context;
        m_callback = callback;
        m_bdSDKMsgHandler = msgHandler;
        m_bannerView = bannerView;
        m_appId = appId;
        m_appKey = appKey;
    }  

    public abstract void onInit();
    public abstract void DoDebugClearAllItems();
    public abstract void onDoInitQuery();
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract boolean onBackPressed(); 
    public abstract void onPause(); // for sdk
    public abstract void onResume(); // for sdk
    public abstract void onStop();
	public abstract void onDestroy(); // for quit activity
    public abstract void onRestart();
    public abstract boolean isMusicEnabled();     
    public abstract boolean canShowExit();
	public abstract boolean onShowExit(); 	
    public abstract void doPay(String sub_paySku, int fid);
    public abstract void doIapComment(String sUrl);
    public abstract void doShowVideo(int fid);
    public abstract void doShowInterstitialAd(int fid);
    public abstract void doShowBanner(boolean bShow);
    public abstract String getIapSDKName();
    public abstract void doShareGameLink(String shareLink);
};
