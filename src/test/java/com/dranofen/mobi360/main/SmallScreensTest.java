/*
 * Robolectric tests for the profile, settings, traffic statistics and about screens. Each test
 * first seeds static state (TransferStats counters, a registered StatFs, saved records), then
 * builds the activity, so the screen reads those values during setup. It then checks what the
 * views show or what their clicks change. setUp and tearDown wrap every test in
 * TestSupport.activate and TestSupport.reset. The rename and text helpers hold the dialog steps
 * and the view lookups that the tests share.
 */
package com.dranofen.mobi360.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.AboutActivity;
import com.dranofen.mobi360.activity.ProfileActivity;
import com.dranofen.mobi360.activity.SettingsActivity;
import com.dranofen.mobi360.activity.TrafficStatActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.view.CategoryBar;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, Settings, Traffic and About (issue 10, jobs 7-10). */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Before
    public void setUp() {
        TestSupport.activate();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void profileShowsTheStatsAndTheNewNicknameWhichSettingsShowsAnEmptyOneIsIgnored() throws Exception {
        // Three counted transfers make the times field read "3"; the single connection below makes
        // the people field read "1".
        for (int i = 0; i < 3; i++) {
            TransferStats.incrementTransferCount();
        }
        TransferStats.incrementConnectionCount();
        // 3 MiB sent plus 1.5 MiB received is 4.5 MiB. The expected text goes through
        // String.format so that its decimal separator follows the default locale, as the screen's
        // own formatting presumably does.
        TransferStats.addSentBytes(3 * 1024 * 1024);
        TransferStats.addReceivedBytes(1024 * 1024 + 512 * 1024);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("3", text(profile, R.id.transfered_times));
        assertEquals("1", text(profile, R.id.transfered_peoples));
        assertEquals(String.format("%.2f", 4.5), text(profile, R.id.transfered_size));

        rename(profile, "Lan's phone");
        assertEquals("Lan's phone", text(profile, R.id.user_name));
        // Renaming to the empty string must keep the previous nickname on screen.
        rename(profile, "");
        assertEquals("Lan's phone", text(profile, R.id.user_name));

        // Settings is built after the rename, so its nickname field shows that the new name was
        // stored, not just drawn on the profile.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Lan's phone", text(settings, R.id.my_nickname_tv));
        settings.findViewById(R.id.nameset_layer).performClick();
        // getNextStartedActivity returns the intent that the click fired, which must target the
        // profile screen.
        assertEquals(ProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The sound switch is what the receiving server reads; clear history empties the records.
        ((CheckBox) settings.findViewById(R.id.sound_switch)).performClick();
        // After one click the stored flag must be true, so the switch must start out unchecked.
        assertTrue(AppController.deviceSettings.getBoolean("sound_when_received", false));
        // A record is saved first, so the later size-0 check proves that clearing happened and
        // does not just pass on an empty store.
        RecordDatabase.getInstance().saveRecord(new TransferRecord());
        settings.findViewById(R.id.clear_history_layer).performClick();
        assertEquals(0, RecordDatabase.getInstance().listRecords().size());
        assertEquals(settings.getString(R.string.records_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trafficBarSplitsItsWidthBetweenReceivedAndSentBytes() throws Exception {
        // 3 MiB sent and 1 MiB received make 4 MiB in all, so received takes a quarter of the bar
        // and sent takes three quarters.
        TransferStats.addSentBytes(3 * 1024 * 1024);
        TransferStats.addReceivedBytes(1024 * 1024);
        final TrafficStatActivity traffic = Robolectric.buildActivity(TrafficStatActivity.class).setup().get();
        // The texts can arrive after setup returns, so the test polls for up to 20 seconds before
        // asserting.
        TestSupport.waitFor("the traffic texts", 20000,
                () -> text(traffic, R.id.category_traffic_send).equals(traffic.getString(R.string.traffic_view_send_text, "3.00 MB")));
        assertEquals(traffic.getString(R.string.traffic_view_reve_text, "1.00 MB"), text(traffic, R.id.category_traffic_receive));
        // Received (a quarter) is drawn first from the left, sent takes the rest.
        CategoryBar bar = (CategoryBar) traffic.findViewById(R.id.category_bar_traffic);
        int width = bar.getWidth();
        int height = bar.getHeight();
        // Drawing the bar is what sets the bounds of its drawables, which the test then reads
        // back.
        bar.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // Robolectric's drawing of a bitmap leaves out its bounds: the bar's own drawables hold them.
        Field field = CategoryBar.class.getDeclaredField("drawables");
        field.setAccessible(true);
        List<Rect> drawn = new ArrayList<>();
        for (Drawable drawable : (List<Drawable>) field.get(bar)) {
            drawn.add(drawable.getBounds());
        }
        // Integer division: at a width of 400, received spans 0 to 100 and sent spans 100 to 400,
        // both at full height.
        assertEquals(Arrays.asList(new Rect(0, 0, width / 4, height), new Rect(width / 4, 0, width, height)), drawn);
    }

    @Test
    public void storageBarIsAsFullAsThePhoneStorage() throws Exception {
        // Registers a total of 1000 blocks, 400 free and 300 available, so the phone total is 1000
        // × BLOCK_SIZE bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 300);
        final TrafficStatActivity traffic = Robolectric.buildActivity(TrafficStatActivity.class).setup().get();
        String phone = traffic.getString(R.string.traffic_phone_storage_name, StorageUtils.formatFileSize(1000L * ShadowStatFs.BLOCK_SIZE));
        TestSupport.waitFor("the phone storage", 20000, () -> text(traffic, R.id.storage1_total).equals(phone));
        // fullValue is private. Its boxed value must equal the total byte count exactly, so its
        // type must match a long.
        Field field = CategoryBar.class.getDeclaredField("fullValue");
        field.setAccessible(true);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, field.get(traffic.findViewById(R.id.category_bar_disc)));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Mobi360 1.0", text(about, R.id.about_app_name));
        assertEquals("Version 1.0 Trial(15 days)", text(about, R.id.about_version));
    }

    /** The nickname dialog of the profile, answered with the name. */
    private static void rename(FragmentActivity profile, String name) {
        // The click shows a DialogFragment. Idling the main looper commits that transaction, so
        // findFragmentByTag can find it.
        profile.findViewById(R.id.btn_change_nickname).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("CHANGE_NICKNAME_DIALOG");
        ((EditText) dialog.getView().findViewById(R.id.et_nickname)).setText(name);
        dialog.getView().findViewById(R.id.btn_nickname_ok).performClick();
        // The second idle lets the effects of the OK click run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView. A missing view or one of another type fails the test here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
