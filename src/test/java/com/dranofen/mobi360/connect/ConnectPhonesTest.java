/*
 * Drives the connect screens of DeviceCommActivity under Robolectric, with one process playing
 * both phones. A shadowed WifiManager is fed connection info, DHCP data and scan results whose
 * addresses all point at this device's own IP, so a group created here and a group joined here
 * meet at the same address. Each test taps a choice button, runs the main looper or polls a
 * condition, and then checks the QR text, dialogs, the peer list, the connection count or the live
 * threads. Wi-Fi state is set before a screen opens. scan only works after the join screen has
 * started the scanner, since it takes that pending request.
 */
package com.dranofen.mobi360.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.ConnectiPhoneActivity;
import com.dranofen.mobi360.activity.DeviceCommActivity;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.fragment.HotspotQrFragment;
import com.dranofen.mobi360.fragment.JoinGroupFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.fendatro.data.model.WifiNetwork;
import com.fendatro.net.wifi.HotspotConfig;
import com.fendatro.qrcode.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the app is both phones; its own address stands for the host's, and for the hotspot's gateway. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPhonesTest {

    /**
     * This device's address as IpAddressUtil reports it; connectWifi copies it into the Wi-Fi and
     * DHCP info, and the assertions compare QR fields and peers against it.
     */
    private String own;
    /**
     * Shadow of the application's WifiManager, through which tests set connection info, DHCP info
     * and scan results and read the network a join screen last enabled.
     */
    private ShadowWifiManager wifi;

    @Before
    public void setUp() {
        TestSupport.activate();
        own = IpAddressUtil.getLocalIpAddress(true);
        wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Plays the Wi-Fi radio: connected to ssid with this phone's address; the DHCP server and gateway, which
     * is the host of a group's hotspot, are this phone too.
     */
    private void connectWifi(String ssid, int networkId) throws Exception {
        // Builds a fresh WifiInfo each time; the network id lets a caller match the configuration
        // a join screen enabled, as the nearby-group test does.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setInetAddress(InetAddress.getByName(own));
        wifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds addresses as ints in the byte order dhcpInt produces; gateway and server
        // get the same value, so a joiner that looks for the gateway reaches this phone.
        dhcp.ipAddress = dhcpInt(own);
        dhcp.gateway = dhcp.ipAddress;
        dhcp.serverAddress = dhcp.ipAddress;
        wifi.setDhcpInfo(dhcp);
    }

    private static int dhcpInt(String address) throws Exception {
        byte[] b = InetAddress.getByName(address).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /**
     * Runs the tasks queued on the main looper so clicks, results and dialogs take effect before
     * the next assertion; background threads are instead awaited with TestSupport.waitFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a new DeviceCommActivity through its full lifecycle, so host and joiner in
     * the join test are two separate instances in one process.
     */
    private DeviceCommActivity clickChoice(int button) {
        DeviceCommActivity activity = Robolectric.buildActivity(DeviceCommActivity.class).setup().get();
        activity.findViewById(button).performClick();
        idle();
        return activity;
    }

    /** Plays the capture activity: the scanner started by the join screen reads text. */
    private static void scan(Activity activity, String text) {
        // Consumes the pending request, so a second scan needs the screen to have started the
        // scanner again, as the retry test checks after its positive button.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        // Delivers the text with the extras the scanning library returns, then idles so the join
        // screen's result handler runs.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        idle();
    }

    /**
     * The JSON a host's QR code carries, naming this phone at its own address on HomeNet; an
     * unused port gives a code whose host never answers.
     */
    private String hostQr(int port) {
        String name = AppController.deviceSettings.getDeviceName();
        return new Gson().toJson(new DeviceInfo(name, name, own, port, "android", AppController.instance.getAndroidId(), "HomeNet"));
    }

    @Test
    public void createGroupOnWifiShowsThisPhoneInTheQrCode() throws Exception {
        // Set before the screen opens so the SSID and address are there to go into the code.
        connectWifi("HomeNet", 1);
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_link);
        TestSupport.waitFor("the QR code", 10000,
                () -> activity.findViewById(R.id.linear_instruction).getVisibility() == View.VISIBLE);

        // Decodes the code with ZXing: the bitmap's pixels become a luminance source, the hybrid
        // binarizer turns them into black and white, and the reader returns the encoded text.
        Bitmap qr = ((BitmapDrawable) activity.findViewById(R.id.create_success_anim).getBackground()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        JsonObject json = new JsonParser().parse(text).getAsJsonObject();
        assertEquals(AppController.deviceSettings.getDeviceName(), json.get("devicename").getAsString());
        assertEquals(AppController.instance.getAndroidId(), json.get("id").getAsString());
        // The address a joiner adds must be the one this phone's own files and peer entry carry.
        assertEquals(Peer.fromLocalDevice().getIp(), json.get("ip").getAsString());
        // Port 8080 is the one this test expects a host to advertise; the join test scans a code
        // with the same port.
        assertEquals(8080, json.get("port").getAsInt());
        assertEquals("HomeNet", json.get("wifi_name").getAsString());
        assertEquals(activity.getString(R.string.instruction_join_group_1, "HomeNet"),
                ((TextView) activity.findViewById(R.id.cnt_step_tv1)).getText().toString());
    }

    @Test
    public void withoutWifiCreateStopsAtTheRefusedHotspotWithNoThreadLeftWaiting() throws Exception {
        // No connectWifi here, so the shadow reports no connected network.
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_link);
        // After one second the status must still read creating, and no thread may hold a frame
        // from HotspotQrFragment; startsWith also matches its nested and anonymous classes, whose
        // names carry a $ suffix.
        TestSupport.runFor(1000);
        assertEquals(activity.getString(R.string.fragment_create_group_creating),
                ((TextView) activity.findViewById(R.id.create_status)).getText().toString());
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getClassName().startsWith(HotspotQrFragment.class.getName()));
            }
        }
    }

    @Test
    public void theIphoneChoiceAndTheDrawersEntryOpenOnTheQrCode() throws Exception {
        connectWifi("HomeNet", 1);
        // Both entry points are checked in turn: the iOS button on the choice screen and
        // ConnectiPhoneActivity opened directly.
        for (Activity activity : new Activity[]{clickChoice(R.id.btn_conn_ios),
                Robolectric.buildActivity(ConnectiPhoneActivity.class).setup().get()}) {
            TestSupport.waitFor("the QR code", 10000,
                    () -> activity.findViewById(R.id.linear_instruction).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void joinByQrAddsEachPhoneToTheOtherAndBothScreensClose() throws Exception {
        connectWifi("HomeNet", 1);
        // Started before either screen, since the joiner contacts the host at the scanned address
        // and port, both of which are this process.
        AppController.instance.startServer();
        DeviceCommActivity host = clickChoice(R.id.btn_easytransfer_link);
        DeviceCommActivity joiner = clickChoice(R.id.btn_easytransfer_join);
        scan(joiner, hostQr(8080));
        TestSupport.waitFor("the joiner's screen to close", 15000, joiner::isFinishing);
        // The host is told that a phone joined its group, and returns to the main screen.
        TestSupport.waitFor("the host's screen to close", 5000, host::isFinishing);

        // The host counted the joiner in its add.json handler, the joiner counted the host.
        assertEquals(2, TransferStats.getConnectionCount());
        // Each side counted one connection, giving two; the host entry and the peer list both
        // resolve to own because the two phones share the address.
        assertEquals(own, PeerManager.getInstance().getHost().getIp());
        assertTrue(PeerManager.getInstance().hasPeerWithAddress(own));
    }

    @Test
    public void unreadableQrAndSilentHostBothOfferRetry() throws Exception {
        connectWifi("HomeNet", 1);
        int silentPort;
        // Binding port 0 takes a free port; closing the socket at once leaves nothing listening
        // there, so a join to it gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            silentPort = socket.getLocalPort();
        }
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_join);
        // Text that is not a group's JSON must bring up the retry dialog naming the current SSID.
        scan(activity, "not a group code");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txt_join_group_failed, "HomeNet"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button dismisses the dialog and restarts the scanner, which the next scan
        // asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        scan(activity, hostQr(silentPort));  // nothing answers there
        // The same dialog instance must show again; 15 seconds allows for the join to give up on
        // the silent port.
        TestSupport.waitFor("the retry dialog again", 15000, dialog::isShowing);
        assertFalse(activity.isFinishing());
        assertNull(PeerManager.getInstance().getHost());
    }

    @Test
    public void withoutWifiJoinAsksForOneAndJoinsThePickedNearbyGroupAtItsGateway() throws Exception {
        // No connectWifi: the phone starts without Wi-Fi.
        AppController.instance.startServer();
        // Two nearby networks: the grid is expected to list only the one with the ADLDD- prefix,
        // under its name without the prefix.
        wifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("ADLDD-Host", "02:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "", -40, 2437)));
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_join);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dlg_connect_to_a_wifi),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The scanner must not start while the dialog asking for Wi-Fi is showing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        GridView groups = (GridView) activity.findViewById(R.id.found_ap_grid);
        TestSupport.waitFor("the nearby groups", 5000, () -> groups.getAdapter() != null);
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("Host", ((WifiNetwork) groups.getAdapter().getItem(0)).getSsid());

        // Tapping the group makes the screen enable its network, which the shadow records in
        // getLastEnabledNetwork.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        TestSupport.waitFor("the group's network enabled", 5000, () -> wifi.getLastEnabledNetwork() != null);
        // Reports the phone on that network under the same id; the gateway is own, so the joiner
        // finds the host at this phone's address.
        connectWifi("ADLDD-Host", wifi.getLastEnabledNetwork().first);
        TestSupport.waitFor("the joined screen to close", 20000, activity::isFinishing);

        Peer host = PeerManager.getInstance().getHost();
        // The host is named with this device's name, because the phone at the gateway is this one.
        assertEquals(own, host.getIp());
        assertEquals(AppController.deviceSettings.getDeviceName(), host.getName());
        assertEquals(2, TransferStats.getConnectionCount());
    }

    @Test
    public void aNearbyGroupIsJoinedPastASavedNetworkWithNoSsidAndBackingOutEndsTheJoin() throws Exception {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // Configured SSIDs are stored in double quotes.
        saved.SSID = "\"Cafe\"";
        saved.networkId = manager.addNetwork(saved);
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("ADLDD-Host", "02:00:00:00:00:01", "", -50, 2412)));
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_join);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        GridView groups = (GridView) activity.findViewById(R.id.found_ap_grid);
        TestSupport.waitFor("the nearby groups", 5000, () -> groups.getAdapter() != null);

        // The saved network ahead of the group's now has no SSID, as a Passpoint one has.
        saved.SSID = null;
        // Stores the null SSID, so the configured networks read after the tap include one without
        // an SSID.
        manager.updateNetwork(saved);
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        TestSupport.waitFor("the group's network enabled", 5000, () -> wifi.getLastEnabledNetwork() != null);

        // The phone is on the group's network with no address yet when the user backs out: nothing is left trying.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ADLDD-Host");
        shadowOf(info).setNetworkId(wifi.getLastEnabledNetwork().first);
        wifi.setConnectionInfo(info);
        wifi.setDhcpInfo(new DhcpInfo());
        activity.findViewById(R.id.btn_title_back).performClick();
        // Lets 2.5 seconds pass after backing out, then no thread may run code from
        // JoinGroupFragment or its inner classes.
        TestSupport.runFor(2500);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getClassName().startsWith(JoinGroupFragment.class.getName()));
            }
        }
    }

    /**
     * The qualifiers give an 80 by 160 dp screen at medium density, which the test expects to be
     * narrower than the code.
     */
    @Test
    @Config(qualifiers = "w80dp-h160dp-mdpi")
    public void aScreenNarrowerThanTheQrCodeStillShowsIt() throws Exception {
        connectWifi("HomeNet", 1);
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_link);
        TestSupport.waitFor("the QR code", 10000,
                () -> activity.findViewById(R.id.linear_instruction).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.create_success_anim).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void leavingTheNearbyGroupsStopsListeningForScans() throws Exception {
        // Without Wi-Fi the join screen first shows the connect dialog; accepting it opens the
        // nearby-groups list.
        DeviceCommActivity activity = clickChoice(R.id.btn_easytransfer_join);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent scans = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Exactly one scan-results receiver while the list shows and none after back, so a
        // receiver left behind or registered twice fails the test.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scans).size());
        activity.findViewById(R.id.btn_title_back).performClick();
        idle();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scans).size());
    }

    @Test
    public void aLongNameIsCutForTheHotspotBetweenCharacters() throws Exception {
        AppController.deviceSettings.setDeviceName("Tablet von Hans J\u00fcrgen K\u00f6hler"); // with the prefix, the o-umlaut's two bytes straddle the 32-byte limit
        HotspotConfig hotspot = new HotspotConfig(RuntimeEnvironment.getApplication());
        hotspot.createConfiguration();
        // The prefix ADLDD- is 6 bytes, "Tablet von Hans J" 17, the u-umlaut 2 and "rgen K" 6,
        // making 31; the o-umlaut would bring it to 33, past 32, so it is dropped whole.
        assertEquals("ADLDD-Tablet von Hans J\u00fcrgen K", hotspot.getConfiguration().SSID);
    }
}
