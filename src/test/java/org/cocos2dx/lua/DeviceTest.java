/*
 * Checks the device queries and change callbacks that YiUSDKHelper exposes to Lua, under
 * Robolectric. Most tests first set state through Robolectric shadows or system settings, then
 * start the app activity and read the value back through the helper. They then register a callback
 * id and change the state, expecting id:value strings recorded for Lua. Changes that arrive later
 * are awaited with waitUntil rather than asserted at once.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rennonix.sdk.base.YiUSDKBase;
import com.rennonix.sdk.base.YiUSDKHelper;
import com.rennonix.sdk.base.YiUSDKHelper.CARRIOR_TYPE;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Robolectric's application, through which tests set sticky broadcasts, settings, permissions
     * and system services before the app reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initAnswersLuaAndCallbacksNeedInit() {
        // m_bInitOk is static and may still be true from an earlier test, so it is forced false by
        // reflection; a callback registration must then fail before init.
        AppTestSupport.setField(YiUSDKHelper.class, null, "m_bInitOk", false);
        assertFalse(YiUSDKHelper.SDK_SetChargerStatesChangedCallback(1));

        AppTestSupport.start();
        // Init answers its callback id 2 with 1, and afterwards the same registration succeeds.
        YiUSDKHelper.SDK_Init(2);
        assertEquals(Collections.singletonList("2:1"), AppTestSupport.lua());
        assertTrue(YiUSDKHelper.SDK_SetChargerStatesChangedCallback(1));
    }

    @Test
    public void toastShowsTheText() {
        AppTestSupport.start();
        YiUSDKHelper.SDK_ShowToastText("hello");
        // The toast appears only after the call returns, so the test waits for it before reading
        // its text.
        AppTestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microphonePermissionIsRequestedOnlyWhenAsked() {
        AppActivity activity = AppTestSupport.start().get();
        // false only checks and requests nothing. true also asks for RECORD_AUDIO, but the answer
        // stays false until the permission is granted.
        assertFalse(YiUSDKHelper.SDK_CheckPermissionGranted(false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(YiUSDKHelper.SDK_CheckPermissionGranted(true));
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(YiUSDKHelper.SDK_CheckPermissionGranted(true));
    }

    @Test
    public void gameVersionAndDeviceIdComeFromThePackageAndDevice() {
        // ANDROID_ID is set before start so the device id can be compared with a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppTestSupport.start();
        assertEquals(10203, YiUSDKHelper.SDK_GetGameVersion());
        assertEquals("a1b2c3d4e5f60718", YiUSDKHelper.SDK_GetDeviceId());
    }

    @Test
    public void chargerStateAndChangesReachLua() {
        // Sent sticky so the charging status is still there when the app reads it after start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        AppTestSupport.start();
        assertTrue(YiUSDKHelper.SDK_GetPowerChargerState());

        YiUSDKHelper.SDK_SetChargerStatesChangedCallback(3);
        // Each power broadcast yields one entry, in order: false for disconnected, then true for
        // connected.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 2);
        assertEquals(Arrays.asList("3:false", "3:true"), AppTestSupport.lua());
    }

    @Test
    public void volumeStateAndChangesReachLua() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The music stream volume is set before start. The state reads current then maximum,
        // comma-separated, so 4 and the stream's maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        AppTestSupport.start();
        assertEquals("4," + max, YiUSDKHelper.SDK_GetVolumeState());

        YiUSDKHelper.SDK_SetVolumeChangedCallback(4);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // The new level 6 reaches Lua only once the volume-changed broadcast arrives.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        AppTestSupport.waitUntil(() -> !AppTestSupport.lua().isEmpty());
        assertEquals(Collections.singletonList("4:6," + max), AppTestSupport.lua());
    }

    @Test
    public void brightnessIsAPercentAndChangesReachLua() {
        ContentResolver resolver = app.getContentResolver();
        // 128 of 255 is about 50.2 percent, read back as 50. Registering the callback reports the
        // current value at once, as 5:50.0.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        AppTestSupport.start();
        YiUSDKHelper.SDK_SetBrightnessChangedCallback(5);
        assertEquals(50, YiUSDKHelper.SDK_GetBrightness());
        assertEquals(Collections.singletonList("5:50.0"), AppTestSupport.lua());

        // No broadcast is sent, so the change to the setting itself must be noticed; 255 gives
        // 100.0.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 2);
        assertEquals(Arrays.asList("5:50.0", "5:100.0"), AppTestSupport.lua());
    }

    @Test
    public void noiseMeterSendsTheMicrophoneLevelUntilClosed() throws InterruptedException {
        // Every sample is 100: the mean square is 10000, 40 dB.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 100);
                return sizeInShorts;
            }
        });
        AppTestSupport.start();
        // Readings keep coming while the detector is open, so at least two are awaited and only
        // the first two are checked.
        YiUSDKHelper.SDK_SetAudioNoiseDPChangedCallback(6);
        YiUSDKHelper.SDK_SetOpenAudioDetector(true);
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() >= 2);
        assertEquals(Arrays.asList("6:40.0", "6:40.0"), AppTestSupport.lua().subList(0, 2));

        // After closing, idling the main looper delivers any reading already posted. The count
        // must then stay the same across 300 ms and another idle.
        YiUSDKHelper.SDK_SetOpenAudioDetector(false);
        shadowOf(Looper.getMainLooper()).idle();
        int readings = AppTestSupport.lua().size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(readings, AppTestSupport.lua().size());
    }

    @Test
    public void languageAndCountryFollowTheDefaultLocale() {
        Locale before = Locale.getDefault();
        try {
            // The default locale is global to the JVM, so it is restored in finally to leave other
            // tests unaffected. No app start is needed for these two reads.
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr", YiUSDKHelper.SDK_GetLanguage());
            assertEquals("CA", YiUSDKHelper.SDK_GetCountry());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void networkStateReachesLua() {
        AppActivity activity = AppTestSupport.start().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        YiUSDKHelper.SDK_SetNetStateChangedCallback(7);

        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The connectivity broadcast with wifi active gives the first entry, true, and status 1
        // for wifi.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 1);
        assertEquals(1, YiUSDKHelper.SDK_GetInternetConnectionStatus());

        // Both the per-type wifi info and the active network are switched, so status 2 for mobile
        // holds whichever one the helper reads. No broadcast is sent, so the status is read
        // directly.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals(2, YiUSDKHelper.SDK_GetInternetConnectionStatus());
        assertTrue(YiUSDKHelper.isNetworkConnected());

        // With no active network and wifi down, the status is 0 and the broadcast adds false as
        // the second entry.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, YiUSDKHelper.SDK_GetInternetConnectionStatus());
        assertFalse(YiUSDKHelper.isNetworkConnected());
        AppTestSupport.waitUntil(() -> AppTestSupport.lua().size() == 2);
        assertEquals(Arrays.asList("7:true", "7:false"), AppTestSupport.lua());

        // Opening wifi selection starts an activity with the system's pick-wifi action.
        YiUSDKHelper.SDK_JumpToSelectWifi();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void apkExistsOnlyForInstalledPackages() {
        AppTestSupport.start();
        // The app's own package is installed under Robolectric, so it exists; an unknown package
        // does not.
        assertTrue(YiUSDKHelper.SDK_IsApkExists("com.rennonix.game.trickythree"));
        assertFalse(YiUSDKHelper.SDK_IsApkExists("com.example.missing"));
    }

    @Test
    public void carrierCodesMapToOperators() {
        // Codes map by exact value: 46000, 46001 and 46003 go to the three operators. Any other
        // code, an empty one, or one with a non-digit gives NONE.
        assertEquals(CARRIOR_TYPE.CHINA_MOBILE, YiUSDKHelper.getOperatorByMnc("46000"));
        assertEquals(CARRIOR_TYPE.CHINA_UNION, YiUSDKHelper.getOperatorByMnc("46001"));
        assertEquals(CARRIOR_TYPE.CHINA_TELECOM, YiUSDKHelper.getOperatorByMnc("46003"));
        assertEquals(CARRIOR_TYPE.NONE, YiUSDKHelper.getOperatorByMnc("31026"));
        assertEquals(CARRIOR_TYPE.NONE, YiUSDKHelper.getOperatorByMnc(""));
        assertEquals(CARRIOR_TYPE.NONE, YiUSDKHelper.getOperatorByMnc("4600x"));
    }

    @Test
    public void carrierSimSelectsItsSdkIdAndKey() {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with operator 46001 selects CHINA_UNION at start. The SDK object in m_BdSDK
        // then holds that carrier's app id and key, read by reflection from its YiUSDKBase fields.
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setSimOperator("46001");
        AppTestSupport.start();
        assertEquals(CARRIOR_TYPE.CHINA_UNION, YiUSDKHelper.getOperatorCode());
        Object sdk = AppTestSupport.getField(YiUSDKHelper.class, null, "m_BdSDK");
        assertEquals("90c4f2a8", AppTestSupport.getField(YiUSDKBase.class, sdk, "m_appId"));
        assertEquals("union-key", AppTestSupport.getField(YiUSDKBase.class, sdk, "m_appKey"));
    }

    @Test
    public void getJsonParsesObjectsAndRejectsOtherText() throws JSONException {
        // getJSON parses an object string; text that is not JSON throws JSONException rather than
        // giving null.
        assertEquals(3, YiUSDKHelper.getJSON("{\"level\":3}").getInt("level"));
        assertThrows(JSONException.class, () -> YiUSDKHelper.getJSON("not json"));
    }
}
