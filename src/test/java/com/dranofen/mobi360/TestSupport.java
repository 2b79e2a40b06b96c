package com.dranofen.mobi360;

import android.os.Looper;

import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.http.server.HttpServer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.ConfigPrefs;
import com.fendatro.stub.StubContentProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the activated flag, the stand-in provider, and waiting on the app's threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Tests of the jobs begin behind the location and activation check: the test sets the flag itself. */
    public static void activate() {
        AppController.instance.saveBoolean("com.mobitool.mobi360.isAppActivated", true);
    }

    /** The phone's MediaStore, contacts, call log and SMS, from stubs/. */
    public static void registerProvider() {
        Robolectric.setupContentProvider(StubContentProvider.class, "media;com.android.contacts;call_log;sms");
    }

    /**
     * After each test: stops the app's server and drops the app's singletons, which would otherwise outlive
     * the test's application (Robolectric keeps static fields from one test to the next).
     */
    public static void reset() throws Exception {
        if (AppController.instance != null) {
            AppController.instance.stopServer();
        }
        for (Class<?> type : new Class<?>[]{HttpServer.class, ConfigPrefs.class, PeerManager.class, RecordDatabase.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper while the app's background threads work, until the condition holds. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper, with the background threads, for a while. */
    public static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
