/*
 * Checks the recommended-apps list on the main screen against a local feed stub. With the stub
 * running, the fetched apps appear in feed order with an installed mark where the package exists,
 * and tapping one opens its store page; without it, a failure status replaces the list. Each test
 * opens MainActivity through SendDataTest helpers and keeps the fragment's root view in page for
 * lookups.
 */
package com.dranofen.mobi360.content;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.fragment.RecommendedAppsFragment;
import com.fendatro.stub.FeedServer;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, the recommended-apps feed. */
@RunWith(RobolectricTestRunner.class)
public class AppsRecommendedTest {

    /**
     * Started only by the test that needs a feed; the failure test leaves it null, so tearDown has
     * nothing to stop.
     */
    private FeedServer feed;
    private View page;

    @Before
    public void setUp() {
        TestSupport.activate();
    }

    @After
    public void tearDown() throws Exception {
        if (feed != null) {
            feed.stop();
        }
        TestSupport.reset();
    }

    private MainActivity start() {
        MainActivity activity = SendDataTest.startMain();
        page = SendDataTest.fragment(activity, RecommendedAppsFragment.class).getView();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsEachAppWithItsInstalledMarkAndTapOpensItsPage() throws Exception {
        // The stub listens on port 80; the expected names and package ids come from its feed.
        feed = new FeedServer(80);
        feed.start();
        // Installing one package from the feed makes its row show the installed status.
        SendDataTest.install("com.example.weathernow", "Weather Now", 10);
        MainActivity activity = start();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list_recommended_apps);
        // Waits until three rows are laid out, so getChildAt below covers every feed entry.
        TestSupport.waitFor("the feed's apps", 15000, () -> list.getChildCount() == 3);

        // Joins the names into one string, with the status text in brackets only where its view is
        // visible, so order and marks are checked in one assertion.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            View status = row.findViewById(R.id.text_installation_status);
            rows.append(text(row, R.id.text_app_name)).append(status.getVisibility() == View.VISIBLE
                    ? " (" + text(row, R.id.text_installation_status) + ")" : "").append("; ");
        }
        assertEquals("Notes Lite; Weather Now (" + activity.getString(R.string.recommended_app_installation_status)
                + "); Photo Frame; ", rows.toString());

        // The third row opens a view intent at the store URL built from its package name.
        list.getChildAt(2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photoframe", opened.getDataString());
    }

    @Test
    public void failedFetchShowsTheFailureStatus() throws Exception {
        MainActivity activity = start(); // no feed server: the fetch fails
        TextView status = (TextView) page.findViewById(R.id.text_recommended_app_status);
        // The loading image going away is taken as the end of the fetch.
        TestSupport.waitFor("the fetch to end", 15000,
                () -> page.findViewById(R.id.img_recommended_app_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.app_recommended_status_failed), status.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.list_recommended_apps).getVisibility());
    }
}
