/*
 * Bridges a Cocos2d-x Lua game to a pluggable SDK and to Android device state, keeping everything
 * in static fields. Init reads the package version and device id, builds one callback object and
 * message handler, and registers a brightness observer. It then creates the main SDK class named
 * in the activity's meta-data by reflection and, depending on the permission flow, further
 * auxiliary SDK classes. Lua calls the SDK_* methods, which store a Lua function id in a field and
 * post work to the UI thread. Results come back through the callback object, which posts the
 * stored id and a string result to the GL thread through Cocos2dxLuaJavaBridge. Activity lifecycle
 * calls fan out to the auxiliary SDKs and the main SDK, and the class also acts as a
 * BroadcastReceiver that forwards connectivity changes.
 */
package com.rennonix.sdk.base;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class YiUSDKHelper extends BroadcastReceiver
{
    /**
     * Carrier class derived from the SIM operator code in getOperatorByMnc; NONE covers a SIM that
     * is not ready, an unparsable code and any code not listed there.
     */
    public static enum CARRIOR_TYPE
    {
        NONE,
        CHINA_MOBILE,
        CHINA_UNION,
        CHINA_TELECOM;
    }

    /**
     * Set by onSetInitOk and never cleared here. It gates onActivityResult, the code onInitSDK
     * reports and every SDK_Set*Callback setter.
     */
    private static boolean   m_bInitOk        = false;
    /**
     * Default kept when loadGameInfo cannot read the package's versionCode.
     */
    private static int       m_iGameVersion   = 10000;
    /**
     * Default kept when ANDROID_ID is null or cannot be read.
     */
    private static String    m_deviceId       = "0000000000";

	private static Context   m_Context        = null;
	private static Activity  m_Activity       = null;
	/**
	 * Main SDK instance created by loadSDKCfg from the SDKImplName meta-data. It stays null when
	 * that fails, which is why the lifecycle forwarders check it.
	 */
	private static YiUSDKBase m_BdSDK          = null;
    /**
     * Auxiliary SDKs appended by loadAuxSDK in the order of m_AuxSDKNames; the lifecycle methods
     * walk it in that same order.
     */
    private static Vector<YiUAuxSDKBase> m_AuxSdks = new Vector<YiUAuxSDKBase>();
    /**
     * SKUs registered from Lua through SDK_AddPermanentItemId and queried with isPermanentItem; as
     * a set it holds a repeated SKU only once.
     */
    private static Set<String> m_PermanentItemSet = new HashSet<String>();
    /**
     * Each name selects the meta-data keys AUX_SDK_ID./AUX_SDK_KEY./AUX_SDK_CHANNEL.<name> and the
     * class com.rennonix.sdk.base.YiUAuxSDK<name>.
     */
    private static String[]    m_AuxSDKNames = {"DataEye", "Umeng", "Talkingdata"};

    /**
     * The single callback object built in InitCallback and handed to the main SDK; it routes every
     * SDK result to a Lua function.
     */
    private static IYiUSDKCallback    m_bdSDKCallback     = null;
    /**
     * Handler given to the main SDK and the audio detector, and used by SDK_ShowToastText to send
     * message what 0.
     */
    private static YiUSDKMsgHandler    m_bdSDKMsgHandler   = null;

    private static AudioDetector m_audioDetector = null;

    private static ContentObserver mBrightnessObserver = null;

    /**
     * Pay code of the most recent SDK_DoPay call.
     */
    private static String m_sBillingIndex = "";

    /**
     * Busy flag shared by SDK_DoInitQuery and SDK_ShowExit, so only one of those requests is
     * pending at a time. The matching result callbacks, or an exception while starting the
     * request, clear it.
     */
    private static boolean	m_bHasCallback = false;

	/**
	 * Lua function id for the pending init query or exit request. Every *FuncId field holds a Lua
	 * function id for Cocos2dxLuaJavaBridge, and 0 means no Lua listener.
	 */
	private static int m_callbackFuncId        = 0;
	private static int m_initCallbackFuncId    = 0;
	private static int m_payCallbackFuncId     = 0;
	private static int m_showVideoCallbackFuncId     = 0;
	private static int m_showInterstitialCallbackFuncId     = 0;
	private static int m_payRecoveryCallbackFuncId = 0;
    private static int m_netStateChangedCallbackFuncId = 0;

    private static int m_chargerStatesChangedFuncId = 0;
    private static int m_sdkInitCallbackFuncId = 0;

    private static ConnectivityManager mConnManager = null;

    private static int m_VolumeChnagedCallbackFuncId = 0;
    private static int m_AudioNoiseChangedCallbackFuncId = 0;
    private static int m_BrightnessChangedCallbackFuncId = 0;

    /**
     * Starts true. Only onPermissionsGranted(false) sets it false, and that is the only case in
     * which Init itself loads the auxiliary SDKs.
     */
    private static boolean m_bGrantedCallback = true;

	/**
	 * The order of steps matters. m_Activity must be set first because loadSDKCfg and loadAuxSDK
	 * read it rather than their parameters. InitCallback must run before loadSDKCfg because the
	 * main SDK receives m_bdSDKCallback and m_bdSDKMsgHandler when it is created. The init flag is
	 * set before the SDK loads, so it reads true even when loading fails. In that failure case no
	 * auxiliary SDKs, audio detector or ConnectivityManager are set up, and the WiFi and internet
	 * checks later return false.
	 */
	public static void Init(Activity act, Context context, View bannerView)
	{
        m_Context    = context;
        m_Activity   = act;
        // The boolean result is ignored; on failure the default version and device id simply
        // remain.
        loadGameInfo(context);

        InitCallback();
        InitBrightnessObserver();

        YiUSDKHelper.onSetInitOk();

        // SDK 配置加载
        boolean bLoadOk = YiUSDKHelper.loadSDKCfg(act, context, bannerView);
		if (bLoadOk)
		{
            // 渠道特定SDK加载
            if(!m_bGrantedCallback)
            {
                // Loads here only when onPermissionsGranted(false) ran earlier; otherwise
                // auxiliary loading waits for onPermissionsGranted(true).
                YiUSDKHelper.loadAuxSDK(m_Activity, m_Context);
            }

            // 音频检测
            m_audioDetector = new AudioDetector(m_bdSDKMsgHandler);

            // 网络状态监听
            mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
	}

	/**
	 * Builds the callback the main SDK reports through. Each handler copies the current Lua
	 * function id into a final local and posts the Lua call with runOnGLThread. Because of that
	 * copy, resetting the field right after posting does not change which function the posted call
	 * reaches. m_Context must be a Cocos2dxActivity for the casts to succeed.
	 */
	public static void InitCallback()
	{
		IYiUSDKCallback callback = new IYiUSDKCallback()
		{
			@Override
			public void onInitResult(int initCode)
			{
                // Without a registered init function the result is dropped; SDK_Init stores that
                // id before it calls onInitSDK.
                if(m_sdkInitCallbackFuncId != 0)
                {
                    // Lua receives the code as text, e.g. 1 becomes "1".
                    final String result = "" + initCode;
                    final int iCallbackID = m_sdkInitCallbackFuncId;
                    ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                           Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, result);
                        }
                    });
                }
			}

            @Override
            public void onPayResult(int payCode, String billingIndex)
            {
                 // Result format is "code,index", e.g. code 1 with billing index "gold" gives
                 // "1,gold".
                 final String sResult = payCode + "," + billingIndex;

                 final int iCallbackID = m_payCallbackFuncId;
                 ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                 {
                      @Override
                      public void run()
                      {
                          Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                      }
                 });
                 // Cleared after posting; the posted runnable already holds its own copy of the
                 // id.
                 m_payCallbackFuncId = 0;
            }

            // Sends "-1" to the pay function but, unlike onPayResult, leaves m_payCallbackFuncId
            // set. The id is taken by the runnable's field initializer when the runnable is built,
            // not when it runs.
            @Override
            public void onPayFailed()
            {
                ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                {
                    final int iCallbackID = m_payCallbackFuncId;
                    @Override
                    public void run()
                    {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, "-1");
                    }
                });
            }

			@Override
			public void onGetPermanentItemResult(String sSku)
			{
                // Reported as success code 1 followed by the SKU to the pay-recovery function,
                // e.g. "1,sku_a".
                final String sResult ="1," + sSku;

                final int iCallbackID = m_payRecoveryCallbackFuncId;
                ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                    }
                });
                // Frees the busy slot shared with SDK_DoInitQuery and SDK_ShowExit so another
                // request can start.
                m_bHasCallback = false;
                m_callbackFuncId = 0;
             }

            @Override
            public void onPayRecoveryResult(int payCode, String billingIndex)
            {
                 // Same "code,index" format as onPayResult, but it goes to the pay-recovery
                 // function, and that registration is kept for later results.
                 final String sResult = payCode + "," + billingIndex;

                 final int iCallbackID = m_payRecoveryCallbackFuncId;
                 ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                 {
                    @Override
                    public void run()
                    {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                    }
                 });
                 // Releases the busy slot just as onGetPermanentItemResult does.
                 m_bHasCallback = false;
                 m_callbackFuncId = 0;
            }

            // Calls the pending exit or init-query function with an empty string. The id is
            // captured when the runnable is built, before the field is reset below, so the reset
            // cannot turn the posted call into a call to id 0.
            @Override
			public void onExitGameResult(int exitCode)
			{
                   ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                   {
                       final int iCallbackID = m_callbackFuncId;
                       @Override
                       public void run()
                       {
                          Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, "");
                       }
                   });
                   m_bHasCallback = false;
                   m_callbackFuncId = 0;
			}

            @Override
            public void onViewVideoResult(int videoCode)
            {
                // Without a registered video function the result is dropped.
                if(m_showVideoCallbackFuncId != 0)
                {
                    final String sResult = "" + videoCode;

                    final int iCallbackID = m_showVideoCallbackFuncId;
                    ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                    {
                         @Override
                         public void run()
                         {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                         }
                    });

                    // Code 2 keeps the id registered so later results for the same video still
                    // reach Lua; any other code ends the request. E.g. results 2 then 1 both reach
                    // the function, and the field becomes 0 only after the 1.
                    if(videoCode != 2)
                    {
                        m_showVideoCallbackFuncId = 0;
                    }
                }
            }

            @Override
            public void onViewInterstitialsAdsResult(int adCode)
            {
                  // One result per request: the id is cleared after the first result, so a second
                  // result is dropped.
                  if(m_showInterstitialCallbackFuncId != 0)
                  {
                      final String sResult = "" + adCode;

                      final int iCallbackID = m_showInterstitialCallbackFuncId;
                      ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                      {
                           @Override
                           public void run()
                           {
                              Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                           }
                      });

                      m_showInterstitialCallbackFuncId = 0;
                  }
            }

            @Override
            public void onNetStateChanged(boolean bIsConnected)
            {
                // Unlike the other handlers, this one reads the field when the runnable runs, so a
                // change between posting and running decides the target. The registration stays
                // for every later change.
                if(m_netStateChangedCallbackFuncId != 0)
                {
                    // Boolean as text, "true" or "false".
                    final String sResult = "" + bIsConnected;
                    ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
                    {
                         @Override
                         public void run()
                         {
                             Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_netStateChangedCallbackFuncId, sResult);
                         }
                    });
                }
            }
        };

		// The handler is built from m_Context cast to Activity, so Init must have stored an
		// Activity context first.
		m_bdSDKMsgHandler = new YiUSDKMsgHandler((Activity)m_Context);
		m_bdSDKCallback   = callback;
	}

	/**
	 * Watches the system SCREEN_BRIGHTNESS setting, including descendant URIs. The Handler binds
	 * to the calling thread's Looper, so onChange runs on that thread. onDestroy unregisters the
	 * observer.
	 */
	public static void InitBrightnessObserver()
    {
        mBrightnessObserver = new ContentObserver(new Handler())
        {
             @Override
             public void onChange(boolean selfChange)
             {
                  // 获取系统亮度
                  ContentResolver contentResolver = m_Activity.getContentResolver();
                  try
                  {
                       // The raw setting is 0–255 and is scaled to a percentage. E.g. 128 gives
                       // 128 / 255 × 100 ≈ 50.2, truncated to 50, which OnBrightnessChanged
                       // receives as 50.0.
                       int brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                       OnBrightnessChanged((int)((brightness / 255.0) * 100.0));
                  }
                  catch (Exception e)
                  {
                      // If the setting cannot be read, the error is only logged and no brightness
                      // event is sent.
                      e.printStackTrace();
                  }
             }
        };
        m_Context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessObserver);
    }

	public static void onSetInitOk()
	{
        m_bInitOk = true;
	}

	public static boolean isInitOk()
	{
		return m_bInitOk;
	}

	/**
	 * Reports 1 to the init callback when m_bInitOk is set and 0 otherwise, and returns that same
	 * flag. InitCallback must have run, or m_bdSDKCallback is null.
	 */
	public static boolean onInitSDK()
	{
		if (m_bInitOk)
		{
			m_bdSDKCallback.onInitResult(1);
		}
         else
        {
		    m_bdSDKCallback.onInitResult(0);
		}
        return m_bInitOk;
	}

    /**
     * Entry point from onReceive. It does nothing until InitCallback has created the callback, and
     * the callback then drops the event when no Lua function is registered.
     */
    public static void OnNetStateChanged(boolean bIsConnected)
    {
        // 如果bIsConnected为真，那么网络已链接
        // 如果bIsConnected为假，那么网络已断开
        if(m_bdSDKCallback != null)
        {
            m_bdSDKCallback.onNetStateChanged(bIsConnected);
        }
    }

	/**
	 * Returns false until init is flagged and the main SDK exists; otherwise it returns whatever
	 * the SDK reports about handling the result.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
        boolean bRet = false;
		if(m_bInitOk && m_BdSDK != null)
		{
			bRet = m_BdSDK.onActivityResult(requestCode, resultCode, data);
		}
        return bRet;
	}

	/**
	 * Auxiliary SDKs are paused before the main SDK, and null entries are skipped.
	 */
	public static void onPause()
	{
        if(m_AuxSdks != null)
        {
            for (int i = 0; i < m_AuxSdks.size(); i++)
            {
                YiUAuxSDKBase auxSDK = m_AuxSdks.elementAt(i);
                if (auxSDK != null) {
                    auxSDK.onPause(m_Activity);
                }
            }
        }

        if(m_BdSDK != null)
        {
            m_BdSDK.onPause();
        }
	}

    /**
     * true loads the auxiliary SDKs right away. false defers them to the next Init call by
     * clearing m_bGrantedCallback.
     */
    public static void onPermissionsGranted(boolean bGrantedCallback)
    {
        if(bGrantedCallback)
        {
            YiUSDKHelper.loadAuxSDK(m_Activity, m_Context);
        }
        else
        {
            m_bGrantedCallback = false;
        }
    }

	/**
	 * Same order as onPause: auxiliary SDKs first, then the main SDK.
	 */
	public static void onResume()
	{
        if(m_AuxSdks != null)
        {
            for (int i = 0; i < m_AuxSdks.size(); i++)
            {
                YiUAuxSDKBase auxSDK = m_AuxSdks.elementAt(i);
                if (auxSDK != null)
                {
                    auxSDK.onResume(m_Activity);
                }
            }
        }

        if(m_BdSDK != null)
        {
            m_BdSDK.onResume();
        }
	}

	/**
	 * Only the main SDK is notified; auxiliary SDKs receive no stop call.
	 */
	public static void onStop()
	{
		if(m_BdSDK != null)
		{
			m_BdSDK.onStop();
		}
	}

    /**
     * False when there is no main SDK; otherwise it returns the SDK's answer about handling the
     * back press.
     */
    public static boolean onBackPressed()
    {
        boolean bRet = false;
        if(m_BdSDK != null)
        {
            bRet = m_BdSDK.onBackPressed();
        }

        return bRet;
    }

	/**
	 * Destroys the auxiliary SDKs, then the main SDK, and unregisters the brightness observer; the
	 * static references themselves are kept.
	 */
	public static void onDestroy()
	{
        if(m_AuxSdks != null)
        {
            for (int i = 0; i < m_AuxSdks.size(); i++)
            {
                YiUAuxSDKBase auxSDK = m_AuxSdks.elementAt(i);
                if (auxSDK != null)
                {
                    auxSDK.onDestroy();
                }
            }
        }

        if(m_BdSDK != null)
        {
            m_BdSDK.onDestroy();
        }

        if(mBrightnessObserver != null)
        {
            m_Context.getContentResolver().unregisterContentObserver(mBrightnessObserver);
        }
	}

	public static void onRestart()
	{
		if(m_BdSDK != null)
		{
			m_BdSDK.onRestart();
		}
	}

	/**
	 * Reads the game version from the package's versionCode and the device id from ANDROID_ID;
	 * what can't be read keeps its default.
	 */
	public static boolean loadGameInfo(Context context)
	{
            // Both reads share one try, so a failure in getPackageInfo also skips the ANDROID_ID
            // read and the method returns false.
            try
            {
                    m_iGameVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId != null)
                    {
                        m_deviceId = androidId;
                    }
            }
            catch (Exception e)
            {
                    e.printStackTrace();
                    return false;
            }
            return true;
	}

	/**
	 * Creates the main SDK named by the current activity's SDKImplName meta-data and initialises
	 * it with the app id and key read through getAndroidValueString. Returns true only when
	 * creation, defualtInit and onInit all succeed. Any exception, such as absent meta-data, a
	 * null or unknown class name, or a class that is not a YiUSDKBase, is logged and yields false.
	 * It reads m_Activity, not act.
	 */
	public static boolean loadSDKCfg(Activity act, Context context, View bannerView)
	{
            boolean bResult = false;
            try
            {
                    ActivityInfo activityInfo = m_Activity.getPackageManager()
                                    .getActivityInfo(m_Activity.getComponentName(), PackageManager.GET_META_DATA);
                    Bundle metaData = activityInfo.metaData;

                    String SDKImplName = metaData.getString("SDKImplName");
                    String SDK_APP_ID  = getAndroidValueString(metaData, "SDK_APP_ID.NORMAL");
                    String SDK_APP_KEY = getAndroidValueString(metaData, "SDK_APP_KEY.NORMAL");

                    // When SDK_TestPhoneOperator is off or absent, the .NORMAL id and key are
                    // kept. When it is on, a recognised carrier swaps in the keys with that
                    // carrier's suffix, and NONE keeps .NORMAL.
                    boolean bTestPhoneOperator = false;
                    if (metaData.containsKey("SDK_TestPhoneOperator"))
                        bTestPhoneOperator = metaData.getBoolean("SDK_TestPhoneOperator");


                    if (bTestPhoneOperator) {

                        CARRIOR_TYPE type = getOperatorCode();
                        if (type == CARRIOR_TYPE.CHINA_MOBILE) {
                            SDK_APP_ID = getAndroidValueString(metaData, "SDK_APP_ID.CHINA_MOBILE");
                            SDK_APP_KEY = getAndroidValueString(metaData, "SDK_APP_KEY.CHINA_MOBILE");
                        } else if (type == CARRIOR_TYPE.CHINA_UNION) {
                            SDK_APP_ID = getAndroidValueString(metaData, "SDK_APP_ID.CHINA_UNION");
                            SDK_APP_KEY = getAndroidValueString(metaData, "SDK_APP_KEY.CHINA_UNION");
                        } else if (type == CARRIOR_TYPE.CHINA_TELECOM) {
                            SDK_APP_ID = getAndroidValueString(metaData, "SDK_APP_ID.CHINA_TELECOM");
                            SDK_APP_KEY = getAndroidValueString(metaData, "SDK_APP_KEY.CHINA_TELECOM");
                        }
                    }

                    // The cast is unchecked, so a class of the wrong type fails only when its
                    // instance is assigned below; the catch then turns that into false.
                    Class<YiUSDKBase> BdSDKBaseClass = (Class<YiUSDKBase>) Class.forName(SDKImplName);
                    if (BdSDKBaseClass != null) {
                        m_BdSDK = BdSDKBaseClass.newInstance();
                        // defualtInit runs before onInit and hands over the shared callback and
                        // message handler, plus the id and key chosen above.
                        m_BdSDK.defualtInit(act, context, bannerView, SDK_APP_ID, SDK_APP_KEY, m_bdSDKCallback, m_bdSDKMsgHandler);
                        m_BdSDK.onInit();

                        bResult = true;
                    }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return bResult;
	}


    /**
     * For each name, reads AUX_SDK_ID.<name> and skips the name when the key is absent or its
     * value is null or empty. Otherwise it loads class YiUAuxSDK<name> by reflection, calls
     * defualtInit then onInit with id, key and channel, and appends the instance to m_AuxSdks. Key
     * and channel may be null. Each name has its own try, so a failure for one name is logged and
     * the loop continues. Every call appends new instances, and nothing here removes earlier ones.
     */
    public static void loadAuxSDK(Activity activity, Context context)
    {
        for(int i = 0; i < m_AuxSDKNames.length; i++)
        {
            try
            {
                String sSDKName = m_AuxSDKNames[i];
                if(sSDKName != null)
                {
                    // Meta-data is fetched again for each name, and always from m_Activity rather
                    // than the activity parameter.
                    ActivityInfo activityInfo = m_Activity.getPackageManager().getActivityInfo(m_Activity.getComponentName(), PackageManager.GET_META_DATA);
                    Bundle metaData = activityInfo.metaData;

                    if(metaData.containsKey("AUX_SDK_ID." + sSDKName))
                    {
                        String sAppId = metaData.getString("AUX_SDK_ID." + sSDKName);

                        if(sAppId != null && !sAppId.equals(""))
                        {
                            String sAppKey = metaData.getString("AUX_SDK_KEY." + sSDKName);
                            String sChannelId = metaData.getString("AUX_SDK_CHANNEL." + sSDKName);

                            // E.g. name "Umeng" loads com.rennonix.sdk.base.YiUAuxSDKUmeng.
                            String sAuxSDKImplName = "com.rennonix.sdk.base.YiUAuxSDK" + sSDKName;

                            Class<YiUAuxSDKBase> AuxSDKBaseClass = (Class<YiUAuxSDKBase>)Class.forName(sAuxSDKImplName);
                            if(AuxSDKBaseClass != null)
                            {
                                 YiUAuxSDKBase AuxSdk = AuxSDKBaseClass.newInstance();
                                 if(AuxSdk != null)
                                 {
                                      AuxSdk.defualtInit(activity, context, sAppId, sAppKey, sChannelId);
                                      AuxSdk.onInit(activity, context, sAppId, sAppKey, sChannelId);
                                      m_AuxSdks.add(AuxSdk);
                                 }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static int getGameVersion()
    {
        return m_iGameVersion;
    }

    public static String getDeviceId()
    {
        return m_deviceId;
    }

	/**
	 * Returns the meta-data string with its first and last characters removed, e.g. "[abc]" gives
	 * "abc". A key that is missing or not a string reads as null and gives the empty string.
	 */
	public static String getAndroidValueString(Bundle metaData, String key)
	{
		String val = "";
		String tempStr = metaData.getString(key);
		if (tempStr != null)
		{
			val = tempStr.substring(1,tempStr.length()-1);
		}
		return val;
	}

    public static Context getContext()
    {
         return m_Context;
    }

    /**
     * True only when the SIM reports SIM_STATE_READY.
     */
    private static boolean getSimState(Context ctx)
    {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns the SIM's MCC+MNC string from getSimOperator, or the empty string when the SIM is
     * not ready or the value is null.
     */
    public static String getOperator(Context ctx)
    {
        String type = "";

        if(getSimState(ctx))
        {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager.getSimOperator();
            if (null != operator)
            {
                type = operator;
            }
        }

        return type;
    }

    /**
     * Uses the stored context, so Init must have run first.
     */
    public static CARRIOR_TYPE getOperatorCode()
    {
        return getOperatorByMnc(getOperator(getContext()));
    }

    /**
     * Parses the whole MCC+MNC string as one integer and maps the listed codes to a carrier. Empty
     * input returns NONE at once. A non-numeric string such as "abc" leaves code 0, which no case
     * matches, so it also gives NONE. Leading zeros vanish in parsing, so "046000" matches the
     * same case as 46000.
     */
    public static CARRIOR_TYPE getOperatorByMnc(String mccmnc)
    {
        CARRIOR_TYPE type = CARRIOR_TYPE.NONE;
        int code = 0;

        if(TextUtils.isEmpty(mccmnc))
        {
            return type;
        }

        try
        {
           code = Integer.parseInt(mccmnc);
        }
        catch (NumberFormatException e)
        {
           e.printStackTrace();
        }

        switch (code)
        {
            // 中国移动编码
            case 46000:
            case 46002:
            case 46007:
            case 46020:
                type = CARRIOR_TYPE.CHINA_MOBILE;
                break;

            // 中国联通
            case 46001:
            case 46006:
                type = CARRIOR_TYPE.CHINA_UNION;
                break;

            // 中国电信
            case 46003:
            case 46005:
            case 46011:
                type = CARRIOR_TYPE.CHINA_TELECOM;
                break;

            default:
                break;
         }

        return type;
    }

	/**
	 * False when no main SDK is loaded; otherwise the SDK decides.
	 */
	public static boolean SDK_CanShowExit()
	{
		boolean bResult = false;
        if(m_BdSDK != null)
		{
			bResult = m_BdSDK.canShowExit();
		}

		return bResult;
	}
	/**
	 * Posts "true" or "false" to the registered charger function on the GL thread. Nothing is sent
	 * before Init or while no id is registered.
	 */
	public static void OnPowerChargerStatesChanged(boolean bIsCharge)
	{
        if(m_Context != null && m_chargerStatesChangedFuncId != 0)
        {
            final String sResult = "" + bIsCharge;

            final int iCallbackID = m_chargerStatesChangedFuncId;
            ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
            {
                 @Override
                 public void run()
                 {
                       Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                   }
            });
        }
	}

    /**
     * Sends "current,max", e.g. volume 7 of 15 gives "7,15".
     */
    public static void OnVolumeStateChanged(int nCurVol, int nMaxVol)
    {
        if(m_Context != null && m_VolumeChnagedCallbackFuncId != 0)
        {
            final String sResult = nCurVol + "," + nMaxVol;

            final int iCallbackID = m_VolumeChnagedCallbackFuncId;
            ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                }
            });
        }
    }

    /**
     * The double is sent in Java's text form, e.g. 42.5 gives "42.5".
     */
    public static void OnAudioNoiseDPChanged(double dPreVolume)
    {
        if(m_Context != null && m_AudioNoiseChangedCallbackFuncId != 0)
        {
            final String sResult = "" + dPreVolume;

            final int iCallbackID = m_AudioNoiseChangedCallbackFuncId;
            ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                }
            });
        }
    }

    /**
     * Takes a percentage. The callers in this class pass a truncated int, so Lua sees text such as
     * "50.0".
     */
    public static void OnBrightnessChanged(double dPreBrightness)
    {
        if(m_Context != null && m_BrightnessChangedCallbackFuncId != 0)
        {
            final String sResult = "" + dPreBrightness;

            final int iCallbackID = m_BrightnessChangedCallbackFuncId;
            ((Cocos2dxActivity) m_Context).runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(iCallbackID, sResult);
                }
            });
        }
    }

	/**
	 * Stores the Lua init function, sets the init flag and reports through onInitSDK. Since the
	 * flag was just set, the reported code is 1 and the method returns true.
	 */
	public static boolean SDK_Init(final int fid)
	{
		m_sdkInitCallbackFuncId = fid;

        onSetInitOk();
		onInitSDK();

        return true;
	}

	public static void     SDK_Run()
    {
    }

     /**
      * True when the package manager knows the package; NameNotFoundException means it is not
      * installed. m_Activity must be set.
      */
     public static boolean SDK_IsApkExists(String packageName)
     {
        PackageManager pm = m_Activity.getPackageManager();

        boolean installed = false;

        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
     }

	/**
	 * Ignored when there is no Cocos2dx context or activity, or when an init query or exit request
	 * is already pending. Otherwise it reserves the shared slot and runs onDoInitQuery on the UI
	 * thread. A thrown exception releases the slot; otherwise onGetPermanentItemResult,
	 * onPayRecoveryResult or onExitGameResult clear it later.
	 */
	public static void     SDK_DoInitQuery(int fid)
	{
		if (Cocos2dxActivity.getContext() == null || m_bHasCallback || null == m_Activity)
		{
			return;
        }

        m_callbackFuncId = fid;
        m_bHasCallback = true;

        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_BdSDK.onDoInitQuery();
                } catch (Exception e) {
                    m_bHasCallback = false;
                    m_callbackFuncId = 0;
                    e.printStackTrace();
                }
            }
        });
	}

	/**
	 * Runs on the UI thread only when both the activity and the main SDK exist; exceptions are
	 * logged and not reported to Lua.
	 */
	public final static void SDK_DoIapComment(final String sUrl)
    {
        if(m_Activity != null && m_BdSDK != null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                 @Override
                 public void run()
                 {
                     try
                     {
                         m_BdSDK.doIapComment(sUrl);
                     }
                     catch(Exception e)
                     {
                         e.printStackTrace();
                     }
                  }
            });
        }
    }

    /**
     * Same guard and error handling as SDK_DoIapComment, passing the URL to doShareGameLink.
     */
    public final static void SDK_DoShareGameLink(final String urlStr)
    {
        if(m_Activity != null && m_BdSDK != null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                 @Override
                 public void run()
                 {
                    try
                    {
                        m_BdSDK.doShareGameLink(urlStr);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                 }
            });
        }
    }

    /**
     * Records the Lua pay function and pay code, then calls doPay on the UI thread; the result
     * returns through onPayResult or onPayFailed. A newer call overwrites the stored id, so only
     * the latest request's function is reached.
     */
    public static void SDK_DoPay(final String payCode, final int fid)
    {
		if (Cocos2dxActivity.getContext() == null || m_Context == null)
		{
			return;
		}

		m_payCallbackFuncId = fid;
		m_sBillingIndex = payCode;

        m_Activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                      try
                      {
                          m_BdSDK.doPay(payCode, fid);
                      }
                      catch (Exception e)
                      {
                          e.printStackTrace();
                      }
                   }
        });
    }

    /**
     * The id is stored before posting so the callback can find it when the result arrives. If the
     * main SDK is absent, the resulting exception on the UI thread is only logged.
     */
    public static void SDK_ShowVideo(final int fid)
    {
        if(m_Activity != null)
        {
             m_showVideoCallbackFuncId = fid;

             m_Activity.runOnUiThread(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     try
                     {
                         m_BdSDK.doShowVideo(fid);
                     }
                     catch(Exception e)
                     {
                         e.printStackTrace();
                     }
                 }
             });
        }
    }

    /**
     * No Lua callback is involved; failures are only logged.
     */
    public static void SDK_ShowBanner(final boolean bIsShow)
    {
         if(m_Activity != null)
         {
             m_Activity.runOnUiThread(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     try
                     {
                         m_BdSDK.doShowBanner(bIsShow);
                     }
                     catch(Exception e)
                     {
                        e.printStackTrace();
                     }
                 }
            });
         }
    }

    /**
     * As with video, the id is stored before posting; onViewInterstitialsAdsResult clears it after
     * the first result.
     */
    public static void SDK_ShowInterstitialAd(final int fid)
    {
        if(m_Activity != null)
        {
            m_showInterstitialCallbackFuncId = fid;

            m_Activity.runOnUiThread(new Runnable()
            {
                 @Override
                 public void run()
                 {
                     try
                     {
                         m_BdSDK.doShowInterstitialAd(fid);
                     }
                     catch(Exception e)
                     {
                         e.printStackTrace();
                     }
                 }
            });
        }
    }

	/**
	 * Returns true only when the exit request is handed to the SDK. It returns false when the
	 * context is missing, a request is already pending, or canShowExit declines. In that last case
	 * the slot reserved just before is released again. The slot is reserved before posting so the
	 * exit result can find the id.
	 */
	public static boolean SDK_ShowExit(final int fid)
	{
		if (m_Context == null)
		{
			return false;
		}

		if (Cocos2dxActivity.getContext() == null || m_bHasCallback)
		{
			return false;
		}

		m_callbackFuncId = fid;
		m_bHasCallback = true;

		if (SDK_CanShowExit())
		{
			m_Activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         try
                         {
                             m_BdSDK.onShowExit();
                         }
                         catch (Exception e)
                         {
                              m_bHasCallback = false;
                              m_callbackFuncId = 0;
                              e.printStackTrace();
                         }
                     }
			});

			return true;
		}
		m_bHasCallback = false;
		m_callbackFuncId = 0;
		return false;
	}

	/**
	 * From the UI thread, sends message what 0 with the text as obj to the SDK message handler.
	 */
	public static void SDK_ShowToastText(final String text)
	{
		if (m_Context == null)
		{
			return;
		}

		m_Activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       try
                       {
                           final Message message = m_bdSDKMsgHandler.obtainMessage(0);
                           message.obj = text;
                           message.sendToTarget();
                       }
                       catch (Exception e)
                       {
                             m_bHasCallback = false;
                             e.printStackTrace();
                       }
                   }
		});
	}

    /**
     * Returns whether RECORD_AUDIO is granted now. When it is not granted and bNeedRequest is
     * true, it also asks for it on the UI thread with request code 123 but still returns false.
     * The answer arrives through the activity's permission result, not through this method.
     */
    public final static boolean SDK_CheckPermissionGranted(boolean bNeedRequest)
    {
         boolean bGranted = true;
         if(!selfPermissionGranted(Manifest.permission.RECORD_AUDIO))
         {
              if(bNeedRequest)
              {
                  {
                      m_Activity.runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              try
                              {
                                  m_Activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 123);
                              }
                              catch (Exception e)
                              {
                                   e.printStackTrace();
                              }
                          }
                      });
                  }
              }

              bGranted = false;
         }

        return bGranted;
    }

    public final static int SDK_GetGameVersion()
    {
        return getGameVersion();
    }

    public final static String SDK_GetDeviceId()
    {
        return getDeviceId();
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. Both CHARGING and FULL count as charging.
     */
    public final static boolean SDK_GetPowerChargerState()
    {
        boolean bIsCharging = false;

        if(m_Context != null)
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = m_Context.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            bIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                          status == BatteryManager.BATTERY_STATUS_FULL;
        }

        return bIsCharging;
    }

    /**
     * Reports the music stream volume as "current,max", e.g. "7,15", or the empty string when no
     * AudioManager is available.
     */
    public final static String SDK_GetVolumeState()
    {
        String sVolumeState = "";

        AudioManager audioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
        {
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolumme = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            sVolumeState = curVolume + "," + maxVolumme;
        }

        return sVolumeState;
    }

    /**
     * Returns brightness as 0–100 and also pushes it to the brightness callback. E.g. 255 gives
     * 100. If reading fails, brightness stays 0 and 0 is returned.
     */
    public final static int SDK_GetBrightness()
    {
        int brightness = 0;

        // 获取系统亮度
        ContentResolver contentResolver = m_Activity.getContentResolver();
        try
        {
             brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);

             OnBrightnessChanged((int)((brightness / 255.0) * 100.0));
        }
        catch (Exception e)
        {
             e.printStackTrace();
        }

        return (int) (brightness / 255.0 * 100.0);
    }

    /**
     * Does nothing when the detector was never created, which happens when SDK loading failed in
     * Init.
     */
    public final static void SDK_SetOpenAudioDetector(final boolean bIsOpen)
    {
        if(m_audioDetector != null)
        {
            if(bIsOpen)
            {
                m_audioDetector.Start();
            }
            else
            {
                m_audioDetector.Stop();
            }
        }
    }
    
	/**
	 * Below Android 6.0 (M) this returns true. From M on, apps targeting M or higher use
	 * Context.checkSelfPermission, and lower targets use the support library's PermissionChecker.
	 */
	public static boolean selfPermissionGranted(String permission)
	{
        boolean bGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final int targetSdkVersion = m_Activity.getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion >= Build.VERSION_CODES.M)
            {
                bGranted = (m_Activity.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
             else
            {
                bGranted = (PermissionChecker.checkSelfPermission(m_Activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED);
            }
        }

        return bGranted;
	}

    /**
     * Default locale's language code, e.g. "en".
     */
    public final static String SDK_GetLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Default locale's country code, e.g. "US"; it may be empty.
     */
    public final static String SDK_GetCountry()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * This and the setters below accept an id only after init is flagged and return whether it was
     * stored; a later call replaces the earlier id.
     */
    public static boolean SDK_SetPayRecoveryCallback(int fid)
    {
        boolean bRes = false;
        if(isInitOk())
        {
            m_payRecoveryCallbackFuncId = fid;
            bRes = true;
        }

        return bRes;
    }

    public static boolean SDK_SetChargerStatesChangedCallback(int fid)
    {
        boolean bRes = false;
        if(isInitOk())
        {
            m_chargerStatesChangedFuncId = fid;
            bRes = true;
        }

        return bRes;
    }

    public static boolean SDK_SetVolumeChangedCallback(int fid)
    {
        boolean bRes = false;
        if(isInitOk())
        {
            m_VolumeChnagedCallbackFuncId = fid;
            bRes = true;
        }

        return bRes;
    }

    public static boolean SDK_SetAudioNoiseDPChangedCallback(int fid)
    {
        boolean bRes = false;
        if(isInitOk())
        {
            m_AudioNoiseChangedCallbackFuncId = fid;
            bRes = true;
        }

        return bRes;
    }

    public static boolean SDK_SetBrightnessChangedCallback(int fid)
    {
        boolean bRes = false;
        if(isInitOk())
        {
            m_BrightnessChangedCallbackFuncId = fid;
            bRes = true;
        }

        return bRes;
    }

    /**
     * Adds the SKU once; repeated calls keep a single entry.
     */
    public static void SDK_AddPermanentItemId(String sSku)
    {
        if(!m_PermanentItemSet.contains(sSku))
        {
             m_PermanentItemSet.add(sSku);
        }
    }

    /**
     * Runs the main SDK's debug clear on the UI thread; any exception is logged.
     */
    public static void SDK_DoDebugClearAllItems()
    {
        if(m_Activity != null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                 @Override
                 public void run()
                 {
                    try
                    {
                        m_BdSDK.DoDebugClearAllItems();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                 }
            });
        }
    }

    public static boolean isPermanentItem(String sSku)
    {
        return m_PermanentItemSet.contains(sSku);
    }

    /**
     * True when an active network exists and its type is WiFi, mobile or, where the platform
     * defines it, Ethernet. Any other active type counts as not connected.
     */
    public static boolean isNetworkConnected()
    {
        boolean bHasConnected = false;

        if(m_Context != null)
        {
           ConnectivityManager cm = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
           if(cm != null)
           {
               NetworkInfo networkInfo = cm.getActiveNetworkInfo();

               ArrayList<Integer> networkTypes = new ArrayList<>();
               networkTypes.add(ConnectivityManager.TYPE_WIFI);
               networkTypes.add(ConnectivityManager.TYPE_MOBILE);
               try
               {
                  // TYPE_ETHERNET is looked up by reflection since older platforms lack it
                  networkTypes.add(ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null));
               }
               catch (NoSuchFieldException nsfe)
               {

               }
               catch (IllegalAccessException iae)
               {
                   // An inaccessible field is treated as a hard error, unlike an absent field,
                   // which is just skipped.
                   throw new RuntimeException(iae);
               }

               if (networkInfo != null && networkTypes.contains(networkInfo.getType()))
               {
                  bHasConnected = true;
               }
           }
        }

        return bHasConnected;
    }

    /**
     * Also requires the activity, unlike the other callback setters.
     */
    public static boolean SDK_SetNetStateChangedCallback(final int nFuncId)
    {
        boolean bRes = false;
        if(m_Activity != null && isInitOk())
        {
             m_netStateChangedCallbackFuncId = nFuncId;

             bRes = true;
        }

        return bRes;
    }

    /**
     * True only when the WiFi network's state is CONNECTED. It is false when mConnManager was
     * never set, i.e. when SDK loading failed in Init.
     */
    public static boolean SDK_IsLocalWiFiAvailable()
    {
         boolean bHasConnectedWiFi = false;

         if (mConnManager != null)
         {
             final android.net.NetworkInfo wifi = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
             android.net.NetworkInfo.State state = wifi.getState();

             bHasConnectedWiFi = (android.net.NetworkInfo.State.CONNECTED == state);
         }

         return bHasConnectedWiFi;
    }

    /**
     * True when an active network exists and reports itself available.
     */
    public static boolean SDK_IsInternetConnectionAvailable()
    {
         boolean bHasInternetConnection = false;

         if (mConnManager != null)
         {
              final android.net.NetworkInfo info = mConnManager.getActiveNetworkInfo();
              if(info != null)
              {
                   bHasInternetConnection = info.isAvailable();
              }
         }

         return bHasInternetConnection;
    }

    /**
     * Malformed input throws JSONException to the caller.
     */
    public static JSONObject getJSON(String sJson) throws JSONException
    {
        return new JSONObject(sJson);
    }

    /**
     * Returns 0 for no connection, 1 for connected WiFi and 2 for another available connection.
     * WiFi is tested first, so a device with both WiFi and mobile data active reports 1.
     */
    public static int SDK_GetInternetConnectionStatus()
    {
        int connectionStatus = 0;

        if(SDK_IsLocalWiFiAvailable())
        {
            connectionStatus = 1;
        }
        else if(SDK_IsInternetConnectionAvailable())
        {
            connectionStatus = 2;
        }

        return connectionStatus;
    }

    /**
     * Opens the system WiFi picker through its intent action string.
     */
    public static void SDK_JumpToSelectWifi()
    {
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        m_Activity.startActivity(intent);
    }

    /**
     * For whatever broadcast this receiver is registered for, an available active network maps to
     * true and a missing or unavailable one to false. The result is forwarded to
     * OnNetStateChanged.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable())
        {
            OnNetStateChanged(true);
        }
        else
        {
            OnNetStateChanged(false);
        }
    }
}
