/*
 * Tests what a screen does when a file from a peer arrives: the test sends the local broadcast
 * that tells of a received file, answers the dialogs that follow and checks the call log and SMS
 * providers. setUp makes the device report telephony and sets another package as the default SMS
 * app, so every message import first asks to become the default SMS app and afterwards hands that
 * role back. The main test makes its files with the app's own exporters and then clears the data,
 * so whatever is found afterwards came from the import.
 */
package com.dranofen.mobi360.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.Telephony;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.activity.RecordActivity;
import com.dranofen.mobi360.data.CallLogExporter;
import com.dranofen.mobi360.data.Contact;
import com.dranofen.mobi360.sms.SmsBackup;
import com.mobitool.mobi360.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.activate();
        TestSupport.registerProvider();
        // Telephony is on for every test; mainScreenTellsOfNoTelephonyAndOfEmptyFiles turns it off
        // to reach the no-telephony message.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Another package is the default SMS app, so the import must go through the change-default
        // flow; the later hand-back is checked against this same package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** What DownloadService broadcasts once a file of that kind has arrived from "Peer". */
    private static void received(String action, String extra, String path) {
        // Sent through the app's static local broadcast manager, so a screen must already be set
        // up for its receiver to hear it; "Peer" is the sender name expected in the dialog texts.
        AppController.localBroadcastManager.sendBroadcast(new Intent(action).putExtra("sender", "Peer").putExtra(extra, path));
    }

    @Test
    public void receivedContactsCallLogAndMessagesAreImported() throws Exception {
        // Fills the phone with the data the exporters write out; the number and message body
        // asserted later come from it.
        BackupRestoreTest.insertPhoneData(app);
        // The sending peer's exports write the files.
        AtomicReference<File> vcf = new AtomicReference<>(), calls = new AtomicReference<>();
        AtomicReference<String> msgs = new AtomicReference<>();
        // The exports report through callbacks, so their results go into AtomicReferences that the
        // waitFor lambda polls.
        Contact.exportContacts(new Handler(vcf));
        CallLogExporter.exportCallLogs(new Handler(calls));
        File smsFile = File.createTempFile("peer", ".sms");
        // msgs becomes "done" on success and the error's text otherwise, so the assertion below
        // shows the error if the export failed.
        SmsBackup.exportToFile(smsFile.getPath(), (e, s) -> msgs.set(e == null ? "done" : e.toString()));
        TestSupport.waitFor("the exports", 10000, () -> vcf.get() != null && calls.get() != null && msgs.get() != null);
        assertEquals("done", msgs.get());
        // Call log and SMS are emptied so the rows read after the import can only have come from
        // it; contacts are left alone because their import only opens ImportContactActivity.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);

        // A screen must exist so its receiver is registered before the broadcasts go out.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // For call logs the flow is a confirm dialog followed by a success dialog; the restored
        // log is then expected to hold just the one exported number.
        received("com.dranofen.com.dranofen.mobi360.CALl_LOG_RECEIVED", "call_log_file_path", calls.get().getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_call_logs_from_import_them_now, "Peer");
        BackupRestoreTest.answerDialog(app, R.string.import_call_logs_successfully);
        assertEquals("5550199|", BackupRestoreTest.column(app, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));

        received("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED", "com.dranofen.mobi360.activity.extra_string_file_path",
                vcf.get().getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_contacts_from_import_them_now, "Peer");
        // Contacts are not written here; the screen starts ImportContactActivity with the received
        // path under the same extra key used for the broadcast.
        Intent importer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportContactActivity.class.getName(), importer.getComponent().getClassName());
        assertEquals(vcf.get().getPath(), importer.getStringExtra("com.dranofen.mobi360.activity.extra_string_file_path"));

        received("sms_received_action", "sms_file_path", smsFile.getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_sms_backup_change_default_sms_app, "Peer", app.getString(R.string.app_name));
        ShadowActivity shadow = shadowOf(activity);
        // Answering the dialog starts a change-default request for result that names this app's
        // package.
        Intent change = shadow.getNextStartedActivityForResult().intent;
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The default is switched before RESULT_OK is delivered, as the system would have done
        // once the user agreed; the import then runs.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadow.receiveResult(change, Activity.RESULT_OK, null);
        BackupRestoreTest.answerDialog(app, R.string.import_sms_ok_reset_sms_app);
        assertEquals("see you at noon|", BackupRestoreTest.column(app, Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
        // After the import a second request for result names the package set in setUp, which hands
        // the default back.
        assertEquals("com.android.messaging",
                shadow.getNextStartedActivityForResult().intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void mainScreenTellsOfNoTelephonyAndOfEmptyFiles() throws Exception {
        // MainActivity also reacts to these broadcasts; a zero-length file gives an empty-file
        // dialog for messages and for call logs.
        Robolectric.buildActivity(MainActivity.class).setup();
        File empty = File.createTempFile("peer", ".sms");
        received("sms_received_action", "sms_file_path", empty.getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_sms_backup_empty_file, "Peer");
        received("com.dranofen.com.dranofen.mobi360.CALl_LOG_RECEIVED", "call_log_file_path", empty.getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_call_logs_empty_file, "Peer");

        // With telephony off, a received contacts file gives the no-telephony message, even though
        // this file is also empty.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        received("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED", "com.dranofen.mobi360.activity.extra_string_file_path",
                empty.getPath());
        BackupRestoreTest.answerDialog(app, R.string.received_contacts_no_telephony_feature, "Peer");
    }

    /** A peer's SMS file with one message, as SmsBackup writes it. */
    private static File messages() throws Exception {
        File file = File.createTempFile("peer", ".sms");
        // One JSON object per line, with address, body, type and date fields.
        Files.write(file.toPath(), "{\"address\":\"5550123\",\"body\":\"see you at noon\",\"type\":1,\"date\":2000}\n"
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The phone turns while the system asks to make the app the default SMS app: the import still runs. */
    @Test
    public void messagesAreImportedWhenTheScreenTurnsDuringTheDefaultAppChange() throws Exception {
        // The same flow runs on both screens that take the broadcast; the default package is reset
        // each time because the last pass left this app as default.
        for (Class<? extends Activity> screen : Arrays.asList(RecordActivity.class, MainActivity.class)) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            received("sms_received_action", "sms_file_path", messages().getPath());
            BackupRestoreTest.answerDialog(app, R.string.received_sms_backup_change_default_sms_app, "Peer", app.getString(R.string.app_name));
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            // Recreating the screen, as a rotation does, destroys the one that sent the request;
            // the result goes to the new instance, which must still run the pending import.
            controller.recreate();
            shadowOf(controller.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
            BackupRestoreTest.answerDialog(app, R.string.import_sms_ok_reset_sms_app);
            assertEquals("see you at noon|", BackupRestoreTest.column(app, Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
            // Clearing the messages lets the next pass's assertion see only its own row.
            app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
            // The screen is torn down so that only the next pass's screen gets the next broadcast.
            controller.pause().stop().destroy();
        }
    }

    /** The received file is gone when the import starts: the failure is told and the default SMS app handed back. */
    @Test
    public void messagesFileGoneBeforeTheImportIsToldAndTheDefaultAppHandedBack() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(RecordActivity.class, MainActivity.class)) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            File smsFile = messages();
            received("sms_received_action", "sms_file_path", smsFile.getPath());
            BackupRestoreTest.answerDialog(app, R.string.received_sms_backup_change_default_sms_app, "Peer", app.getString(R.string.app_name));
            ShadowActivity shadow = shadowOf(controller.get());
            Intent change = shadow.getNextStartedActivityForResult().intent;
            // The file is removed after the dialog is answered but before the result comes back,
            // so the import finds nothing to read.
            assertTrue(smsFile.delete());
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            shadow.receiveResult(change, Activity.RESULT_OK, null);
            // The failure dialog still leads to a request that hands the default back to the other
            // package.
            BackupRestoreTest.answerDialog(app, R.string.import_sms_failed_reset_sms_app);
            assertEquals("com.android.messaging",
                    shadow.getNextStartedActivityForResult().intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            controller.pause().stop().destroy();
        }
    }

    /**
     * Receives the file each export writes and stores it in the given AtomicReference for the test
     * to poll; an export error throws an AssertionError carrying the reason.
     */
    private static class Handler implements Contact.ContactExportHandler {
        private final AtomicReference<File> result;

        Handler(AtomicReference<File> result) {
            this.result = result;
        }

        @Override
        public void onSuccess(File file) {
            result.set(file);
        }

        @Override
        public void onError(String reason) {
            throw new AssertionError(reason);
        }
    }
}
