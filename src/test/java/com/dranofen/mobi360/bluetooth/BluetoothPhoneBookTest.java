/*
 * Drives BtPhoneBookTransferActivity with Robolectric shadows acting as the Bluetooth adapter, the
 * devices and an RFCOMM socket. Each test goes from the start page to discovery, and the transfer
 * tests then tap a paired phone and control the connection: the socket's connect is blocked until
 * the test unblocks it, or is made to fail. The other phone's reply is written into the socket's
 * input feeder, and the test checks the status text, dialogs and the saved vcf file. The activity
 * and socket fields are shared by the helpers; openContactTransfer sets both, and feed writes to
 * that socket. Background work is awaited with TestSupport.waitFor, and main-looper work runs
 * through idle.
 */
package com.dranofen.mobi360.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.BtPhoneBookTransferActivity;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.dranofen.mobi360.fragment.BluetoothContactFragment;
import com.dranofen.mobi360.util.StorageUtils;
import com.mobitool.mobi360.R;
import com.zxon.mybluetoothdemo.util.BluetoothUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Telephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth phone book (issue 8): the shadows play the radio and the other phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPhoneBookTest {

    private Application app;
    private BtPhoneBookTransferActivity activity;
    /**
     * Made in openContactTransfer before the screen opens, and used by feed and the failure test.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() {
        TestSupport.activate();
        app = RuntimeEnvironment.getApplication();
        // The Bluetooth connect and scan permissions are granted so the screen's Bluetooth calls
        // are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void discoveryListsPairedThenFoundDevicesOnceAndBackLeaves() {
        BluetoothDevice paired = device("00:00:00:00:00:01", "Paired phone", BluetoothDevice.BOND_BONDED);
        // Bonded devices are listed as soon as discovery opens, before any broadcast.
        openDiscovery(paired);
        assertEquals(Arrays.asList("Paired phone: Paired"), rows());
        // The search button stays hidden while discovery runs and shows again after
        // ACTION_DISCOVERY_FINISHED.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_search_devices).getVisibility());

        BluetoothDevice found = device("00:00:00:00:00:02", "Found phone", BluetoothDevice.BOND_NONE);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The paired phone found again, and a fresh object with the found phone's address, add no
        // rows: the list still holds exactly two entries.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("00:00:00:00:00:02", "Found phone", BluetoothDevice.BOND_NONE)));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Arrays.asList("Paired phone: Paired", "Found phone: Not paired"), rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_search_devices).getVisibility());

        // Back returns to the start page, and back there leaves the screen.
        activity.findViewById(R.id.btn_title_back).performClick();
        // Runs the page change posted by the click before the next check.
        idle();
        // The continue button exists again only on the start page, so its presence shows the back
        // press returned there.
        assertNotNull(activity.findViewById(R.id.btn_bt_continue));
        activity.findViewById(R.id.btn_title_back).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullSavesPhoneBookOffersImportAndDoneFinishes() throws Exception {
        BluetoothDevice phone = device("00:00:00:00:00:03", "My Phone", BluetoothDevice.BOND_BONDED);
        // Ends with the connect blocked and the status reading "connecting".
        openContactTransfer(phone);
        // Lets the connect finish, after which the status changes to "getting contacts".
        shadowOf(socket).unblockConnect();
        TestSupport.waitFor("getting contacts", 5000,
                () -> status().equals(app.getString(R.string.bt_getting_contact_from_device, "My Phone")));
        StringBuilder book = new StringBuilder();
        // Three cards, each with a cell, home and work number, for example 07001, 02001 and 03001
        // for i = 1.
        for (int i = 1; i <= 3; i++) {
            book.append("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Family").append(i).append(";Given").append(i)
                    .append(";;;\r\nFN:Given").append(i).append(" Family").append(i)
                    .append("\r\nTEL;TYPE=CELL:0700").append(i).append("\r\nTEL;TYPE=HOME:0200").append(i)
                    .append("\r\nTEL;TYPE=WORK:0300").append(i).append("\r\nEND:VCARD\r\n");
        }
        // A card without a number is not a contact to take over.
        book.append("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;Nobody;;;\r\nFN:Nobody\r\nEND:VCARD\r\n");
        // Closing the feeder ends the stream, which ends the read of the phone book.
        feed(book.toString());

        TestSupport.waitFor("import prompt", 5000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The count is 3: the card with no number is not counted.
        assertEquals(app.getString(R.string.bt_got_contacts_from_import_them_now, 3, "My Phone"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.bt_get_contact_via_bluetooth_success, "My Phone"), status());

        // The file name comes from the device name with spaces turned into underscores, so "My
        // Phone" gives bluetooth_contact_My_Phone.vcf.
        File file = new File(StorageUtils.getSubStorageDir("contact"), "bluetooth_contact_My_Phone.vcf");
        List<String> saved = new ArrayList<>();
        for (VCard card : Ezvcard.parse(file).all()) {
            StringBuilder line = new StringBuilder(card.getFormattedName().getValue() + "|"
                    + card.getStructuredName().getGiven() + " " + card.getStructuredName().getFamily());
            for (Telephone tel : card.getTelephoneNumbers()) {
                line.append("|").append(tel.getTypes()).append(tel.getText());
            }
            saved.add(line.toString());
        }
        // The saved cards keep the formatted and structured names but only the cell and home
        // numbers; every work number is left out.
        assertEquals(Arrays.asList("Given1 Family1|Given1 Family1|[cell]07001|[home]02001",
                "Given2 Family2|Given2 Family2|[cell]07002|[home]02002",
                "Given3 Family3|Given3 Family3|[cell]07003|[home]02003"), saved);

        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog starts ImportContactActivity for result, with the saved file's
        // absolute path as its extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImportContactActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(),
                started.intent.getStringExtra("com.dranofen.mobi360.activity.extra_string_file_path"));

        // Back from the import, done appears and leaves the screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        View done = activity.findViewById(R.id.btn_bt_done);
        // The done button shows only once the import's result has come back.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachablePhoneShowsFailure() throws Exception {
        BluetoothDevice phone = device("00:00:00:00:00:04", "Far Phone", BluetoothDevice.BOND_BONDED);
        openContactTransfer(phone);
        // The attempt ends without reaching the phone.
        shadowOf(socket).setConnectException(new IOException("unreachable"));
        socket.close();
        TestSupport.waitFor("failure status", 5000,
                () -> status().equals(app.getString(R.string.bt_get_contact_via_bluetooth_fail, "Far Phone")));
        // The connecting image is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_connecting).getVisibility());
    }

    @Test
    public void emptyPhoneBookShowsNoContacts() throws Exception {
        BluetoothDevice phone = device("00:00:00:00:00:05", "Empty Phone", BluetoothDevice.BOND_BONDED);
        openContactTransfer(phone);
        shadowOf(socket).unblockConnect();
        TestSupport.waitFor("getting contacts", 5000,
                () -> status().equals(app.getString(R.string.bt_getting_contact_from_device, "Empty Phone")));
        // An empty reply gives the no-contacts status, and no import dialog is shown.
        feed("");
        TestSupport.waitFor("no contacts status", 5000,
                () -> status().equals(app.getString(R.string.bt_no_contact_from_bluetooth_devices, "Empty Phone")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pullWithNoResultShowsNoContacts() throws Exception {
        BluetoothDevice phone = device("00:00:00:00:00:06", "Null Phone", BluetoothDevice.BOND_BONDED);
        openContactTransfer(phone);
        shadowOf(socket).unblockConnect();
        TestSupport.waitFor("getting contacts", 5000,
                () -> status().equals(app.getString(R.string.bt_getting_contact_from_device, "Null Phone")));
        // The phone book client reports the pull done without a list.
        BluetoothContactFragment shown = (BluetoothContactFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The shown fragment gets a message with what 2 and no list, which it reports as no
        // contacts.
        shown.handleMessage(Message.obtain(null, 2));
        TestSupport.waitFor("no contacts status", 5000,
                () -> status().equals(app.getString(R.string.bt_no_contact_from_bluetooth_devices, "Null Phone")));
        // The pull thread is still reading; feeding and closing the stream ends it, and the wait
        // makes sure it is gone before the test ends.
        feed("");
        TestSupport.waitFor("the pull's end", 5000, () -> !pulling());
    }

    @Test
    public void leavingWhileThePhoneBookIsSavedKeepsTheAppUp() throws Exception {
        BluetoothDevice phone = device("00:00:00:00:00:07", "Left Phone", BluetoothDevice.BOND_BONDED);
        openContactTransfer(phone);
        shadowOf(socket).unblockConnect();
        TestSupport.waitFor("getting contacts", 5000,
                () -> status().equals(app.getString(R.string.bt_getting_contact_from_device, "Left Phone")));
        feed("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nTEL;TYPE=CELL:07001\r\nEND:VCARD\r\n");
        // The pull ends while the screen is still up; the user goes back before its result is handled.
        for (long end = System.currentTimeMillis() + 5000; pulling() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Back is pressed before the pull's result is handled on the main thread.
        activity.findViewById(R.id.btn_title_back).performClick();
        File file = new File(StorageUtils.getSubStorageDir("contact"), "bluetooth_contact_Left_Phone.vcf");
        TestSupport.waitFor("the saved phone book", 5000, file::exists);
        // Gives the delayed work time to run on the closed page; the list can still be found
        // afterwards, so the app is still up.
        TestSupport.runFor(300);
        assertNotNull(activity.findViewById(R.id.list_device_discovered));
    }

    private static boolean pulling() {
        // The thread's name is the only way this test finds the pull, so renaming that thread
        // would make this always false.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("BluetoothPbapSession")) {
                return true;
            }
        }
        return false;
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        // The address identifies the device; name and bond state are set on its shadow for the
        // rows and the status texts.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void openDiscovery(BluetoothDevice... paired) {
        // The bonded set must be on the shadow adapter before the screen is built, because
        // discovery lists these devices as soon as it opens.
        shadowOf(BluetoothUtils.getBluetoothAdapter(app)).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        activity = Robolectric.buildActivity(BtPhoneBookTransferActivity.class).setup().get();
        activity.findViewById(R.id.btn_bt_continue).performClick();
        idle();
    }

    /** From the start page to discovery, then a tap on the paired phone's row; the connection waits. */
    private void openContactTransfer(BluetoothDevice phone) throws IOException {
        socket = phone.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The connection attempt is held so the test can check the connecting status and then
        // choose success or failure.
        shadowOf(socket).blockConnect();
        openDiscovery(phone);
        RecyclerView list = activity.findViewById(R.id.list_device_discovered);
        // The paired phone is the only row at this point, so child 0 is that phone.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(app.getString(R.string.bt_connecting_to_device, phone.getName()), status());
    }

    /** What the other phone sends back; closing ends the read. */
    private void feed(String phoneBook) throws IOException {
        // Bytes written here show up on the socket's input stream, and close() marks the end of
        // that stream.
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(phoneBook.getBytes("UTF-8"));
        feeder.close();
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.list_device_discovered);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads as the device name, ": ", and its pair status, for example "Found
            // phone: Not paired".
            rows.add(((TextView) row.findViewById(R.id.text_bt_device_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text_bt_pair_status)).getText());
        }
        return rows;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.text_connecting_status)).getText().toString();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 100 ms, such as fragment changes
        // and broadcast handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
