/*
 * Checks MainActivity's first-run gate, which either asks the user for activation or activates the
 * app by itself. No TestSupport.activate call is made, so the gate runs. One test forces a
 * Vietnamese locale so the request is asked, then walks the retry and cancel branches while the
 * activation server can't be reached. The other serves a foreign country answer from a local HTTP
 * server and waits for the stored flag. The helpers find the latest dialog through ShadowDialog
 * and click its buttons, idling the main looper after each click so the button's handlers run.
 */
package com.dranofen.mobi360.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.mobitool.mobi360.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location and activation check on a new user's start (issue 10, job 2): the branches past a failed lookup. */
@RunWith(RobolectricTestRunner.class)
public class ActivationGateTest {

    /**
     * Preference key of the activated flag, read through AppController.loadBoolean with false as
     * the default.
     */
    private static final String ACTIVATED = "com.mobitool.mobi360.isAppActivated";

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    @Config(qualifiers = "vi-rVN")
    public void inVietnamTheActivationIsAskedThenRefusedWhileItsServerCannotBeReached() throws Exception {
        // The vi-rVN qualifier sets the locale and region the gate inspects; the activity starts
        // unactivated.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No location lookup: the activation is asked after the splash.
        waitForDialog(R.string.msg_active_app_request);
        // Accepting sends the activation request; with its server unreachable, the network-error
        // dialog must follow, offering retry and cancel.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.msg_active_app_failed_network_error);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.retry), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.cancel), refused.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        answer(DialogInterface.BUTTON_POSITIVE);
        // Retry must bring up a new dialog instance with the same failure message, within 20000
        // ms.
        TestSupport.waitFor("a second refusal", 20000, () -> ShadowDialog.getLatestDialog() != refused && isShowing(R.string.msg_active_app_failed_network_error));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancel finishes the activity and leaves the flag unset.
        assertTrue(activity.isFinishing());
        assertFalse(AppController.instance.loadBoolean(ACTIVATED, false));
    }

    @Test
    public void outsideVietnamTheLocationServiceAnswerMarksTheAppActivated() throws Exception {
        // The location service, played here on 127.0.0.1:80 (www.geoplugin.net in the tests' hosts file).
        final List<String> asked = new ArrayList<>();
        HttpServer geo = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        geo.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The answer names FR, a country outside Vietnam.
            byte[] body = "{\"geoplugin_countryCode\":\"FR\",\"geoplugin_countryName\":\"France\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        geo.start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            TestSupport.waitFor("the activated flag", 20000, () -> AppController.instance.loadBoolean(ACTIVATED, false));
        } finally {
            // Stopped in finally so port 80 is released even when the wait fails.
            geo.stop(0);
        }
        // The first request must ask for /json.gp.
        assertEquals("/json.gp", asked.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The check's progress is gone and nothing more is asked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitForDialog(int message) throws Exception {
        // The dialog's message string doubles as the wait's description, and the wait allows up to
        // 20000 ms.
        TestSupport.waitFor(AppController.instance.getString(message), 20000, () -> isShowing(message));
    }

    private static boolean isShowing(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog, or one without a message view, counts as not showing;
        // otherwise the text must equal the resource string exactly.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text != null && AppController.instance.getString(message).equals(text.getText().toString());
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
