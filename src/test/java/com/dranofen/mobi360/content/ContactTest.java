/*
 * Checks the contacts page of MainActivity against a phone provider seeded with three contacts,
 * where Bob's number is Ann's written in another form. setUp inserts the rows before the activity
 * starts and waits until all three are on screen. rows() reads each on-screen row as "name number
 * status". One test sends the checked contacts to a peer and parses the vCard file it produces.
 * The other syncs the contacts and confirms that only Bob's row leaves the provider.
 */
package com.dranofen.mobi360.content;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.fragment.ContactFragment;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9, contacts (the telephony pager). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row
public class ContactTest {

    /**
     * Both fields are set again by setUp for each test, and rows() reads list.
     */
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.activate();
        TestSupport.registerProvider();
        // The telephony feature is reported before the activity starts, so the page under test
        // sees a device with a phone.
        shadowOf(AppController.instance.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        contact("Ann", "0912 345 678");
        contact("Bob", "+84 912-345-678"); // Ann's number, written otherwise
        contact("Cat", "0987 654 321");
        // The contacts are inserted before this call, so the page's first load already sees all
        // three.
        activity = SendDataTest.startMain();
        list = (RecyclerView) SendDataTest.fragment(activity, ContactFragment.class).getView().findViewById(R.id.all_contact_rcv);
        // The list fills asynchronously, so the wait ends only when three row views are laid out.
        TestSupport.waitFor("the contacts", 10000, () -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Writes one row straight into the Phone table, with the number exactly as typed, spaces and
     * dashes included.
     */
    private static void contact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        AppController.instance.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each status view ends its row, so an empty status leaves a trailing space.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.name_tv) + " " + text(row, R.id.phone_number_tv) + " " + text(row, R.id.status_tv));
        }
        return rows;
    }

    @Test
    public void selectedContactsGoToTheGroupAsOneVCard() throws Exception {
        // The rows show numbers with spaces and dashes removed, for example "+84 912-345-678"
        // becomes "+84912345678", and only Bob carries the duplicated status, formatted with Ann's
        // name.
        assertEquals("[Ann 0912345678 , Bob +84912345678 "
                + activity.getString(R.string.import_contact_status_duplicated, "Ann") + ", Cat 0987654321 ]", rows().toString());
        // The local device is added as a peer before the send click, so the group has a receiver.
        PeerManager.getInstance().addPeer(Peer.fromLocalDevice(), false);
        // Children 0 and 2 are Ann and Cat, so Bob stays unchecked.
        list.getChildAt(0).findViewById(R.id.import_cb).performClick();
        list.getChildAt(2).findViewById(R.id.import_cb).performClick();
        activity.findViewById(R.id.btn_send).performClick();

        Map<String, TransferFile> sent = SendDataTest.sentFiles();
        // There is exactly one entry, so both checked contacts travel in a single file.
        assertEquals(1, sent.size());
        TransferFile vcf = sent.values().iterator().next();
        assertEquals("contact", vcf.category);
        List<String> names = new ArrayList<>();
        // The vCard file is parsed with ez-vcard, and the formatted names are collected in the
        // order the file holds them.
        for (VCard card : Ezvcard.parse(new File(vcf.path)).all()) {
            names.add(card.getFormattedName().getValue());
        }
        assertEquals("[Ann, Cat]", names.toString());
    }

    @Test
    public void syncAfterConfirmDeletesWhatTheDuplicatedBoxUnselected() throws Exception {
        // After these two clicks the sync removes Bob only, as the asserts below show.
        activity.findViewById(R.id.checkbox_all).performClick();
        activity.findViewById(R.id.checkbox_duplicated).performClick();
        activity.findViewById(R.id.button_sync_contacts).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The provider still holds all three rows while the dialog is open, so nothing is deleted
        // before confirmation.
        assertEquals(3, phoneRows());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes asynchronously, so the test waits for the list to shrink before
        // reading the rows.
        TestSupport.waitFor("the list without Bob", 10000, () -> list.getChildCount() == 2);
        assertEquals("[Ann 0912345678 , Cat 0987654321 ]", rows().toString());
        assertEquals(2, phoneRows());
    }

    /**
     * Counts every row in the Phone table, and try-with-resources closes the cursor.
     */
    private static int phoneRows() {
        try (Cursor c = AppController.instance.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
