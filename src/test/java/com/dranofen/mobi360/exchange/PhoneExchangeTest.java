/*
 * Plays both phones of the phone-to-phone exchange in one process. The shadow NsdManager stands in
 * for the discovery daemon, and either a JDK HttpServer or the app's own server on port 8080
 * answers as the other phone. Tests open PhoneReplicateActivity, press link or join, and then
 * drive discovery through findService. They check NSD registrations, started intents, the view
 * flipper's displayed page and records in RecordDatabase. setUp reads this phone's address once so
 * every result can be compared with it, and tearDown stops any HttpServer a test created before
 * resetting shared state.
 */
package com.dranofen.mobi360.exchange;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.PhoneRelicateSelectionActivity;
import com.dranofen.mobi360.activity.PhoneReplicateActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.services.DownloadService;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobitool.mobi360.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9. The app is both phones. A second loopback address stands for the other phone: the code skips
 * this phone's own address and 127.0.0.1 when it finds a service.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExchangeTest {

    /**
     * The service type the app registers and searches under. Shadow lookups of listeners by type
     * only match when this string is the same one the app uses.
     */
    private static final String TYPE = "_tgdd._tcp.";
    /**
     * Used as the resolved host whenever a found service should count as a phone other than this
     * one.
     */
    private static final String OTHER_PHONE = "127.0.0.2";

    private Application app;
    /**
     * This phone's address as IpAddressUtil reports it, compared against the registered host, the
     * sent command, intent extras and the joined host.
     */
    private String own;
    /**
     * Set only by the test that runs its own HTTP server, so tearDown stops it only when present.
     */
    private HttpServer phone;

    @Before
    public void setUp() {
        TestSupport.activate();
        app = RuntimeEnvironment.getApplication();
        own = IpAddressUtil.getLocalIpAddress(true);
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop(0);
        }
        TestSupport.reset();
    }

    private ShadowNsdManager nsd() {
        // Fetched afresh on each call from the application's NSD service, so every helper inspects
        // the listeners the activity registered.
        return shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PhoneReplicateActivity openAndJoin() {
        // After join, the flipper must show child 2; the assert fails at once if the button had no
        // effect.
        PhoneReplicateActivity activity = Robolectric.buildActivity(PhoneReplicateActivity.class).setup().get();
        activity.findViewById(R.id.btn_easytransfer_join).performClick();
        assertEquals(2, ((ViewFlipper) activity.findViewById(R.id.pr_viewflipper)).getDisplayedChild());
        return activity;
    }

    /** Plays the NSD daemon: the joiner's discovery finds a service, which resolves to host:port. */
    private void findService(String host, int port) throws Exception {
        // Discovery is answered through the first listener registered for TYPE, which is the one
        // the join started.
        NsdServiceInfo found = new NsdServiceInfo("OldPhone", TYPE);
        nsd().getDiscoveryListeners(TYPE).get(0).onServiceFound(found);
        // The resolve request the app made for that service is looked up by the found info.
        NsdManager.ResolveListener listener = nsd().getResolveListeners(found).get(0);
        // Once it answers a resolve, the daemon lets the listener be used again.
        ReflectionHelpers.callInstanceMethod(nsd(), "removeResolveListener",
                ReflectionHelpers.ClassParameter.from(NsdManager.ResolveListener.class, listener));
        // A fresh info carries the host and port, as a resolve result would. Handing it to
        // onServiceResolved lets the app decide whether to send its request there.
        NsdServiceInfo resolved = new NsdServiceInfo("OldPhone", TYPE);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        listener.onServiceResolved(resolved);
    }

    @Test
    public void linkRegistersThisPhoneAndWaitsUntilClosed() throws Exception {
        // Link registers a service named after the Android id. Its registration listener is looked
        // up by that name and TYPE, and the registered info must carry port 8080 and this phone's
        // address.
        PhoneReplicateActivity activity = Robolectric.buildActivity(PhoneReplicateActivity.class).setup().get();
        activity.findViewById(R.id.btn_easytransfer_link).performClick();

        NsdServiceInfo registered = nsd().getRegisteredServiceInfo(
                nsd().getRegistrationListener(new NsdServiceInfo(AppController.instance.getAndroidId(), TYPE)));
        assertEquals(8080, registered.getPort());
        assertEquals(own, registered.getHost().getHostAddress());
        // The daemon answered the registration: the page shows the animation and the waiting device.
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper pages = (ViewFlipper) activity.findViewById(R.id.pr_viewflipper);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(activity.getString(R.string.create_connect_success), text(activity, R.id.create_status));
        assertEquals(activity.getString(R.string.create_create_ing2, AppController.deviceSettings.getDeviceName()),
                text(activity, R.id.bump_iv_caption));
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.create_success_anim).getBackground()).isRunning());

        // Closing the connection returns the flipper to page 0 and restores the exchange title.
        activity.findViewById(R.id.btn_close_conn).performClick();
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(activity.getString(R.string.action_exchange_phone), text(activity, R.id.titleBar_tv));
    }

    @Test
    public void linkAfterCloseAdvertisesAgain() {
        PhoneReplicateActivity activity = Robolectric.buildActivity(PhoneReplicateActivity.class).setup().get();
        // A second link after close must reach page 1 again, so close has to leave the screen
        // ready for a new registration.
        activity.findViewById(R.id.btn_easytransfer_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_close_conn).performClick();
        activity.findViewById(R.id.btn_easytransfer_link).performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.pr_viewflipper)).getDisplayedChild());
    }

    @Test
    public void joinAsksTheFoundOldPhoneWhichOpensTheSelectionForThisPhone() throws Exception {
        AppController.instance.startServer();
        PhoneReplicateActivity activity = openAndJoin();
        // The old phone is this app's own server, reached at the other loopback address.
        findService(OTHER_PHONE, 8080);
        // Polls for up to 15000 ms until any activity start has been recorded.
        TestSupport.waitFor("the selection screen", 15000, () -> shadowOf(app).peekNextStartedActivity() != null);

        // The old phone's answer opens the selection screen with this phone's address and 8080 as
        // extras, and the join screen finishes.
        Intent selection = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneRelicateSelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertEquals(own, selection.getStringExtra("ip"));
        assertEquals(8080, selection.getIntExtra("port", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joinSkipsItselfAndStaysOpenUntilARequestIsAnswered200() throws Exception {
        // The body of every request is recorded. The reply sits in a one-element array, so the
        // handler lambda reads whichever answer the test sets later.
        List<String> commands = new CopyOnWriteArrayList<>();
        String[] reply = {"{\"status\":404}"};
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        phone = HttpServer.create(new InetSocketAddress(0), 0);
        phone.createContext("/api/v1/command.json", exchange -> {
            commands.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The HTTP status is 200 on every answer, so the app's verdict can only rest on the
            // status field inside the JSON body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        phone.start();
        int port = phone.getAddress().getPort();
        int closedPort;
        // Opening and closing a ServerSocket on port 0 leaves a port that nothing listens on, so a
        // request to it fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PhoneReplicateActivity activity = openAndJoin();

        findService(own, port);             // this phone itself: no request
        findService(OTHER_PHONE, closedPort); // nothing answers: the request fails
        findService(OTHER_PHONE, port);       // answered 404
        // After the single command arrives, another 1000 ms pass. The count must still be 1 and
        // the screen open, so neither the failed request nor the 404 answer closes it.
        TestSupport.waitFor("the command", 10000, () -> commands.size() == 1);
        TestSupport.runFor(1000);
        assertEquals(1, commands.size());
        assertFalse(activity.isFinishing());
        // The command names the exchange and tells the old phone where to reach this phone: its
        // own address and port 8080.
        JsonObject command = new JsonParser().parse(commands.get(0)).getAsJsonObject();
        assertEquals("data_exchange_from_old_form", command.get("command").getAsString());
        assertEquals(own, command.getAsJsonObject("data").get("ip").getAsString());
        assertEquals(8080, command.getAsJsonObject("data").get("port").getAsInt());

        // With the reply switched to 200, finding the same service once more must close the
        // screen. This also shows that a service answered 404 can be tried again.
        reply[0] = "{\"status\":200}";
        findService(OTHER_PHONE, port);
        TestSupport.waitFor("the screen to close", 10000, activity::isFinishing);
    }

    @Test
    public void selectionJoinsTheNewPhoneAndSendsItThePickedKind() throws Exception {
        // Reuses the provider registration of the other content tests before the photo is seeded.
        TestSupport.registerProvider();
        // The new phone has room on its storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        AppController.instance.startServer();
        File photo = new File(app.getExternalFilesDir(null), "Camera/holiday.jpg");
        photo.getParentFile().mkdirs();
        // 50 KiB of bytes from a fixed seed, so the received copy can be compared byte for byte.
        byte[] data = new byte[50 * 1024];
        new Random(7).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        // The new phone (this app) asked for the data from its own address.
        Intent open = new Intent(app, PhoneRelicateSelectionActivity.class).putExtra("ip", own).putExtra("port", 8080);
        // The selection screen opens as it would after the old phone's answer, with this phone's
        // own address and 8080 as extras.
        PhoneRelicateSelectionActivity activity = Robolectric.buildActivity(PhoneRelicateSelectionActivity.class, open).setup().get();
        // Joining must make PeerManager's host this phone's address; the wait allows up to 10000
        // ms.
        TestSupport.waitFor("the new phone joined", 10000, () -> PeerManager.getInstance().getHost() != null);
        assertEquals(own, PeerManager.getInstance().getHost().getIp());

        RecyclerView kinds = (RecyclerView) activity.findViewById(R.id.list_feature);
        // Runs 100 ms so the list lays out before child 1, the photos row, is clicked.
        TestSupport.runFor(100);
        kinds.getChildAt(1).findViewById(R.id.feature_item_root_view).performClick();  // photos
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Robolectric only records started services, so the DownloadService intent is taken from
        // the queue and the service is built and started by hand.
        TestSupport.waitFor("the download asked for", 10000, () -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Status 0 on the incoming (direction 1) record is taken as the photo received; the wait
        // allows up to 20000 ms.
        TestSupport.waitFor("the photo received", 20000, () -> received() != null && received().status == 0);
        File stored = new File(received().items.get(0).path);
        // The received copy must be stored under external storage, be the only item and match the
        // sent bytes.
        assertTrue(stored.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
        assertEquals(1, received().items.size());
        assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void leavingTheScreenWithdrawsTheServiceAndStopsTheSearch() {
        // Destroying the link screen must withdraw its registration, so no listener is left for
        // the Android-id service.
        ActivityController<PhoneReplicateActivity> link = Robolectric.buildActivity(PhoneReplicateActivity.class).setup();
        link.get().findViewById(R.id.btn_easytransfer_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        link.pause().stop().destroy();
        assertNull(nsd().getRegistrationListener(new NsdServiceInfo(AppController.instance.getAndroidId(), TYPE)));

        ActivityController<PhoneReplicateActivity> join = Robolectric.buildActivity(PhoneReplicateActivity.class).setup();
        join.get().findViewById(R.id.btn_easytransfer_join).performClick();
        // Exactly one discovery listener exists while joining. After destroy the shadow returns
        // null for TYPE, meaning discovery was stopped.
        assertEquals(1, nsd().getDiscoveryListeners(TYPE).size());
        join.pause().stop().destroy();
        assertNull(nsd().getDiscoveryListeners(TYPE));
    }

    private TransferRecord received() {
        // Lists the records afresh on every call, so polling sees new ones. It returns the first
        // incoming (direction 1) record, or null when there is none.
        for (TransferRecord r : RecordDatabase.getInstance().listRecords()) {
            if (r.direction == 1) {
                return r;
            }
        }
        return null;
    }
}
