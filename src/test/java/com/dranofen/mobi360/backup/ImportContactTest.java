/*
 * Robolectric tests that open ImportContactActivity on a vCard file given by path in an intent
 * extra. Each test waits until the list gets an adapter, because the cards load in the background.
 * It then checks the summary text, each row's status and checkbox, and the intent passed on to the
 * system importer. TestSupport.activate and registerProvider prepare each test, and tearDown
 * undoes them.
 */
package com.dranofen.mobi360.backup;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportContactTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones too, so contacts and provider state from one test
        // never reach the next.
        TestSupport.reset();
    }

    /**
     * Builds one vCard 3.0 with CRLF line ends; a null tel leaves out the TEL line, so card("Cy",
     * null) is just BEGIN, VERSION, FN:Cy and END.
     */
    private static String card(String name, String tel) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\n" + (tel != null ? "TEL:" + tel + "\r\n" : "") + "END:VCARD\r\n";
    }

    @Test
    public void importMarksCardsOnThePhoneOrRepeatedInTheFileAndHandsTheTickedOnesToTheImporter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.activate();
        TestSupport.registerProvider();
        // The phone's number and the first card's number share the digits 0901234567 and differ
        // only in spaces and dashes, yet row 0 is expected as a duplicate of "Ann Lee", the
        // phone's name rather than the card's.
        BackupRestoreTest.insertContact(app, 1, "Ann Lee", "0901 234 567");
        File vcf = File.createTempFile("received", ".vcf");
        Files.write(vcf.toPath(), (card("Ann L.", "090-123-4567") + card("Bo", "0907000111")
                + card("Bo Two", "0907 000 111") + card("Cy", null)).getBytes(StandardCharsets.UTF_8));

        ImportContactActivity activity = Robolectric.buildActivity(ImportContactActivity.class, new Intent(app, ImportContactActivity.class)
                .putExtra("com.dranofen.mobi360.activity.extra_string_file_path", vcf.getAbsolutePath())).setup().get();
        ListView list = activity.findViewById(R.id.import_contact_list);
        TestSupport.waitFor("the cards", 10000, () -> list.getAdapter() != null);
        Button importButton = activity.findViewById(R.id.btn_import_contact);
        // The arguments 4 and 2 match the four cards read and the two rows flagged: Ann L. against
        // the phone, and Bo Two against Bo.
        assertEquals(app.getString(R.string.activity_import_contact_summary, 4, 2),
                ((TextView) activity.findViewById(R.id.text_import_contact_summary)).getText().toString());
        assertEquals(app.getString(R.string.activity_import_contact_import_count, 2), importButton.getText().toString());

        // Lays out the ListView's rows so getChildAt returns views; without it the children are
        // not there to read.
        shadowOf(list).populateItems();
        String[] status = new String[4];
        boolean[] ticked = new boolean[4];
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            status[i] = ((TextView) row.findViewById(R.id.status_tv)).getText().toString();
            ticked[i] = ((CheckBox) row.findViewById(R.id.import_cb)).isChecked();
        }
        assertEquals(app.getString(R.string.import_contact_status_duplicated, "Ann Lee"), status[0]);
        assertEquals("", status[1]);
        // Bo Two repeats Bo's digits 0907000111, so the later card is flagged with the earlier
        // card's name and only the first copy stays ticked.
        assertEquals(app.getString(R.string.import_contact_status_duplicated, "Bo"), status[2]);
        assertEquals("", status[3]);
        // Only the unflagged rows, Bo and Cy, start ticked, which matches the count of 2 on the
        // button.
        assertTrue(!ticked[0] && ticked[1] && !ticked[2] && ticked[3]);

        CheckBox duplicates = activity.findViewById(R.id.checkbox_import_duplicates);
        // Ticking "import duplicates" ticks all four rows and also checks "import all"; the second
        // click restores the earlier ticks before the import.
        duplicates.performClick();
        assertEquals(app.getString(R.string.activity_import_contact_import_count, 4), importButton.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_import_all)).isChecked());
        duplicates.performClick();

        importButton.performClick();
        // The ticked cards are written to a new file and handed on as ACTION_VIEW with type
        // text/x-vcard; the path comes from the intent's data URI.
        Intent toImporter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toImporter.getAction());
        assertEquals("text/x-vcard", toImporter.getType());
        String filtered = new String(Files.readAllBytes(new File(toImporter.getData().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(filtered, filtered.contains("FN:Bo\r\n") && filtered.contains("FN:Cy\r\n"));
        // Checking for "Ann" covers the flagged card and also the phone contact's name, so neither
        // may appear in the filtered file.
        assertFalse(filtered, filtered.contains("Ann") || filtered.contains("Bo Two"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheEmptyState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.activate();
        TestSupport.registerProvider();
        // The path points to a file that was never made in the cache dir, so opening it fails.
        ImportContactActivity activity = Robolectric.buildActivity(ImportContactActivity.class, new Intent(app, ImportContactActivity.class)
                .putExtra("com.dranofen.mobi360.activity.extra_string_file_path", new File(app.getCacheDir(), "gone.vcf").getAbsolutePath())).setup().get();
        ListView list = activity.findViewById(R.id.import_contact_list);
        // The adapter is still set when opening fails, so the same wait ends here before the
        // empty-state text is checked.
        TestSupport.waitFor("the list", 10000, () -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_import_contact_empty).getVisibility());
    }

    /** A card whose number is given as a "tel:" URI is listed with its number, and so are the cards after it. */
    @Test
    public void aCardWithItsNumberAsATelUriIsListedWithTheCardsAfterIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.activate();
        TestSupport.registerProvider();
        File vcf = File.createTempFile("received", ".vcf");
        // A vCard 4.0 whose TEL value is a URI; the expected row shows the number without the
        // "tel:" scheme.
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Di\r\nTEL;VALUE=uri:tel:+1-555-0102\r\nEND:VCARD\r\n"
                + card("Ed", "0907000222")).getBytes(StandardCharsets.UTF_8));

        ImportContactActivity activity = Robolectric.buildActivity(ImportContactActivity.class, new Intent(app, ImportContactActivity.class)
                .putExtra("com.dranofen.mobi360.activity.extra_string_file_path", vcf.getAbsolutePath())).setup().get();
        ListView list = activity.findViewById(R.id.import_contact_list);
        TestSupport.waitFor("the cards", 10000, () -> list.getAdapter() != null);
        // Two rows prove that reading goes on past the URI card to Ed's card.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("+1-555-0102", ((TextView) list.getChildAt(0).findViewById(R.id.phone_number_tv)).getText().toString());
    }
}
