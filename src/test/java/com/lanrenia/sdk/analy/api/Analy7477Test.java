/*
 * Robolectric tests of Analy7477 against an AnalyticsServer that knows game 7477 with key
 * key-7477. Each test starts the server, prepares a host app with channel huawei and takes the
 * singleton. Most tests then run init, wait for its index/sdk version report, make one reporting
 * call and check that request's path and parameters. Others cover where the channel and device id
 * come from, the log level switch and which calls need the main thread.
 */
package com.lanrenia.sdk.analy.api;

import static com.lanrenia.sdk.analy.HostApp.assertParams;
import static com.lanrenia.sdk.analy.HostApp.logged;
import static com.lanrenia.sdk.analy.HostApp.offMainThread;
import static com.lanrenia.sdk.analy.HostApp.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import com.lanrenia.sdk.analy.HostApp;
import com.lanrenia.sdk.analy.cfg.AppConfig;
import com.lanrenia.sdk.analy.util.AnalyLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.net.URLEncoder;
import java.util.Collections;

import stubs.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class Analy7477Test {
    /**
     * The SDK logs under this tag, and logged and reported search only under it.
     */
    private static final String TAG = "Analy7477";
    private AnalyticsServer server;
    private Application app;
    private Analy7477 analy;

    @Before
    public void setUp() throws Exception {
        server = new AnalyticsServer(Collections.singletonMap("7477", "key-7477"));
        app = HostApp.prepare("huawei");
        analy = Analy7477.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Init without channel or device, so both come from the app: the channel from saved
     * preferences or the APK, and the device id from preferences or a new one; the version report
     * shows what was chosen.
     */
    private AnalyticsServer.Received initFromApk() throws InterruptedException {
        analy.init(app, "7477", "key-7477");
        return reported(server, TAG, "index/sdk", "versionCount collection success");
    }

    /**
     * Fixes channel huawei and device device-0001 so later reports can be checked against known
     * values, and consumes the version report so it is not mixed up with the next one.
     */
    private void init() throws InterruptedException {
        analy.init(app, "7477", "key-7477", "huawei", "device-0001");
        reported(server, TAG, "index/sdk", "versionCount collection success");
    }

    @Test
    public void initReadsTheChannelKeepsTheDeviceIdAndReportsTheVersions() throws Exception {
        AnalyticsServer.Received version = initFromApk();
        // Mode 0 is MODE_PRIVATE; the id init kept must be exactly the one the report carried.
        String kept = app.getSharedPreferences("7477_PREFS", 0).getString("7477_DEVICE_UUID", "");
        assertFalse(kept.isEmpty());
        // cpsCode 120 and cpsName 1.2.0 differ from the app's 31 and 3.1.0, so they do not come
        // from the package info.
        assertParams(version, "gid", "7477", "channel", "huawei", "device", kept, "os", "android",
                "versionCode", "31", "versionName", "3.1.0", "cpsCode", "120", "cpsName", "1.2.0");
    }

    @Test
    public void initUsesTheDeviceIdKeptBefore() throws Exception {
        // commit writes synchronously, so the id is stored before init reads it.
        app.getSharedPreferences("7477_PREFS", 0).edit().putString("7477_DEVICE_UUID", "KEPT-ID").commit();
        assertParams(initFromApk(), "device", "KEPT-ID");
    }

    /** BluetoothAdapter as Android 12 and later give it to an app without BLUETOOTH_CONNECT. */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothWithoutConnectPermission extends ShadowBluetoothAdapter {
        @Implementation
        protected String getAddress() {
            // Every getAddress call fails, so the device id cannot come from the Bluetooth
            // address.
            throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT permission");
        }
    }

    @Test
    @Config(shadows = BluetoothWithoutConnectPermission.class)
    public void initMakesADeviceIdWithoutTheBluetoothConnectPermission() throws Exception {
        // Only the length is checked: init must still produce a 32-character id rather than fail
        // on the SecurityException.
        assertEquals(32, initFromApk().params.get("device").length());
    }

    @Test
    public void aChannelSavedForThisVersionIsReused() throws Exception {
        // A channel saved with the current version code 31 wins over the APK's huawei entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("yxchannel", "saved").putInt("yxchannel_version", HostApp.VERSION_CODE).commit();
        assertParams(initFromApk(), "channel", "saved");
    }

    @Test
    public void anApkWithoutAChannelGivesTheAppKey() throws Exception {
        // Replaces the APK from setUp with one that has no channel entry.
        app = HostApp.prepare(null);
        assertParams(initFromApk(), "channel", AppConfig.getAppKey());
    }

    @Test
    public void initWithChannelAndDevice() throws Exception {
        // The explicit channel oppo overrides the APK's huawei entry, and the explicit device id
        // is sent as given.
        analy.init(app, "7477", "key-7477", "oppo", "device-0002");
        assertParams(reported(server, TAG, "index/sdk", "versionCount collection success"),
                "channel", "oppo", "device", "device-0002", "versionCode", "31", "cpsCode", "120");
    }

    @Test
    public void device() throws Exception {
        init();
        analy.device("860000000000001", "02:00:00:00:00:00", "a1b2c3");
        // device reuses the channel and device id that init fixed.
        assertParams(reported(server, TAG, "user/install", "device collection success"), "device", "device-0001",
                "channel", "huawei", "imei", "860000000000001", "mac", "02:00:00:00:00:00", "androidid", "a1b2c3");
    }

    @Test
    public void onProfileSignIn() throws Exception {
        init();
        analy.onProfileSignIn("u1", "c1");
        assertParams(reported(server, TAG, "user/login", "login collection success"),
                "uid", "u1", "cuid", "c1", "device", "device-0001", "os", "android");
    }

    @Test
    public void onProfileSignOff() throws Exception {
        init();
        analy.onProfileSignOff("u1", "c1");
        assertParams(reported(server, TAG, "user/logout", "logout collection success"), "uid", "u1", "cuid", "c1");
    }

    @Test
    public void pay() throws Exception {
        init();
        analy.pay("u1", "c1", "order-7", "6.00");
        // paymoney is checked as the same string "6.00" that was passed in.
        assertParams(reported(server, TAG, "pay/paylog", "pay collection success"),
                "uid", "u1", "orderid", "order-7", "paymoney", "6.00");
    }

    @Test
    public void roleInfoSendsTheRoleEncodedOutsideTheSign() throws Exception {
        init();
        // The server URL-decodes the query once, so expecting URLEncoder.encode(role) means the
        // role travels encoded twice; the server leaves role out of the sign it checks.
        String role = "{\"name\":\"勇者\",\"job\":\"mage\"}";
        analy.roleInfo("u1", "c1", "s1", "12", role);
        assertParams(reported(server, TAG, "user/roleinfo_v1", "roleinfo collection success"),
                "uid", "u1", "sid", "s1", "level", "12", "role", URLEncoder.encode(role, "UTF-8"));
    }

    @Test
    public void onKillProcessDropsTheInstance() {
        // onKillProcess(null) is enough to drop the singleton, so the next getInstance builds a
        // new object.
        analy.onKillProcess(null);
        assertNotSame(analy, Analy7477.getInstance());
    }

    @Test
    public void setDeubgSetsTheLogLevel() {
        // true sets level 1 and logs the change; false sets level 4, and no line about that change
        // appears under the tag.
        analy.setDeubg(true);
        assertEquals(1, AnalyLogger.getLevel());
        assertTrue(logged(TAG, "log level change==1"));
        analy.setDeubg(false);
        assertEquals(4, AnalyLogger.getLevel());
        assertFalse(logged(TAG, "log level change==4"));
    }

    @Test
    public void mainThreadAndContextRules() throws Exception {
        // getInstance, pause and destroy throw IllegalStateException off the main thread; resume
        // with a null context throws IllegalArgumentException there instead.
        assertTrue(offMainThread(Analy7477::getInstance) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> analy.pause(app)) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> analy.destroy(null)) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> analy.resume(null)) instanceof IllegalArgumentException);
    }
}
