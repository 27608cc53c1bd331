/*
 * onCreate lays the inflated banner layout over the game view, initialises YiUSDKHelper with it
 * and registers one receiver for charger and volume broadcasts. Each lifecycle callback is
 * forwarded to the helper after the superclass call, except onDestroy, which unregisters the
 * receiver and forwards first. Back presses and activity results reach the superclass only when
 * the helper reports that it did not handle them.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.rennonix.game.trickythree.R;
import com.rennonix.sdk.base.YiUSDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: puts the banner layout over the game, starts the SDK bridge and hands it
 * the lifecycle and the charger and volume events.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * The filter admits three actions; anything other than the two power actions is treated as a
     * volume change.
     */
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // Passes true on connect and false on disconnect.
                YiUSDKHelper.OnPowerChargerStatesChanged(Intent.ACTION_POWER_CONNECTED.equals(action));
            } else {
                // Reads the current and maximum music-stream volume, for example 7 of 15, instead
                // of anything carried in the intent.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                YiUSDKHelper.OnVolumeStateChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; addContentView supplies the full-screen layout params.
        View bannerView = getLayoutInflater().inflate(R.layout.banner_layout, null);
        addContentView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        YiUSDKHelper.onPermissionsGranted(false);
        // The activity is passed both as the activity and as the context.
        YiUSDKHelper.Init(this, this, bannerView);

        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(mDeviceReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YiUSDKHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YiUSDKHelper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        YiUSDKHelper.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YiUSDKHelper.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver lives exactly as long as this
        // activity.
        unregisterReceiver(mDeviceReceiver);
        YiUSDKHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!YiUSDKHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!YiUSDKHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
