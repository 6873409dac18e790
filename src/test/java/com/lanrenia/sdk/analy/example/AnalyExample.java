/*
 * Drives both SDK entry points in one test, the way a game would, against an AnalyticsServer
 * holding the keys of games 7477 and 1001. It prints the SDK's log as it runs and, at the end,
 * every request the server answered with its code.
 */
package com.lanrenia.sdk.analy.example;

import android.app.Application;

import com.lanrenia.sdk.analy.HostApp;
import com.lanrenia.sdk.analy.api.Analy7477;
import com.lanrenia.sdk.analy.api.AnalyAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import stubs.AnalyticsServer;

/**
 * The SDK as a game uses it, against the stand-in server of stubs/:
 * mvn -B test -Dtest=AnalyExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyExample {

    @Test
    public void game() throws Exception {
        // Sends Robolectric's captured log lines to standard output as they are written, so the
        // run can be followed in the console.
        ShadowLog.stream = System.out;
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("7477", "key-7477");
        keys.put("1001", "key-1001");
        AnalyticsServer server = new AnalyticsServer(keys);
        try {
            Application app = HostApp.prepare("huawei");

            Analy7477 analy = Analy7477.getInstance();
            // Debug on sets level 1, so verbose and debug lines are printed as well.
            analy.setDeubg(true);
            analy.init(app, "7477", "key-7477");
            analy.device("860000000000001", "02:00:00:00:00:00", "a1b2c3d4e5f60718");
            analy.onProfileSignIn("u100", "c100");
            analy.pay("u100", "c100", "order-1", "6.00");
            analy.roleInfo("u100", "c100", "s1", "12", "{\"name\":\"勇者\",\"job\":\"mage\"}");
            analy.onProfileSignOff("u100", "c100");

            AnalyAgent agent = AnalyAgent.getInstance();
            // The second singleton uses the same app and the same server, which holds keys for
            // both games.
            agent.init(app, "1001", "key-1001", "huawei", "device-0001");
            agent.registerCount("u200", "player200");
            agent.loginCount("u200", "player200");
            agent.versionCount(HostApp.VERSION_CODE + "", HostApp.VERSION_NAME);

            // The nine expected requests are the eight reporting calls below plus the version
            // report from Analy7477's init. Both the server's count and the count of success lines
            // must reach nine before the loop ends.
            HostApp.await(() -> server.received().size() == 9
                    && ShadowLog.getLogs().stream().filter(l -> l.msg.contains("collection success")).count() == 9);
        } finally {
            // Runs even after a timeout, which frees port 443 for the next test class.
            server.stop();
        }
        System.out.println("The stand-in received and answered:");
        for (AnalyticsServer.Received received : server.received()) {
            System.out.println("  " + received);
        }
    }
}
