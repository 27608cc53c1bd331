/*
 * Stand-in for the DataEye analytics SDK's agent. There is no analytics server here: each call is
 * logged (tag "DCAgent").
 */
package com.dataeye;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class DCAgent {
    private static final String TAG = "DCAgent";

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public static void initConfig(Context context, String appId, String channelId) {
        Log.i(TAG, "initConfig " + appId + " " + channelId);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onKillProcessOrExit() {
        Log.i(TAG, "onKillProcessOrExit");
    }
}
