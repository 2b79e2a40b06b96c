package com.dranofen.mobi360;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManagerGlobal;

import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.http.server.HttpServer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.ConfigPrefs;
import com.fendatro.stub.StubContentProvider;
import com.koushikdutta.async.AsyncServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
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
     * After each test: dismisses the test's dialogs and takes down its windows, stops the app's server and waits
     * until its port is free, then drops the app's singletons, which would otherwise outlive the test's application
     * (Robolectric keeps static fields from one test to the next). A window left up would lay out in the next test's
     * first frame, with this test's app in the next one's world; a LocalBroadcastManager kept would hand the next
     * test's broadcasts to this test's activities, which are never paused.
     */
    public static void reset() throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();   // so that a dismiss the app still has on its way finds nothing left to take down
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        if (AppController.instance != null) {
            AppController.instance.stopServer();
            awaitPortFree(8080);
        }
        for (Class<?> type : new Class<?>[]{HttpServer.class, ConfigPrefs.class, PeerManager.class, RecordDatabase.class}) {
            drop(type, "instance");
        }
        drop(LocalBroadcastManager.class, "mInstance");
    }

    private static void drop(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * This JVM closes a listening channel that AndroidAsync's selector holds only when that selector next runs, so
     * a listen that came at once could find the port still taken: each try wakes the selector first.
     */
    private static void awaitPortFree(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            AsyncServer.getDefault().post(() -> { });
            try (ServerSocket probe = new ServerSocket(port)) {
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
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
