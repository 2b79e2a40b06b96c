/*
 * Drives the main screen's send-by-category list under Robolectric and checks what reaches the
 * transfer records, and holds static helpers that the other content tests reuse. The helpers seed
 * the fake system: install registers a package backed by a real APK file, media writes a 16-byte
 * file and inserts its MediaStore row, startMain builds MainActivity and runs the main looper past
 * the splash, and fragment finds a shown fragment by type. Each test seeds its data first, then
 * starts the screen and picks a row through pickCategory. It then reads the outcome from
 * RecordDatabase, where sentFiles polls for outgoing records. setUp runs TestSupport's activation
 * and provider registration before any activity is built, and tearDown resets the shared state
 * through TestSupport.
 */
package com.dranofen.mobi360.content;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.fragment.SendDataFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, send by category; also the helpers the other content tests share. */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

    /** The main screen as the app opens it, past the splash, behind the activation check. */
    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // main looper is then advanced by 2100 ms of fake time, so delayed messages posted within
        // that window run before the caller touches the screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return activity;
    }

    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Only the support fragment manager's own list is searched, so fragments nested as
        // children are not found. The first match in list order wins, and if nothing matches the
        // test fails with the class's simple name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** A user app as Android lists it, with an APK of the given size. */
    static File install(String pkg, String label, int apkSize) throws IOException {
        // The APK is created in the app's cache dir, named after the package, and holds apkSize
        // zero bytes, so anything reading sourceDir finds a real file of that length. For example,
        // install("org.example.notes", "Notes", 100) yields a 100-byte org.example.notes.apk.
        File apk = new File(AppController.instance.getCacheDir(), pkg + ".apk");
        Files.write(apk.toPath(), new byte[apkSize]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the same file, so code reading either one finds the APK.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // Registering with the shadow package manager makes the package appear among the installed
        // packages the app lists.
        shadowOf(AppController.instance.getPackageManager()).installPackage(info);
        return apk;
    }

    static File media(Uri uri, String path) throws IOException {
        // Paths are relative to the app's external files dir. The parent directories are made
        // first because paths such as DCIM/Camera/beach.jpg nest.
        File file = new File(AppController.instance.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[16]);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The SIZE column matches the 16 bytes just written.
        row.put(MediaStore.MediaColumns.SIZE, 16);
        // The row goes into whichever collection URI is passed, so the same helper seeds images,
        // audio or the generic files table.
        AppController.instance.getContentResolver().insert(uri, row);
        return file;
    }

    /** The files of the app's outgoing transfer record by path, once PeerManager has sent them. */
    static Map<String, TransferFile> sentFiles() throws Exception {
        // Every poll rescans all records and merges their files by path. The wait ends on the
        // first poll that finds any outgoing (direction 0) file, so files of records that land
        // after that poll are not collected.
        Map<String, TransferFile> sent = new HashMap<>();
        TestSupport.waitFor("the outgoing transfer", 10000, () -> {
            for (TransferRecord r : RecordDatabase.getInstance().listRecords()) {
                if (r.direction == 0) {
                    for (TransferFile f : r.items) {
                        sent.put(f.path, f);
                    }
                }
            }
            return !sent.isEmpty();
        });
        return sent;
    }

    /**
     * Set by each test before pickCategory, which looks the send fragment up in it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.activate();
        TestSupport.registerProvider();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void pickCategory(int row) throws Exception {
        // Rows off screen have no view holder until the RecyclerView lays them out. So the list is
        // scrolled to the row first, and then polled for up to 2000 ms until the holder at that
        // adapter position exists.
        RecyclerView list = (RecyclerView) fragment(activity, SendDataFragment.class).getView().findViewById(R.id.list_feature);
        list.scrollToPosition(row);
        TestSupport.waitFor("the category row", 2000, () -> list.findViewHolderForAdapterPosition(row) != null);
        // The click goes to the row's feature_item_root_view, not to the holder's item view
        // itself.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.feature_item_root_view).performClick();
    }

    @Test
    public void confirmedAllDataGoesToTheGroupThroughPeerManager() throws Exception {
        // All four kinds of content are seeded before the activity starts, so the lists it builds
        // can include them. The local device then becomes the only peer, so a group exists when
        // the send starts.
        File photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/beach.jpg");
        File song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3");
        File doc = media(MediaStore.Files.getContentUri("external"), "Documents/report.docx");
        File apk = install("org.example.notes", "Notes", 100);
        activity = startMain();
        PeerManager.getInstance().addPeer(Peer.fromLocalDevice(), false);

        pickCategory(5); // all data, the last row
        // Picking a category first shows a confirmation; its positive button starts the send.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, TransferFile> sent = sentFiles();
        // Each file is looked up by absolute path. The photo must carry category image and its
        // album folder Camera as subDir, the song category music, the document must simply be
        // present, and the APK must carry its package name as prefix.
        assertEquals("image", sent.get(photo.getAbsolutePath()).category);
        assertEquals("Camera", sent.get(photo.getAbsolutePath()).subDir);
        assertEquals("music", sent.get(song.getAbsolutePath()).category);
        assertTrue(sent.containsKey(doc.getAbsolutePath()));
        assertEquals("org.example.notes", sent.get(apk.getAbsolutePath()).prefix);
    }

    @Test
    public void withNoGroupTheUserIsToldAPeerIsNeeded() throws Exception {
        // No peer is added here, so the pick must end in the peer-required message and no record
        // may be written.
        activity = startMain();
        pickCategory(1); // photos
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connect_peer_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(RecordDatabase.getInstance().listRecords().isEmpty());
    }

    @Test
    public void leavingWhileASendFindsNothingKeepsTheAppUp() throws Exception {
        // The controller is kept, unlike in startMain, so the test can later pause, stop and
        // destroy this same activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity = main.get();
        PeerManager.getInstance().addPeer(Peer.fromLocalDevice(), false);
        pickCategory(1); // photos, and the phone has none
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only as far as the send's start, so that its result is still to come when the user leaves.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            // Runs queued main-looper tasks one at a time, at most 100 of them, and stops as soon
            // as the latest dialog is a ProgressDialog.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The activity is torn down while that progress dialog is still showing.
        main.pause().stop().destroy();
        // The same progress dialog must be dismissed within 10000 ms and stay the latest dialog,
        // so nothing new is shown on the destroyed activity. With no photos on the phone, no
        // record may appear either.
        TestSupport.waitFor("the send's end", 10000, () -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(RecordDatabase.getInstance().listRecords().isEmpty());
    }
}
