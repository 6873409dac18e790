/*
 * Helpers that the SDK tests and the example share. prepare must run before each init because it
 * clears static SDK state, writes a fresh zip as the app's APK and sets the package version. await
 * pumps the main looper until a condition holds. reported combines await, the log check in logged
 * and a lookup in the AnalyticsServer's list of answered requests, and assertParams then checks
 * single parameters of the request it returns.
 */
package com.lanrenia.sdk.analy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanrenia.sdk.analy.cfg.AppConfig;
import com.lanrenia.sdk.analy.util.ChannelUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.AnalyticsServer;

/**
 * The host app's part under Robolectric: a fresh process with an APK file holding the channel
 * entry that ChannelUtil reads and the app's version, and its main looper run while the SDK's
 * reports are answered.
 */
public final class HostApp {
    /**
     * prepare writes these into the package info; the tests compare the SDK's versionName and
     * versionCode parameters with them.
     */
    public static final String VERSION_NAME = "3.1.0";
    public static final int VERSION_CODE = 31;

    /** Prepares the app; a null channel gives an APK without a yxchannel entry. */
    public static Application prepare(String channel) throws Exception {
        // what a new process starts with
        Field cachedChannel = ChannelUtil.class.getDeclaredField("cachedChannel");
        // The field is private, so access must be lifted first; set(null, null) clears it as a
        // static field, without needing a ChannelUtil instance.
        cachedChannel.setAccessible(true);
        cachedChannel.set(null, null);
        AppConfig.enabled = false;
        Application app = RuntimeEnvironment.getApplication();
        // Each call makes a new temp file; deleteOnExit removes it only when the JVM ends, so
        // every test's APK remains until then.
        File apk = File.createTempFile("host", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            if (channel != null) {
                // The entry is empty and carries the channel only in its name, e.g. channel huawei
                // gives META-INF/yxchannel_huawei.
                zip.putNextEntry(new ZipEntry("META-INF/yxchannel_" + channel));
            }
        }
        // The try block has already closed the zip, so the file is complete when the app is
        // pointed at it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // This is the package manager's own PackageInfo rather than a copy, so setting its fields
        // changes the version the app later reads.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = VERSION_NAME;
        info.versionCode = VERSION_CODE;
        return app;
    }

    /** Whether the SDK logged a line under tag that contains text. */
    public static boolean logged(String tag, String text) {
        // Scans every line logged under tag so far in this test; contains means a partial text
        // such as "sign error" also matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms from now; a condition that already holds returns at once,
        // without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; log: " + ShadowLog.getLogs());
            }
            // idle runs whatever is queued on the main looper, so work posted to the main thread
            // happens; the 20 ms sleep gives background threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the SDK's success line under tag; returns the last report on path, whose sign the stand-in verified. */
    public static AnalyticsServer.Received reported(AnalyticsServer server, String tag, String path, String success)
            throws InterruptedException {
        // The success line is the signal that the answer has been handled, so the server's list is
        // only read after it appears.
        await(() -> logged(tag, success));
        AnalyticsServer.Received last = null;
        // Keeps the last match, so when a path was reported more than once, for example by two
        // inits, the newest request is returned.
        for (AnalyticsServer.Received received : server.received()) {
            if (received.path.equals(path)) {
                last = received;
            }
        }
        assertNotNull(path + " not received: " + server.received(), last);
        // A request the server rejected (-101, -102, -103 or 404) fails here even if some success
        // line was logged.
        assertEquals(200, last.code);
        return last;
    }

    /** Asserts the parameters given as name, value, name, value... */
    public static void assertParams(AnalyticsServer.Received received, String... namesAndValues) {
        // Steps by two, so an odd count throws ArrayIndexOutOfBoundsException on the last name; a
        // null value asserts that the parameter is absent, since Map.get gives null then.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals(namesAndValues[i], namesAndValues[i + 1], received.params.get(namesAndValues[i]));
        }
    }

    /** What call throws when run on a thread other than the main one. */
    public static Throwable offMainThread(Runnable call) throws InterruptedException {
        // A one-element array lets the lambda hand back the throwable, since a captured local must
        // be effectively final.
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        thread.start();
        // join waits for the call to end and makes thrown[0] visible here; null means the call did
        // not throw.
        thread.join();
        return thrown[0];
    }
}
