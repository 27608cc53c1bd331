/*
 * Stand-in for the DataEye analytics SDK's online parameters. There is no server here: update
 * tells the listener at once.
 */
package com.dataeye;

public class DCConfigParams {
    private static ConfigParamsUpdateListener sListener = null;

    public static void setConfigParamsUpdateListener(ConfigParamsUpdateListener listener) {
        sListener = listener;
    }

    public static void update() {
        if (sListener != null) {
            sListener.callback();
        }
    }
}
