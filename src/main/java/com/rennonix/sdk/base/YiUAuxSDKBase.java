package com.rennonix.sdk.base;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the aux SDKs (analytics and the like) that YiUSDKHelper loads by name beside the main
 * SDK; defualtInit keeps the activity, context and the ids from the meta-data.
 */
public abstract class YiUAuxSDKBase {
    protected Activity m_Activity = null;
    protected Context m_Context = null;
    protected String m_appId = null;
    protected String m_appKey = null;
    protected String m_channelId = null;

    public void defualtInit(Activity activity, Context context, String appId, String appKey, String channelId)
    {
        m_Activity = activity;
        m_Context = context;
        m_appId = appId;
        m_appKey = appKey;
        m_channelId = channelId;
    }

    public abstract void onInit(Activity activity, Context context, String appId, String appKey, String channelId);
    public abstract void onPause(Activity activity);
    public abstract void onResume(Activity activity);
    public abstract void onDestroy();
};
