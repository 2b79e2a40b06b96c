/*
 * Robolectric tests of app start-up. The first checks that the application Robolectric created is
 * AppController.instance and that MainActivity's pager and tab strip agree on page count and on
 * each page title. The second lets start-up run with no location service answering, waits for the
 * retry/cancel dialog, and checks that the activated flag was never set. Each test ends with
 * TestSupport.reset so dialogs, the server and singletons do not leak into the next test.
 */
package com.dranofen.mobi360;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dranofen.mobi360.activity.FullPagerAdapter;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.activity.MainPagerAdapter;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Dismisses dialogs, stops the server and clears the singletons this test left behind.
        TestSupport.reset();
    }

    @Test
    public void mainActivityComesUpThroughAppControllerWithThePagerTabs() throws Exception {
        // The static instance must be the very object Robolectric built, or the activity would
        // read state from another application.
        assertSame(RuntimeEnvironment.getApplication(), AppController.instance);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        // Either adapter is accepted, as the test does not fix which one the activity installs.
        assertTrue(adapter instanceof MainPagerAdapter || adapter instanceof FullPagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        // The tab strip holds its tabs in a LinearLayout as its first child, one TextView per
        // page.
        LinearLayout tabViews = (LinearLayout) tabs.getChildAt(0);
        assertEquals(adapter.getCount(), tabViews.getChildCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are compared as strings, in page order, so a reordered tab fails even when
            // the count matches.
            assertEquals(adapter.getPageTitle(i).toString(), ((TextView) tabViews.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void failedLocationLookupLeavesRetryCancelDialogAndAppLocked() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing answers the location service here: the lookup fails after the splash.
        TestSupport.waitFor("the location fail dialog", 20000, () -> {
            // Requiring a positive button keeps a buttonless dialog shown during start-up from
            // ending the wait.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retry),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlg_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Same key that TestSupport.activate sets; a failed lookup must leave it false, keeping
        // the app locked.
        assertFalse(AppController.instance.loadBoolean("com.mobitool.mobi360.isAppActivated", false));
    }
}
