package com.rennonix.sdk.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Messages for the UI thread: 0 shows its obj text as a toast, 1 hands its obj (the microphone
 * level in dB, a Double) to YiUSDKHelper.OnAudioNoiseDPChanged.
 */
public class YiUSDKMsgHandler extends Handler {
    private final Activity m_Activity;

    public YiUSDKMsgHandler(Activity activity)
    {
        super(activity.getMainLooper());
        m_Activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                Toast.makeText(m_Activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                YiUSDKHelper.OnAudioNoiseDPChanged((Double) msg.obj);
                break;
            default:
                break;
        }
    }
};
