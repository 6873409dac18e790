/*
 * Robolectric tests of AnalyAgent against an AnalyticsServer that knows game 1001 with key
 * key-1001. setUp runs init with channel huawei and device device-0001. Each test makes one
 * reporting call, waits for its success line under the AnalyAgent tag and checks the request's
 * path and parameters. User reports go through reportedBy, which also checks gid, uid u1 and the
 * username. Further tests cover a report signed with the wrong key, the log level switch and the
 * main thread rule.
 */
package com.lanrenia.sdk.analy.api;

import static com.lanrenia.sdk.analy.HostApp.assertParams;
import static com.lanrenia.sdk.analy.HostApp.logged;
import static com.lanrenia.sdk.analy.HostApp.offMainThread;
import static com.lanrenia.sdk.analy.HostApp.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanrenia.sdk.analy.HostApp;
import com.lanrenia.sdk.analy.util.AnalyLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Collections;

import stubs.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyAgentTest {
    private static final String TAG = "AnalyAgent";
    private AnalyticsServer server;
    private Application app;
    private AnalyAgent agent;

    @Before
    public void setUp() throws Exception {
        server = new AnalyticsServer(Collections.singletonMap("1001", "key-1001"));
        app = HostApp.prepare("huawei");
        agent = AnalyAgent.getInstance();
        // No report is awaited here; each test only looks at the request its own call makes.
        agent.init(app, "1001", "key-1001", "huawei", "device-0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks the fields every user report shares (gid 1001, uid u1 and the given username), then
     * returns the request so the caller can check the rest.
     */
    private AnalyticsServer.Received reportedBy(String user, String path, String success) throws InterruptedException {
        AnalyticsServer.Received received = reported(server, TAG, path, success);
        assertParams(received, "gid", "1001", "uid", "u1", "username", user);
        return received;
    }

    @Test
    public void deviceCount() throws Exception {
        agent.deviceCount("860000000000001", "02:00:00:00:00:00", "a1b2c3");
        assertParams(reported(server, TAG, "user/install", "device collection success"), "gid", "1001",
                "device", "device-0001", "channel", "huawei", "os", "android",
                "imei", "860000000000001", "mac", "02:00:00:00:00:00", "androidid", "a1b2c3");
    }

    @Test
    public void registerCount() throws Exception {
        agent.registerCount("u1", "alice");
        assertParams(reportedBy("alice", "user/register", "register collection success"),
                "device", "device-0001", "channel", "huawei", "os", "android");
    }

    @Test
    public void loginCount() throws Exception {
        agent.loginCount("u1", "bob");
        assertParams(reportedBy("bob", "user/login", "login collection success"), "device", "device-0001");
    }

    @Test
    public void tryplayCountReportsADeviceLogin() throws Exception {
        agent.tryplayCount("u1", "carol");
        // tryplayCount posts to user/tryplay, but its success line names deviceLoginCount, so
        // waiting for the method's own name would time out.
        assertParams(reportedBy("carol", "user/tryplay", "deviceLoginCount collection success"), "device", "device-0001");
    }

    @Test
    public void logoutCount() throws Exception {
        agent.logoutCount("u1", "dave");
        // A null os asserts that logout sends no os parameter, while register and tourist reports
        // do send one.
        assertParams(reportedBy("dave", "user/logout", "logout collection success"), "os", null);
    }

    @Test
    public void exitCollection() throws Exception {
        agent.exitCollection("u1", "erin");
        // exitCollection posts to the same user/logout path as logoutCount; only the success line
        // tells the two apart.
        assertParams(reportedBy("erin", "user/logout", "exit collection success"), "channel", "huawei");
    }

    @Test
    public void payAnalysis() throws Exception {
        agent.payAnalysis("u1", "frank", "order-7", "6.00");
        assertParams(reportedBy("frank", "pay/paylog", "pay collection success"), "orderid", "order-7", "paymoney", "6.00");
    }

    @Test
    public void roleinfoCollectionSendsTheRoleEncodedOutsideTheSign() throws Exception {
        String role = "{\"name\":\"勇者\",\"job\":\"mage\"}";
        agent.roleinfoCollection("u1", "grace", "s1", "12", role);
        // As with Analy7477, the value left after the server's single decode is still
        // URLEncoder.encode(role).
        assertParams(reportedBy("grace", "user/roleinfo_v1", "roleinfo collection success"),
                "sid", "s1", "level", "12", "role", URLEncoder.encode(role, "UTF-8"));
    }

    @Test
    public void touristCount() throws Exception {
        agent.touristCount("u1", "heidi");
        // The tourist report goes to user/login_trial, not to user/tryplay.
        assertParams(reportedBy("heidi", "user/login_trial", "touristCount collection success"), "os", "android");
    }

    @Test
    public void versionCount() throws Exception {
        agent.versionCount("31", "3.1.0");
        // versionCount uses its own parameter names (device_uuid, sdk_vercode, sdk_vername,
        // cpssdk_*), and the cpssdk values 120 and 1.2.0 do not come from the arguments 31 and
        // 3.1.0.
        assertParams(reported(server, TAG, "index/sdk", "versionCount collection success"), "gid", "1001",
                "device_uuid", "device-0001", "sdk_vercode", "31", "sdk_vername", "3.1.0",
                "cpssdk_vercode", "120", "cpssdk_vername", "1.2.0");
    }

    @Test
    public void loginByPhoneCount() throws Exception {
        agent.loginByPhoneCount("u1", "ivan");
        // Phone logins post to user/phoneLogin.
        assertParams(reportedBy("ivan", "user/phoneLogin", "loginByPhone collection success"), "device", "device-0001");
    }

    @Test
    public void aWrongKeyLogsTheServersMessageAtWarn() throws Exception {
        // The server holds a different key for 1001, so the sign check fails with -102 and the
        // server's message "sign error" reaches the log.
        agent.init(app, "1001", "not-the-key", "huawei", "device-0001");
        agent.versionCount("31", "3.1.0");
        HostApp.await(() -> logged(TAG, "sign error"));
        // The level is still the default 4, so the sign error line was written at INFO or above.
        assertEquals(4, AnalyLogger.getLevel());
        assertEquals(-102, server.received().get(0).code);
        // A rejected report must not produce any "collection success" line.
        assertFalse(logged(TAG, "collection success"));
    }

    @Test
    public void setDeubgSetsTheLogLevel() {
        // true sets level 1 and logs the change; false sets level 4 with no line about it.
        agent.setDeubg(true);
        assertEquals(1, AnalyLogger.getLevel());
        assertTrue(logged(TAG, "log level change==1"));
        agent.setDeubg(false);
        assertEquals(4, AnalyLogger.getLevel());
        assertFalse(logged(TAG, "log level change==4"));
    }

    @Test
    public void mainThreadAndContextRules() throws Exception {
        // The same thread rules as for Analy7477: IllegalStateException off the main thread,
        // IllegalArgumentException for resume(null).
        assertTrue(offMainThread(AnalyAgent::getInstance) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> agent.pause(app)) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> agent.destroy(null)) instanceof IllegalStateException);
        assertTrue(offMainThread(() -> agent.resume(null)) instanceof IllegalArgumentException);
    }
}
