/*
 * Checks the installed-apps grid inside the main screen's RecommendedAppsFragment. Packages are
 * put into Robolectric's package manager through SendDataTest.install or shadowOf, the main screen
 * is opened with start, and grid cells are found by their label text. The tests cover sending an
 * app's APK and data file, following install and removal broadcasts, adaptive icons, reuse of the
 * icon loader's threads on reopening, and labels carrying style spans.
 */
package com.dranofen.mobi360.content;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.fragment.RecommendedAppsFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.StorageUtils;
import com.mobitool.mobi360.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 7, installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /**
     * Set by start, which a test may call twice; the second call replaces both with the new
     * screen.
     */
    private MainActivity activity;
    private StickyGridHeadersGridView grid;

    @Before
    public void setUp() {
        TestSupport.activate();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void start() throws Exception {
        activity = SendDataTest.startMain();
        grid = (StickyGridHeadersGridView) SendDataTest.fragment(activity, RecommendedAppsFragment.class)
                .getView().findViewById(R.id.app_grid);
    }

    /** The grid cell showing the label, or null. */
    private View cell(String label) {
        // Walks only the grid's current child views, so an app not laid out counts as absent; the
        // match is the name TextView, whose parent is the cell row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.app_name_item);
            if (name != null && label.equals(name.getText().toString())) {
                return name;
            }
        }
        return null;
    }

    @Test
    public void selectedAppSendsItsApkAndDataFiles() throws Exception {
        File apk = SendDataTest.install("org.example.notes", "Notes", 3 * 1024);
        // The data file sits in a files folder under the app's data path from StorageUtils, with 8
        // bytes of content.
        File data = new File(StorageUtils.getAppDataFilePath("org.example.notes"), "files/notes.db");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), new byte[8]);
        start();
        // Registers this device itself as a peer, so the send below has a recipient.
        PeerManager.getInstance().addPeer(Peer.fromLocalDevice(), false);

        TestSupport.waitFor("the app in the grid", 5000, () -> cell("Notes") != null);
        View cell = cell("Notes");
        View row = (View) cell.getParent();
        // The size shown is the APK's 3072 bytes, formatted by the same helper the grid is
        // expected to use.
        assertEquals(StorageUtils.formatFileSize(3 * 1024),
                ((TextView) row.findViewById(R.id.app_size_item)).getText().toString());
        // Clicks by the position the grid reports for the view, then waits for the selection mark
        // on a freshly looked-up cell.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        TestSupport.waitFor("the selection mark", 2000,
                () -> ((View) cell("Notes").getParent()).findViewById(R.id.app_click_item).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_send).performClick();

        // Keyed by absolute path: two entries, the APK tagged with the package name as prefix and
        // the data file in the app_data category.
        Map<String, TransferFile> sent = SendDataTest.sentFiles();
        assertEquals(2, sent.size());
        assertEquals("org.example.notes", sent.get(apk.getAbsolutePath()).prefix);
        assertEquals("app_data", sent.get(data.getAbsolutePath()).category);
    }

    @Test
    public void gridFollowsInstallsAndRemovals() throws Exception {
        SendDataTest.install("org.example.notes", "Notes", 10);
        start();
        TestSupport.waitFor("the app in the grid", 5000, () -> cell("Notes") != null);

        SendDataTest.install("org.example.maps", "Maps", 10);
        // The install is announced by an explicit package-added broadcast with a package: URI,
        // which the grid must react to.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        TestSupport.waitFor("the installed app", 5000, () -> cell("Maps") != null);

        // Removed from the shadow package manager first, so a reload after the broadcast no longer
        // finds it.
        shadowOf(AppController.instance.getPackageManager()).deletePackage("org.example.notes");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        TestSupport.waitFor("the removed app gone", 5000, () -> cell("Notes") == null);
        assertNotNull(cell("Maps"));
    }

    /** An app whose icon is an adaptive drawable, as on recent Android versions, shows that icon in the grid. */
    @Test
    public void anAdaptiveAppIconShowsInTheGrid() throws Exception {
        SendDataTest.install("org.example.clock", "Clock", 10);
        GradientDrawable layer = new GradientDrawable();
        // The foreground layer is 108 by 108, the full size of an adaptive icon in dp; the
        // background has no size set.
        layer.setSize(108, 108);
        shadowOf(AppController.instance.getPackageManager()).setApplicationIcon("org.example.clock",
                new AdaptiveIconDrawable(layer, new GradientDrawable()));
        start();

        // Passes only once the cell's image view holds a drawable.
        TestSupport.waitFor("the app's icon", 10000, () -> cell("Clock") != null && ((ImageView)
                ((View) cell("Clock").getParent()).findViewById(R.id.app_icon_item)).getDrawable() != null);
    }

    /** Opening the main screen again reuses the icon loader and its threads. */
    @Test
    public void aReopenedMainScreenReusesItsIconLoader() throws Exception {
        start();
        // Counts threads named Picasso-Dispatcher before and after a second start; equal counts
        // mean no new loader was made.
        long loaders = iconLoaderThreads();
        start();
        assertEquals(loaders, iconLoaderThreads());
    }

    private static long iconLoaderThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "Picasso-Dispatcher".equals(t.getName())).count();
    }

    @Test
    public void appWhoseLabelIsStyledTextIsListed() throws Exception {
        SpannableString label = new SpannableString("Notes");
        // A bold span covers the whole label, so the package manager returns styled text rather
        // than a plain string.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // A 10-byte file in the cache directory serves as both source paths of the package.
        File apk = new File(AppController.instance.getCacheDir(), "org.example.notes.apk");
        Files.write(apk.toPath(), new byte[10]);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(AppController.instance.getPackageManager()).installPackage(info);
        start();
        TestSupport.waitFor("the app in the grid", 5000, () -> cell("Notes") != null);
    }
}
