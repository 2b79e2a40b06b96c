/*
 * Robolectric tests that drive BackupRestoreActivity through its backup and restore screens
 * against the stub content provider. Each test activates the app and registers the provider before
 * building the activity, then clicks buttons, answers the file pickers with file URIs through
 * ShadowActivity, and waits on toasts or dialog messages while the main looper and the background
 * threads run. Backups are checked by reading the written files, restores by querying the
 * provider. An SMS restore goes through the default-SMS role: the app asks, starts the system
 * switch, and after the restore starts a second switch back to the package that held the role.
 */
package com.dranofen.mobi360.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;
import android.widget.TextView;

import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.BackupRestoreActivity;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.dranofen.mobi360.util.FileUtils;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Set anew for every test in setUp.
     */
    private Context app;
    private BackupRestoreActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before the activity is built, or it would stop behind the location and
        // activation check.
        TestSupport.activate();
        // Registered before the activity exists, so its first queries already reach the stubs.
        TestSupport.registerProvider();
        activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server and clears singletons so the next test gets a fresh app.
        TestSupport.reset();
    }

    /**
     * Two rows under the same raw contact id, a structured-name row and a mobile phone row; the
     * shared rawId is what ties them into one contact.
     */
    static void insertContact(Context app, long rawId, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** Ann Lee's contact, a call to 5550199 and a message from 5550123 on the phone. */
    static void insertPhoneData(Context app) {
        insertContact(app, 1, "Ann Lee", "5550101");
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550199");
        call.put(CallLog.Calls.DATE, 1000L);
        call.put(CallLog.Calls.DURATION, 42L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, "5550123");
        sms.put(Telephony.Sms.BODY, "see you at noon");
        sms.put(Telephony.Sms.DATE, 2000L);
        sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
    }

    /**
     * Joins every value of the column in _id order, each followed by '|', e.g. rows "see you" and
     * "at noon" give "see you|at noon|", and an empty table gives "".
     */
    static String column(Context app, Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, "_id")) {
            StringBuilder all = new StringBuilder();
            while (c.moveToNext()) {
                all.append(c.getString(0)).append('|');
            }
            return all.toString();
        }
    }

    /** Clicks a view of the shown fragment and answers the picker it opens with file. */
    private void pick(int button, File file) {
        // The click has to start an activity for result; taking it from the shadow consumes it, so
        // each pick needs its own click.
        activity.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The result is a file: URI, which the app then treats as the document the user chose.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File write(String name, String text) throws Exception {
        // A fresh temporary directory per file, so equal names in one test never collide.
        File file = new File(Files.createTempDirectory("restore").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The latest dialog once it shows text, which it closes with its OK button. */
    static void answerDialog(Context app, int text, Object... args) throws Exception {
        // Built with the same format arguments as the app, since the message is compared exactly.
        String expected = app.getString(text, args);
        TestSupport.waitFor(expected, 10000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // android.R.id.message is the alert's message view; it can be absent until the dialog
            // has been set up.
            TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            return d != null && d.isShowing() && message != null && expected.equals(message.getText().toString());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the next step starts after the dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toast(int text) throws Exception {
        String expected = app.getString(text);
        // showedToast matches any toast shown so far in the test, not only the latest.
        TestSupport.waitFor(expected, 10000, () -> ShadowToast.showedToast(expected));
    }

    @Test
    public void backupWritesTheContactsCallsAndMessagesToTheCreatedDocuments() throws Exception {
        insertPhoneData(app);

        activity.findViewById(R.id.btn_backup).performClick();
        // Lets the switch to the backup screen take effect so its buttons can be found.
        shadowOf(Looper.getMainLooper()).idle();
        File dir = Files.createTempDirectory("backup").toFile();
        // None of these files exists yet; the backup creates them.
        File vcf = new File(dir, "c.vcf"), calls = new File(dir, "c.call_log"), msgs = new File(dir, "c.sms");

        pick(R.id.btn_backup_contact, vcf);
        toast(R.string.backup_contact_success);
        String card = new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8);
        // The failure message is the whole file, which makes a mismatch readable.
        assertTrue(card, card.contains("FN:Ann Lee") && card.contains("5550101"));

        pick(R.id.btn_backup_call_log, calls);
        toast(R.string.backup_call_log_success);
        String xml = new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8);
        // The call log backup is XML with one element per field.
        assertTrue(xml, xml.contains("<number>5550199</number>") && xml.contains("<duration>42</duration>"));

        pick(R.id.btn_backup_sms, msgs);
        toast(R.string.backup_sms_success);
        String lines = new String(Files.readAllBytes(msgs.toPath()), StandardCharsets.UTF_8);
        // The SMS backup holds one JSON object per message with body and address fields.
        assertTrue(lines, lines.contains("\"body\":\"see you at noon\"") && lines.contains("\"address\":\"5550123\""));

        // The backup folder: the tree the user picks is kept and shown.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
        activity.findViewById(R.id.btn_change_backup_dir).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Read and write grants are attached as the system folder picker would return them.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // getPath decodes the escaped colon, so the shown text reads "/tree/primary:Backups".
        assertEquals(tree.getPath(), ((TextView) activity.findViewById(R.id.text_current_backup_dir)).getText().toString());
        // Scheme and authority come back with the path, so the folder can be opened again.
        assertEquals(tree, FileUtils.getBackupUri());
    }

    @Test
    public void restorePutsCallsAndMessagesBackThroughTheDefaultSmsSwitchAndOpensTheImportForContacts() throws Exception {
        // Another package holds the SMS role, so the SMS restore has to ask for it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File vcf = write("c.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL:5550101\r\nEND:VCARD\r\n");
        // Contacts are not restored in place: the restore button opens ImportContactActivity with
        // the picked file's URI as a string extra.
        pick(R.id.btn_contact_browse, vcf);
        activity.findViewById(R.id.btn_restore_contact).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportContactActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(vcf).toString(), started.getStringExtra("com.dranofen.mobi360.activity.extra_string_uri"));

        // One outgoing call; type 2 is CallLog.Calls.OUTGOING_TYPE.
        pick(R.id.btn_call_log_browse, write("c.call_log", "<?xml version='1.0' encoding='UTF-8' ?><calls count=\"1\"><call>"
                + "<number>5550199</number><contact_name>Bo</contact_name><duration>42</duration><time>1000</time>"
                + "<type>2</type></call></calls>"));
        activity.findViewById(R.id.btn_restore_call_log).performClick();
        // A successful restore shows the same string as a successful backup.
        toast(R.string.backup_call_log_success);
        // Exactly one row, so the restore inserted the single call once.
        assertEquals("5550199|", column(app, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));

        // Two messages, one per line; type 1 is inbox and 2 is sent.
        pick(R.id.btn_sms_browse, write("c.sms", "{\"address\":\"5550123\",\"body\":\"see you\",\"date\":2000,\"type\":1}\n"
                + "{\"address\":\"5550124\",\"body\":\"at noon\",\"date\":3000,\"type\":2}\n"));
        activity.findViewById(R.id.btn_restore_sms).performClick();
        // Not the default SMS app: the app asks, then asks the system to switch.
        answerDialog(app, R.string.restore_sms_change_default_sms_app, app.getString(R.string.app_name));
        ShadowActivity shadow = shadowOf(activity);
        Intent change = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The role is granted before the result arrives, so the app finds itself default once it
        // resumes.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadow.receiveResult(change, Activity.RESULT_OK, null);

        answerDialog(app, R.string.restore_sms_success_reset_sms_app);
        // Both bodies, in insertion order, so each line became one row.
        assertEquals("see you|at noon|", column(app, Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
        // The role goes back to the app the user had.
        Intent back = shadow.getNextStartedActivityForResult().intent;
        // The second switch names the package that held the role before the restore.
        assertEquals("com.android.messaging", back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void unreadableBackupFilesAndARefusedSmsSwitchEndInTheirMessages() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Text that is not XML fails the call log restore with its own toast and inserts no row.
        pick(R.id.btn_call_log_browse, write("c.call_log", "not a call log"));
        activity.findViewById(R.id.btn_restore_call_log).performClick();
        toast(R.string.backup_call_log_failed);
        assertEquals("", column(app, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));

        // The directory exists but the file is never written, so the later read fails.
        pick(R.id.btn_sms_browse, new File(Files.createTempDirectory("gone").toFile(), "missing.sms"));
        ShadowActivity shadow = shadowOf(activity);
        // The user lets the app ask, and the system's switch is refused.
        activity.findViewById(R.id.btn_restore_sms).performClick();
        answerDialog(app, R.string.restore_sms_change_default_sms_app, app.getString(R.string.app_name));
        // A refused switch shows its toast and starts no restore.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        toast(R.string.change_default_sms_app_failed);
        // Nothing more was started, so no switch back is requested after a refusal.
        assertEquals(null, shadow.getNextStartedActivityForResult());

        // Switched this time, the file cannot be read: the failure shows and the role goes back.
        activity.findViewById(R.id.btn_restore_sms).performClick();
        answerDialog(app, R.string.restore_sms_change_default_sms_app, app.getString(R.string.app_name));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // With the role granted, reading the missing file fails; the app shows its failure dialog
        // and then returns the role.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        answerDialog(app, R.string.restore_sms_failed_reset_sms_app);
        assertEquals("com.android.messaging",
                shadow.getNextStartedActivityForResult().intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** A contacts backup saved over a larger existing document leaves only the new cards in it. */
    @Test
    public void backupOverALargerDocumentLeavesOnlyTheNewCards() throws Exception {
        insertContact(app, 1, "Ann Lee", "5550101");
        // 4000 'x' characters, far longer than one card; any of the old text left past the new
        // card fails the endsWith check.
        File vcf = write("old.vcf", new String(new char[4000]).replace('\0', 'x'));

        activity.findViewById(R.id.btn_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_backup_contact, vcf);
        toast(R.string.backup_contact_success);
        String card = new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8);
        // trim removes the line break after the last END:VCARD.
        assertTrue(card, card.contains("FN:Ann Lee") && card.trim().endsWith("END:VCARD"));
    }

    @Test
    public void callLogBackupWithACallOfNoNumberEndsInItsFailure() throws Exception {
        // No number column is put, and exporting this call must end in export_call_log_failed.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DATE, 1000L);
        call.put(CallLog.Calls.DURATION, 0L);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

        activity.findViewById(R.id.btn_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_backup_call_log, new File(Files.createTempDirectory("backup").toFile(), "c.call_log"));
        toast(R.string.export_call_log_failed);
    }

    @Test
    public void leavingTheScreenWhileABackupOrRestoreRunsKeepsTheAppUp() throws Exception {
        insertContact(app, 1, "Ann Lee", "5550101");
        // The app already holds the SMS role, so this restore runs without asking.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        activity.findViewById(R.id.btn_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_backup_contact, new File(Files.createTempDirectory("backup").toFile(), "c.vcf"));
        // Back is pressed while the backup runs, and its success toast must still come after the
        // screen is left.
        activity.onBackPressed();
        toast(R.string.backup_contact_success);

        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_call_log_browse, write("c.call_log", "<?xml version='1.0' encoding='UTF-8' ?><calls count=\"1\"><call>"
                + "<number>5550199</number><contact_name>Bo</contact_name><duration>42</duration><time>1000</time>"
                + "<type>2</type></call></calls>"));
        activity.findViewById(R.id.btn_restore_call_log).performClick();
        activity.onBackPressed();
        toast(R.string.backup_call_log_success);

        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_sms_browse, write("c.sms", "{\"address\":\"5550123\",\"body\":\"see you\",\"date\":2000,\"type\":1}\n"));
        activity.findViewById(R.id.btn_restore_sms).performClick();
        activity.onBackPressed();
        // Nothing is shown for this restore once the screen has gone, so the test waits on the
        // provider instead.
        TestSupport.waitFor("the restored message", 10000,
                () -> "see you|".equals(column(app, Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY)));
        // Runs 300 ms more so late callbacks into the closed screen still run inside the test.
        TestSupport.runFor(300);
    }

    @Test
    public void withNoDefaultSmsAppTheRestoreAsksToBecomeIt() throws Exception {
        // No default SMS package is set in this test.
        activity.findViewById(R.id.btn_restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(R.id.btn_sms_browse, write("c.sms", "{\"address\":\"5550123\",\"body\":\"see you\",\"date\":2000,\"type\":1}\n"));
        activity.findViewById(R.id.btn_restore_sms).performClick();
        // The question shows at once after the click, with no looper idling needed.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.restore_sms_change_default_sms_app, app.getString(R.string.app_name)),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    }
}
