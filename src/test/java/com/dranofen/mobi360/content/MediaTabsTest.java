/*
 * Checks the content tabs of MainActivity end to end: photos, music, video, files and folders,
 * plus one check on VideoCollector alone. Each test writes real files under external storage and,
 * through media(), lists them in the matching MediaStore table. open() then builds a new activity
 * and turns the pager to one tab, after which the test drives the tab by clicks. After each click,
 * idle() runs the main looper, and waitFor polls for loads that finish later. Sending first needs
 * joinSelf() to add the app itself as a peer, and waitForSent() reads the outgoing record from
 * RecordDatabase. The activity field is set by open(), and tearDown resets the shared test state.
 */
package com.dranofen.mobi360.content;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.fragment.AudioFragment;
import com.dranofen.mobi360.fragment.FileFragment;
import com.dranofen.mobi360.fragment.ImageGalleryFragment;
import com.dranofen.mobi360.fragment.StorageFragment;
import com.dranofen.mobi360.fragment.VideoFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.services.DownloadService;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.dranofen.mobi360.util.StorageUtils;
import com.fendatro.data.collector.VideoCollector;
import com.mobitool.mobi360.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-6 of the content tabs, each on its page of MainActivity's pager, on rows and files the test puts in. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {

    private MainActivity activity;
    /**
     * This is the phone storage root, and the tests place files under it.
     */
    private File phone;

    @Before
    public void setUp() {
        TestSupport.activate();
        TestSupport.registerProvider();
        phone = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void photosGridSelectsImageAlbumAllJumpsAndFilters() throws Exception {
        // Thirty photos fill the Camera album, so the Trip album's header starts off screen.
        for (int i = 0; i < 30; i++) {
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(phone, "DCIM/Camera/p" + i + ".jpg"), 0);
        }
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(phone, "DCIM/Camera/anim.gif"), 0);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(phone, "DCIM/Camera/LOOP.GIF"), 0);
        File sdPhoto = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(sdcard(), "Trip/d.png"), 0);
        ImageGalleryFragment tab = open(ImageGalleryFragment.class, R.string.image_gallery);
        final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) tab.getView().findViewById(R.id.image_gallery_grid);
        // The grid loads asynchronously, so the test waits for the first image cells.
        waitFor("photo cells", () -> !cells(grid).isEmpty());

        // one image
        click(grid, cells(grid).get(0));
        PeerInfo picked = only(tab.getSelectedItems());
        assertTrue(picked.getName().contains("/DCIM/Camera/p"));
        assertEquals("image", picked.getCategory());
        assertEquals("Camera", picked.getAlbum());
        // The send button label ends with the selection count in parentheses.
        assertTrue(sendButtonText().endsWith("(1)"));

        // select all, then none: every image but the GIFs
        CheckBox all = (CheckBox) tab.getView().findViewById(R.id.header_check);
        all.performClick();
        idle();
        // That is thirty JPEGs plus the PNG on the card: 31, with both GIFs left out.
        assertEquals(31, tab.getSelectedItems().size());
        for (PeerInfo item : tab.getSelectedItems()) {
            assertFalse(item.getName(), item.getName().toLowerCase().endsWith(".gif"));
        }
        all.performClick();
        idle();
        assertEquals(0, tab.getSelectedItems().size());

        // the album list jumps to the Trip album, whose header box selects the album
        assertNull(header(grid, "Trip"));
        header(grid, "Camera").performClick();
        idle();
        ListView albums = (ListView) tab.getView().findViewById(R.id.image_bucket_list);
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        // The list shows two albums, Camera and Trip, with Trip at child 1.
        assertEquals(2, albums.getCount());
        idle();
        View tripRow = albums.getChildAt(1);
        assertEquals("Trip", text(tripRow, R.id.image_folder_name));
        click(albums, tripRow);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, albums.getVisibility());
        ((CheckBox) header(grid, "Trip").findViewById(R.id.header_check)).performClick();
        idle();
        assertEquals(sdPhoto.getPath(), only(tab.getSelectedItems()).getName());
        assertEquals("Trip", only(tab.getSelectedItems()).getAlbum());

        // the SD card filter lists the card's image only
        ((Spinner) tab.getView().findViewById(R.id.spinner_storage_type)).setSelection(2);
        waitFor("SD card images", () -> cells(grid).size() == 1);
        all.performClick();
        idle();
        assertEquals(sdPhoto.getPath(), only(tab.getSelectedItems()).getName());

        // sent to the group: the record holds the path, category and album
        joinSelf();
        activity.findViewById(R.id.btn_send).performClick();
        TransferFile sent = only(waitForSent());
        assertEquals(sdPhoto.getPath(), sent.path);
        assertEquals("image", sent.category);
        // The sent record's subDir carries the album name.
        assertEquals("Trip", sent.subDir);
    }

    @Test
    public void musicRowsSelectFilterPlayDeleteAndSend() throws Exception {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A duration of 61000 ms shows as "00:01:01", and every seeded song is 2048 bytes, shown
        // as "2.00 KB".
        File alpha = media(audio, new File(phone, "Music/alpha.mp3"), 61000);
        File beta = media(audio, new File(phone, "Music/beta.mp3"), 1000);
        media(audio, new File(sdcard(), "Music/gamma.mp3"), 1000);
        AudioFragment tab = open(AudioFragment.class, R.string.audio);
        final ViewGroup list = (ViewGroup) tab.getView().findViewById(R.id.audio_listview);
        waitFor("songs", () -> list.getChildCount() == 3);

        View row = row(list, R.id.audio_name, "alpha");
        // The row's audio_artist view holds the duration text.
        assertEquals("00:01:01", text(row, R.id.audio_artist));
        assertEquals("2.00 KB", text(row, R.id.audio_size));
        ((CheckBox) row.findViewById(R.id.audio_cb)).performClick();
        idle();
        assertEquals(alpha.getPath(), only(tab.getSelectedItems()).getName());
        assertEquals("music", only(tab.getSelectedItems()).getCategory());
        assertTrue(sendButtonText().endsWith("(1)"));
        CheckBox all = (CheckBox) tab.getView().findViewById(R.id.header_check);
        all.performClick();
        idle();
        assertEquals(3, tab.getSelectedItems().size());
        all.performClick();
        idle();
        assertEquals(0, tab.getSelectedItems().size());

        Spinner storage = (Spinner) tab.getView().findViewById(R.id.spinner_storage_type);
        // Spinner item 2 lists only the card's song, and item 1 lists only the two phone songs.
        storage.setSelection(2);
        waitFor("the SD card's song", () -> list.getChildCount() == 1 && row(list, R.id.audio_name, "gamma") != null);
        storage.setSelection(1);
        waitFor("the phone's songs", () -> list.getChildCount() == 2);

        row(list, R.id.audio_name, "alpha").performClick();
        choose(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(alpha), play.getData());
        assertEquals("audio/*", play.getType());

        row(list, R.id.audio_name, "beta").performClick();
        // Item 2 deletes the file from disk and then removes the row.
        choose(2);
        assertFalse(beta.exists());
        waitFor("the deleted row gone", () -> list.getChildCount() == 1);
        // A refresh from the loaded songs after the delete, as the resume's own once its wait ends, keeps it gone.
        tab.onResume();
        View content = tab.getView().findViewById(R.id.audio_content_layout);
        waitFor("the refresh", () -> content.getVisibility() == View.VISIBLE);
        assertEquals(1, ((RecyclerView) list).getAdapter().getItemCount());

        joinSelf();
        row(list, R.id.audio_name, "alpha").performClick();
        // The row menu sends just the clicked song, through the group joined above.
        choose(1);
        TransferFile sent = only(waitForSent());
        assertEquals(alpha.getPath(), sent.path);
        assertEquals("music", sent.category);
    }

    @Test
    public void videoRowsSelectDeleteAndSend() throws Exception {
        // A duration of 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as "01:02:05".
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(phone, "Movies/clip.mp4"), 3725000);
        File other = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(phone, "Movies/other.mp4"), 1000);
        VideoFragment tab = open(VideoFragment.class, R.string.video);
        final ViewGroup list = (ViewGroup) tab.getView().findViewById(R.id.video_listview);
        waitFor("videos", () -> list.getChildCount() == 2);

        View row = row(list, R.id.video_name, "clip");
        assertEquals("01:02:05", text(row, R.id.video_duration_item));
        assertEquals("2.00 KB", text(row, R.id.video_size));
        ((CheckBox) row.findViewById(R.id.video_cb)).performClick();
        idle();
        assertEquals(clip.getPath(), only(tab.getSelectedItems()).getName());
        assertEquals("video", only(tab.getSelectedItems()).getCategory());
        ((CheckBox) tab.getView().findViewById(R.id.header_check)).performClick();
        idle();
        // The header box selects both videos.
        assertEquals(2, tab.getSelectedItems().size());

        // a file gone from the card cannot be deleted: the row stays
        other.delete();
        row(list, R.id.video_name, "other").performClick();
        choose(2);
        assertEquals(activity.getString(R.string.cannot_delete_file), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getChildCount());

        joinSelf();
        // Although both boxes are checked, the menu sends only the clicked clip, so exactly one
        // file goes out.
        row.performClick();
        choose(1);
        TransferFile sent = only(waitForSent());
        assertEquals(clip.getPath(), sent.path);
        assertEquals("video", sent.category);
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void filesTabCountsCategoriesThenOpensSendsAndDeletesADocument() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        File report = media(files, new File(phone, "Docs/report.docx"), 0);
        media(files, new File(phone, "Books/novel.epub"), 0);
        media(files, new File(phone, "Apps/tool.apk"), 0);
        media(files, new File(phone, "Zips/pack.zip"), 0);
        media(files, new File(phone, "Big/disk.img"), -60L * 1024 * 1024);
        FileFragment tab = open(FileFragment.class, R.string.sdcard);
        final ListView categories = (ListView) tab.getView().findViewById(R.id.fileCataListView);
        waitFor("five categories", () -> categories.getChildCount() == 5);
        int[] titles = {R.string.documents, R.string.ebooks, R.string.apks, R.string.archives, R.string.big_files};
        for (int i = 0; i < 5; i++) {
            assertEquals(activity.getString(titles[i]) + " (1)", text(categories.getChildAt(i), R.id.cata_file_name));
        }

        // Category 0, the documents, opens its detail grid.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        final ViewGroup grid = (ViewGroup) tab.getView().findViewById(R.id.fileDetailListView);
        waitFor("the document", () -> cell(grid, R.id.file_cb) != null);
        View cell = cell(grid, R.id.file_cb);
        // The cell shows the file name without its extension.
        assertEquals("report", text(cell, R.id.cata_file_name));
        ((CheckBox) cell.findViewById(R.id.file_cb)).performClick();
        idle();
        assertEquals(report.getPath(), only(tab.getSelectedItems()).getName());
        assertEquals("file", only(tab.getSelectedItems()).getCategory());
        assertTrue(sendButtonText().endsWith("(1)"));
        // The selection is cleared, so the row menu below acts on a clean state.
        tab.clearSelectedItems();
        idle();

        click(grid, cell);
        choose(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(report), open.getData());
        // The open intent carries the MIME type of a .docx file.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", open.getType());

        // sent from the row menu, the document is filed by the receiver (the app itself) in its "file" folder
        joinSelf();
        click(grid, cell);
        choose(1);
        TransferFile sent = only(waitForSent());
        assertEquals("file", sent.category);
        // The app is its own receiver, so it starts DownloadService. The test builds that service
        // from the started intent and runs one start command by hand.
        waitFor("the download service's start", () -> shadowOf(AppController.instance).peekNextStartedService() != null);
        Robolectric.buildService(DownloadService.class, shadowOf(AppController.instance).getNextStartedService()).create().startCommand(0, 1);
        final File folder = new File(StorageUtils.getAppStorageDir(), "file");
        waitFor("the receiver's category folder", folder::isDirectory);

        click(grid, cell(grid, R.id.file_cb));
        // Deleting removes the file and its cell, and the back button then shows the category's
        // count as 0.
        choose(2);
        assertFalse(report.exists());
        assertNull(cell(grid, R.id.file_cb));
        tab.getView().findViewById(R.id.back_btn_layout).performClick();
        idle();
        assertEquals(activity.getString(R.string.documents) + " (0)", text(categories.getChildAt(0), R.id.cata_file_name));

        // an APK picked in its category goes out as an app
        categories.performItemClick(categories.getChildAt(2), 2, 0);
        waitFor("the APK", () -> cell(grid, R.id.file_cb) != null && "tool".equals(text(cell(grid, R.id.file_cb), R.id.cata_file_name)));
        cell(grid, R.id.file_cb).findViewById(R.id.file_cb).performClick();
        idle();
        assertEquals("app", only(tab.getSelectedItems()).getCategory());
    }

    @Test
    public void foldersBrowseUpAndDownSendAFolderAndDeleteAFile() throws Exception {
        File docs = new File(phone, "Docs");
        // A null uri writes the files without MediaStore rows, because this tab reads folders
        // straight from disk.
        File note = media(null, new File(docs, "note.txt"), 0);
        File deep = media(null, new File(docs, "sub/deep.pdf"), 0);
        StorageFragment tab = open(StorageFragment.class, R.string.file_directory);
        final ListView list = (ListView) tab.getView().findViewById(R.id.shared_file_brower);
        waitFor("the storage root", () -> row(list, R.id.cata_file_name, "Docs") != null);
        TestSupport.runFor(300); // the spinner's first report lists the root a second time
        // Each folder listing starts with a ".." row that leads up one level.
        assertEquals("..", text(list.getChildAt(0), R.id.cata_file_name));

        click(list, row(list, R.id.cata_file_name, "Docs"));
        waitFor("the Docs folder", () -> row(list, R.id.cata_file_name, "note.txt") != null);
        assertEquals("..", text(list.getChildAt(0), R.id.cata_file_name));
        // The subfolder is listed before the files, and its date column shows the folder string.
        assertEquals("sub", text(list.getChildAt(1), R.id.cata_file_name));
        assertEquals(activity.getString(R.string.folder), text(list.getChildAt(1), R.id.cata_file_date));
        click(list, list.getChildAt(0));
        waitFor("the root again", () -> row(list, R.id.cata_file_name, "Docs") != null);

        joinSelf();
        // The row's send frame sends the whole folder, files in subfolders included, each with the
        // category "file".
        row(list, R.id.cata_file_name, "Docs").findViewById(R.id.cata_send_frame).performClick();
        List<String> paths = new ArrayList<>();
        for (TransferFile file : waitForSent()) {
            paths.add(file.path + " " + file.category);
        }
        // The sort makes the order fixed: "note.txt" sorts before "sub/deep.pdf".
        Collections.sort(paths);
        assertEquals(Arrays.asList(note.getPath() + " file", deep.getPath() + " file"), paths);

        click(list, row(list, R.id.cata_file_name, "Docs"));
        waitFor("the Docs folder", () -> row(list, R.id.cata_file_name, "note.txt") != null);
        click(list, row(list, R.id.cata_file_name, "note.txt"));
        choose(2);
        assertFalse(note.exists());
        assertNull(row(list, R.id.cata_file_name, "note.txt"));
    }

    @Test
    public void videoCollectorsObserverOutlivesAQueryWithNoProviderAndHearsANewVideo() throws Exception {
        // A one-element array lets the anonymous observer set a flag the test can read.
        boolean[] changed = {false};
        VideoCollector collector = new VideoCollector(AppController.instance);
        // The observer is registered before any query, so it must outlive the failed query below.
        collector.registerDataObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ShadowContentResolver.reset(); // no media provider: the query answers null
        collector.query();
        // The query with no provider still reports itself finished and leaves the video list null.
        assertTrue(collector.isQueryFinished());
        assertNull(collector.getVideos());

        TestSupport.registerProvider();
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(phone, "Movies/clip.mp4"), 1000);
        collector.query();
        assertEquals(1, collector.getVideos().size());
        changed[0] = false;
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(phone, "Movies/other.mp4"), 1000);
        // The flag is checked right after the insert, so the change must reach onChange before
        // insert returns.
        assertTrue(changed[0]);
    }

    // ---- helpers

    /**
     * Writes a 2 KB file (a negative duration: a sparse file of that many bytes) and lists it in the MediaStore
     * table of the uri, as the media scanner would; a null uri lists it nowhere.
     */
    static File media(Uri uri, File file, long duration) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Files are 2 KB unless the duration is negative, in which case the length is the
            // duration negated.
            out.setLength(duration < 0 ? -duration : 2048);
        }
        if (uri == null) {
            return file;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The size comes from the file on disk, and the modified time is stored in seconds, not
        // milliseconds.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // A duration is stored only when positive, so sparse files and zero-duration files carry
        // none.
        if (duration > 0) {
            values.put("duration", duration);
        }
        AppController.instance.getContentResolver().insert(uri, values);
        return file;
    }

    /** A removable card's folder: anywhere outside the phone storage root. */
    static File sdcard() {
        return new File(AppController.instance.getCacheDir(), "sdcard1");
    }

    /** Starts the app's main screen and turns its pager to the page with the given title. */
    <T extends Fragment> T open(Class<T> type, int title) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // past the splash, which hides the pager for two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String wanted = activity.getString(title);
        // The loop does not break, so if several page titles matched, the last match would win.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (wanted.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        idle();
        // The fragment is looked up after the looper runs, so the pager has created the chosen
        // page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // An AssertionError is thrown when no page with that title exists.
        throw new AssertionError("no page " + wanted);
    }

    /** The grid's image cells on screen. */
    static List<View> cells(ViewGroup grid) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only image cells are kept: header filler rows hold no image_icon_item view.
            if (grid.getChildAt(i).findViewById(R.id.image_icon_item) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /** The header view of an album on screen, or null: the grid keeps it as the tag of the header's filler row. */
    static View header(ViewGroup grid, String album) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof View && album.equals(((TextView) ((View) tag).findViewById(R.id.header_content_tv)).getText().toString())) {
                return (View) tag;
            }
        }
        return null;
    }

    /** The row on screen whose text view shows the text, or null. */
    static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(((TextView) view).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first cell on screen that holds the view, or null. */
    static View cell(ViewGroup grid, int id) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(id) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(ViewGroup list, View row) {
        AdapterView<?> view = (AdapterView<?>) list;
        // The position comes from the adapter view itself, so the click reaches the item listener
        // as a real tap would.
        view.performItemClick(row, view.getPositionForView(row), 0);
        idle();
    }

    /** Picks an action in the row menu that shows: 0 open, 1 send, 2 delete. */
    static void choose(int which) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // The child index equals the item index only while every menu item is laid out.
        items.performItemClick(items.getChildAt(which), which, which);
        idle();
    }

    static <T> T only(List<T> items) {
        // Fails unless exactly one item is present, then returns it.
        assertEquals(1, items.size());
        return items.get(0);
    }

    String sendButtonText() {
        return ((TextView) activity.findViewById(R.id.btn_send)).getText().toString();
    }

    /** The app joins a group whose one peer is itself, at its own address. */
    static void joinSelf() {
        // Port 8080, with "self" and "self-id" passed as the peer's other two values.
        PeerManager.getInstance().addPeer(new Peer(IpAddressUtil.getLocalIpAddress(true), 8080, "self", "self-id"), false);
    }

    /** The files of the outgoing record that sendFilesToPeers saved. */
    static List<TransferFile> waitForSent() throws Exception {
        final List<TransferFile> sent = new ArrayList<>();
        TestSupport.waitFor("an outgoing record", 10000, () -> {
            for (TransferRecord record : RecordDatabase.getInstance().listRecords()) {
                // Direction 0 marks the outgoing record, and the files of the first one found are
                // returned.
                if (record.direction == 0) {
                    sent.addAll(record.items);
                    return true;
                }
            }
            return false;
        });
        return sent;
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // All waits in this class allow 15 seconds.
        TestSupport.waitFor(what, 15000, condition);
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
