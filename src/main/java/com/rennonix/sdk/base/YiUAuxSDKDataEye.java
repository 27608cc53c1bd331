/*
 * Forwards game lifecycle events to the DataEye analytics agent. onInit sets an empty
 * config-update listener, turns on debug mode and initialises the agent with the context, app id
 * and channel id. It then requests updated config parameters. Pause, resume and destroy go
 * straight to DCAgent.
 */
package com.rennonix.sdk.base;

import android.app.Activity;
import android.content.Context;

import com.dataeye.ConfigParamsUpdateListener;
import com.dataeye.DCAgent;
import com.dataeye.DCConfigParams;

public class YiUAuxSDKDataEye extends YiUAuxSDKBase {

    @Override
    public void onInit(Activity activity,Context contect, String appId, String appKey, String channelId)
    {
        DCConfigParams.setConfigParamsUpdateListener(new ConfigParamsUpdateListener() {
            @Override
            public void callback() {
            }
        });

        DCAgent.setDebugMode(true);
        DCAgent.initConfig(contect, appId, channelId);
        DCConfigParams.update();
    }

    @Override
    public void onPause(Activity activity) {
        DCAgent.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        DCAgent.onResume(activity);
    }

    @Override
    public void onDestroy() {
        DCAgent.onKillProcessOrExit();
    }
	

};
