/*
 * Exercises MainActivity's main-screen jobs end to end under Robolectric: sending selected photos,
 * saving them to a picked folder, buttons, drawer entries, quitting, Wi-Fi restore, the wake lock
 * and a failing export. Groups are made by joinSelf, which adds this phone's own address on 8080
 * as the only peer, so sends reach the app's own server and come back as received data. The nested
 * Folders provider plays the system documents provider over a plain directory, and the save test
 * registers it under DOCUMENTS before delivering any picker result. Dialog texts are read through
 * message and shownMessage, and waits default to 15000 ms.
 */
package com.dranofen.mobi360.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.AboutActivity;
import com.dranofen.mobi360.activity.BackupRestoreActivity;
import com.dranofen.mobi360.activity.BtPhoneBookTransferActivity;
import com.dranofen.mobi360.activity.ConnectiPhoneActivity;
import com.dranofen.mobi360.activity.DeviceCommActivity;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.activity.PhoneReplicateActivity;
import com.dranofen.mobi360.activity.ProfileActivity;
import com.dranofen.mobi360.activity.RecordActivity;
import com.dranofen.mobi360.activity.SettingsActivity;
import com.dranofen.mobi360.activity.TrafficStatActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.fragment.ImageGalleryFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs (issue 10): send, save to a folder, buttons, drawer entries and quitting. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Authority of the system's external-storage documents provider. Folders is registered under
     * it, so tree URIs built with it reach Folders.
     */
    private static final String DOCUMENTS = "com.android.externalstorage.documents";

    private Application app;
    /**
     * Set by start, and read by the helpers that find views, fragments and started activities.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.activate();
        TestSupport.registerProvider();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void selectionIsSentToThePeerWhoseServerTakesItAndRaisesTheBadge() throws Exception {
        // The peer is added before the photos are seeded and the screen starts, so the screen
        // opens inside a group.
        joinSelf();
        List<File> photos = selectPhotos();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_layout_ll).getVisibility());
        // The send button carries the selection size in parentheses, here 2 for the two seeded
        // photos.
        assertEquals(app.getString(R.string.send) + " (2)", text(R.id.btn_send));
        // Cancel drops the selection and brings the friends list back.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_list_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.send_layout_ll).getVisibility());
        assertEquals(0, photosPage().getSelectedItems().size());

        // Reselects both photos through the header box, which also asserts that two are selected
        // again.
        selectAll();
        activity.findViewById(R.id.btn_send).performClick();
        // Only the first outgoing record is read. Its two files must be among the seeded photos,
        // and each must carry its album Camera as subDir.
        List<TransferFile> sent = sentFiles();
        assertEquals(2, sent.size());
        for (TransferFile file : sent) {
            assertTrue(photos.contains(new File(file.path)));
            assertEquals("Camera", file.subDir);
        }
        // The send counts one transfer; the app, as its own peer, counts the one it receives too.
        waitFor("the transfer count", () -> TransferStats.getTransferCount() >= 1);
        // The peer (the app itself, at its own address) takes the request: its badge counts the two files.
        waitFor("the badge", () -> "2".equals(text(R.id.badget_tv)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badget_tv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_list_ll).getVisibility());
    }

    @Test
    public void savedSelectionIsCopiedIntoThePickedFolderByAlbumOrToldFailed() throws Exception {
        // Folders serves files under a documents dir in the cache. Only Backups exists, so the
        // later pick of Gone names a folder that is not there.
        Folders.root = new File(app.getCacheDir(), "documents");
        new File(Folders.root, "Backups").mkdirs();
        // create(DOCUMENTS) registers the provider under that authority, which the tree URIs in
        // saveInto use.
        Robolectric.buildContentProvider(Folders.class).create(DOCUMENTS);
        List<File> photos = selectPhotos();
        // Outside a group the connect area is hidden while a selection is pending, and the button
        // reads save_to_sdcard with the count.
        assertEquals(View.GONE, activity.findViewById(R.id.relativeConnect).getVisibility());
        assertEquals(app.getString(R.string.save_to_sdcard) + " (2)", text(R.id.btn_send));

        saveInto("Backups");
        waitFor("the completed message", () -> app.getString(R.string.backup_to_sdcard_completed, "Backups").equals(message()));
        // Each photo must reappear at Backups/Camera/<name> with the same bytes, so the album
        // folder is created inside the picked one.
        for (File photo : photos) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()),
                    Files.readAllBytes(new File(Folders.root, "Backups/Camera/" + photo.getName()).toPath()));
        }
        // After a completed save the connect area shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeConnect).getVisibility());

        // A folder removed since it was picked takes nothing: the failure is told.
        selectAll();
        // Gone was never made, so creating the album folder under it fails: mkdir finds no parent
        // and Folders throws, which must end in the failed message.
        saveInto("Gone");
        waitFor("the failed message", () -> app.getString(R.string.backup_to_sdcard_failed, "Gone").equals(message()));
    }

    @Test
    public void buttonsOpenTheDrawerConnectScreenAndHistoryAndLeaveTheGroupAsHostOrGuest() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeConnect).getVisibility());
        activity.findViewById(R.id.btn_more).performClick();
        // The drawer slides in as frames are drawn.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Drawing the decor view into an off-screen bitmap of the drawer's size advances the
        // slide. The loop gives 20 ms of looper time per frame, for at most 100 frames, until the
        // drawer reports open.
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(frame);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertStarted(R.id.btn_connect_phone, DeviceCommActivity.class);
        // A badge of 3 is cleared by opening the history: its text goes back to 0 and it hides.
        activity.addBadgeCount(3);
        idle();
        assertStarted(R.id.history_tab, RecordActivity.class);
        assertEquals("0", text(R.id.badget_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.badget_tv).getVisibility());

        // as host of a group
        joinSelf();
        // Broadcasts the peer-list change so the screen refreshes and shows the friends list for
        // the new group.
        peerListChanged();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_list_ll).getVisibility());
        assertStarted(R.id.btn_invite, DeviceCommActivity.class);
        activity.findViewById(R.id.btn_leave_group).performClick();
        // Leaving as host first shows the cancel_group message. The group then comes down later,
        // which the wait for the connect area covers.
        assertEquals(app.getString(R.string.cancel_group), message());
        waitFor("the group down", () -> activity.findViewById(R.id.relativeConnect).getVisibility() == View.VISIBLE);
        assertFalse(PeerManager.getInstance().hasPeers());

        // as guest of a host
        PeerManager.getInstance().setHost(new Peer(IpAddressUtil.getLocalIpAddress(true), 8080, "host", "host-id"));
        // As a guest, leave clears the host at once, with no wait, and the connect area returns.
        peerListChanged();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_list_ll).getVisibility());
        activity.findViewById(R.id.btn_leave_group).performClick();
        assertTrue(PeerManager.getInstance().hasNoHost());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeConnect).getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndSendTheLogAndTheExports() throws Exception {
        // The telephony feature is switched on before start, so the screen sees a phone with
        // telephony.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        insertPhoneData();
        start();
        // entries and screens are parallel arrays: entry i must be visible and must open
        // screens[i].
        int[] entries = {R.id.action_edit_profile, R.id.action_con_ios, R.id.action_traffic, R.id.action_setting,
                R.id.action_about, R.id.action_exchange_phone, R.id.action_backup_restore, R.id.action_access_bluetooth};
        Class<?>[] screens = {ProfileActivity.class, ConnectiPhoneActivity.class, TrafficStatActivity.class,
                SettingsActivity.class, AboutActivity.class, PhoneReplicateActivity.class, BackupRestoreActivity.class,
                BtPhoneBookTransferActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(entries[i]).getVisibility());
            assertStarted(entries[i], screens[i]);
        }

        // Outside a group, a send asks to join one, which leads to the connect screen.
        activity.findViewById(R.id.action_send_log).performClick();
        waitFor("the join-group dialog", () -> app.getString(R.string.you_must_in_a_group_to_send_file).equals(message()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button opens DeviceCommActivity.
        assertEquals(DeviceCommActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In a group: the zipped log, the contacts, the call log and the SMS go to the peer.
        joinSelf();
        // All four sends are clicked back to back, and each one makes its own outgoing record.
        for (int entry : new int[]{R.id.action_send_log, R.id.action_send_contact, R.id.action_send_call_log,
                R.id.action_send_backup_sms}) {
            activity.findViewById(entry).performClick();
        }
        final Map<String, String> sent = new HashMap<>();
        // Records are keyed by the category of their first file. The wait ends once four distinct
        // categories are seen, mapped to their first file's path.
        waitFor("four sends", () -> {
            for (TransferRecord record : RecordDatabase.getInstance().listRecords()) {
                if (record.direction == 0) {
                    sent.put(record.items.get(0).category, record.items.get(0).path);
                }
            }
            return sent.size() == 4;
        });
        assertTrue(sent.keySet().containsAll(Arrays.asList("file", "contact", "call_log", "sms")));
        // The log goes out as a zip holding exactly one entry.
        try (ZipFile zip = new ZipFile(sent.get("file"))) {
            assertEquals(1, zip.size());
        }
        // The exported contacts file must contain the seeded phone number.
        assertTrue(new String(Files.readAllBytes(new File(sent.get("contact")).toPath())).contains("5550101"));
    }

    @Test
    public void backAsksToQuitThenTheHostTearsItsGroupDownAndLeaves() throws Exception {
        start();
        // Started: the server listens on 8080 and the ongoing notification shows.
        new Socket(IpAddressUtil.getLocalIpAddress(true), 8080).close();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        // The first notification is taken as the running one. It must carry the
        // app_name_is_running text and the ongoing flag, and tapping it must open MainActivity.
        Notification running = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name_is_running), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        joinSelf();
        activity.onBackPressed();
        assertEquals(app.getString(R.string.quit_app), message());
        // Answering no on the quit dialog keeps the activity alive.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering yes shows the exiting message while the group comes down. The activity only
        // finishes afterwards, within 10000 ms, and by then no peers may remain and every
        // notification must be cleared.
        assertEquals(app.getString(R.string.exiting), message());
        assertFalse(activity.isFinishing());
        waitFor("the exit", 10000, () -> activity.isFinishing());
        assertFalse(PeerManager.getInstance().hasPeers());
        assertEquals(0, notifications.size());
    }

    @Test
    public void guestLeavesItsHostOnQuitAndReconnectsToTheHomeWifiItStartedOn() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        // Two networks are configured, and only HomeNet's id is kept, for comparison with the
        // network re-enabled on exit.
        int home = wifi.addNetwork(network("\"HomeNet\""));
        wifi.addNetwork(network("\"ADLDD-Host\""));
        // The app starts while the phone is on its home network, which it remembers ...
        connectTo(wifi, "HomeNet");
        // app.onCreate runs again while HomeNet is the current connection, so whatever the app
        // records at creation is that network.
        app.onCreate();
        // ... then the phone joins the host's hotspot as a guest.
        connectTo(wifi, "ADLDD-Host");
        PeerManager.getInstance().setHost(new Peer(IpAddressUtil.getLocalIpAddress(true), 8080, "host", "host-id"));
        start();

        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the exit", 10000, () -> activity.isFinishing());
        assertTrue(PeerManager.getInstance().hasNoHost());
        waitFor("the home Wi-Fi", 10000, () -> shadowOf(wifi).getLastEnabledNetwork() != null);
        // The last enabled network's id, the pair's first field, must be HomeNet's.
        assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void wakeLockIsLetGoWhenTheScreenIsTurnedOrClosed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each activity instance takes a wake lock that is held from setup. recreate must release
        // the first lock, and destroy must release the second.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        main.recreate();
        assertFalse(first.isHeld());
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second.isHeld());
        main.pause().stop().destroy();
        assertFalse(second.isHeld());
    }

    @Test
    public void aCallLogThatCantBeWrittenEndsItsSendInTheFailureMessage() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ContentValues call = new ContentValues(); // a call with no number
        call.put(CallLog.Calls.DATE, 1000L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        // The call is inserted before start, so the export finds it when the send is clicked.
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        start();
        joinSelf();
        activity.findViewById(R.id.action_send_call_log).performClick();
        // The send must end in the export_call_log_failed toast.
        waitFor("the failure", () -> ShadowToast.showedToast(app.getString(R.string.export_call_log_failed)));
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // past the splash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Two photos of the Camera album, selected on the photos page with its select-all box. */
    private List<File> selectPhotos() throws Exception {
        // Two real files in DCIM/Camera on external storage, with distinct contents, are inserted
        // into MediaStore before start so the gallery loads them.
        List<File> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p" + i + ".jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), ("photo " + i).getBytes());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, photo.getPath());
            values.put(MediaStore.MediaColumns.SIZE, photo.length());
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            photos.add(photo);
        }
        start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The photos page is found by its title, image_gallery, rather than by a fixed index.
        // Passing false switches pages at once, without a smooth scroll.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (app.getString(R.string.image_gallery).contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        idle();
        final ViewGroup grid = (ViewGroup) photosPage().getView().findViewById(R.id.image_gallery_grid);
        // The grid can still be empty right after idle, so selection waits until it has children.
        waitFor("the photos", () -> grid.getChildCount() > 0);
        selectAll();
        return photos;
    }

    private void selectAll() {
        // The header box selects every photo on the page. The assert pins the count at 2, the
        // number selectPhotos seeds.
        photosPage().getView().findViewById(R.id.header_check).performClick();
        idle();
        assertEquals(2, photosPage().getSelectedItems().size());
    }

    private ImageGalleryFragment photosPage() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageGalleryFragment) {
                return (ImageGalleryFragment) fragment;
            }
        }
        throw new AssertionError("no photos page");
    }

    /** Save, the folder picker answered with the folder, then the confirmation. */
    private void saveInto(String folder) throws Exception {
        // With a pending selection and no group, the button starts the folder picker for a result.
        // The test answers it with a tree URI for the named folder under DOCUMENTS, granting read
        // and write, then checks that the confirmation names the folder and accepts it.
        activity.findViewById(R.id.btn_send).performClick();
        waitFor("the folder picker", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(app.getString(R.string.backup_to_sdcard_confirm, folder), message());
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The files of the first outgoing record. */
    private static List<TransferFile> sentFiles() throws Exception {
        // Stops at the first outgoing record in list order and takes all of its files; later
        // records are ignored.
        final List<TransferFile> files = new ArrayList<>();
        waitFor("an outgoing record", () -> {
            for (TransferRecord record : RecordDatabase.getInstance().listRecords()) {
                if (record.direction == 0) {
                    files.addAll(record.items);
                    return true;
                }
            }
            return false;
        });
        return files;
    }

    private void insertPhoneData() {
        // Seeds one contact with a name row and a mobile number under raw contact 1, one outgoing
        // call and one inbox SMS. They go in through the content resolver before start so each
        // export has data.
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, 1L);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Ann Lee");
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, 1L);
        phone.put(Phone.NUMBER, "5550101");
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Phone.CONTENT_URI, phone);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550199");
        call.put(CallLog.Calls.DATE, 1000L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, "5550123");
        sms.put(Telephony.Sms.BODY, "see you");
        sms.put(Telephony.Sms.DATE, 2000L);
        sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
    }

    /** The app joins a group whose one peer is itself, at its own address. */
    private static void joinSelf() {
        PeerManager.getInstance().addPeer(new Peer(IpAddressUtil.getLocalIpAddress(true), 8080, "self", "self-id"), false);
    }

    private void peerListChanged() {
        // Goes through LocalBroadcastManager, so only receivers registered with it get the intent;
        // the idle that follows delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED"));
        idle();
    }

    private static WifiConfiguration network(String ssid) {
        // Callers pass the SSID in double quotes, the form WifiConfiguration uses for a plain-text
        // network name.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        return config;
    }

    private static void connectTo(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Replaces the shadow's connection info, so getConnectionInfo reports this SSID from then
        // on.
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void assertStarted(int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity takes one intent off the shadow's queue, so each call checks
        // exactly the start caused by its own click.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click so the button's handler, and anything it posts, runs before the
        // next check.
        idle();
    }

    /** The message of the dialog shown last, or null. */
    private static String message() {
        // Idles first, so pending dialog shows and dismissals have taken effect before the latest
        // dialog is read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shownMessage(dialog.getWindow().getDecorView());
    }

    /** The message view that shows: an alert's, or a progress dialog's own. */
    private static String shownMessage(View view) {
        // Searches depth first and returns the first message view that is shown, so a hidden
        // message view is passed over in favour of a visible one.
        if (view.getId() == android.R.id.message && view.isShown()) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String message = shownMessage(((ViewGroup) view).getChildAt(i));
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Default limit of 15000 ms for this class's waits.
        waitFor(what, 15000, condition);
    }

    private static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(what, timeoutMs, condition);
    }

    /**
     * The system's documents provider as the folder picker hands it out: the document id is a path under root, the
     * tree is the picked folder.
     */
    public static class Folders extends ContentProvider {
        /**
         * Set by the save test before the provider is created; every document id resolves against
         * it.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The document id is a path relative to root, for example Backups or Backups/Camera.
            String id = DocumentsContract.getDocumentId(uri);
            File file = new File(root, id);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query lists the directory and yields one row per entry, with id
            // parent/name. Any other query yields one row for the document itself. A missing
            // directory lists null, which gives an empty cursor.
            boolean children = uri.getPath().endsWith("/children");
            String[] names = children ? file.list() : new String[]{""};
            for (String name : names == null ? new String[0] : names) {
                File doc = children ? new File(file, name) : file;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = Document.COLUMN_DOCUMENT_ID.equals(projection[i]) ? (children ? id + "/" + name : id)
                            : Document.COLUMN_DISPLAY_NAME.equals(projection[i]) ? doc.getName()
                            : Document.COLUMN_MIME_TYPE.equals(projection[i]) ? (doc.isDirectory() ? Document.MIME_TYPE_DIR : "*/*")
                            : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // Creating a document: the new id is the parent's id, a slash and the display name, so
            // parent Backups with name Camera gives Backups/Camera.
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(root, id);
            try {
                // mkdir and createNewFile return false when the name already exists or its parent
                // folder is missing, and either case throws here.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
                if (!made) {
                    throw new IllegalStateException("cannot create " + id);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document's URI is built on the parent's tree, so later opens and queries
            // stay under the picked folder.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file under root, with the mode string turned into ParcelFileDescriptor
            // flags; a failure to open surfaces as FileNotFoundException.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
