/*
 * Lets the user back up contacts, the call log and SMS messages to files they create, and pick a
 * backup directory. Each backup button builds a timestamped file name and opens a document creator
 * under its own request code: 1 for contacts, 2 for the call log, 3 for SMS. onActivityResult
 * sends the returned Uri to the matching backup method. That method shows the shared progress
 * dialog and starts an exporter, whose callback posts back through handler to hide the dialog and
 * show a toast. Request code 4 returns a picked directory, whose access is persisted, saved
 * through FileUtils and shown in the directory label.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.CallLogExporter;
import com.dranofen.mobi360.data.Contact;
import com.dranofen.mobi360.sms.SmsBackup;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.dranofen.mobi360.util.StorageUtils;

public class BackupFragment extends Fragment {
    /**
     * Created in onCreate on the main thread, so runnables that exporter callbacks post through it
     * run on the main thread, where the dialog and toasts may be touched.
     */
    private Handler handler;
    /**
     * Application context used for strings and toasts inside export callbacks; unlike
     * getActivity(), it does not turn null if the fragment is detached before an export finishes.
     */
    private Context appContext;

    private BackupItemViews contactViews;
    private BackupItemViews callLogViews;
    private BackupItemViews smsViews;

    private TextView currentDirText;
    private View changeDirButton;
    /**
     * Current backup directory; refreshBackupDir reloads it from FileUtils, so the saved value
     * decides what the label shows.
     */
    private Uri backupDirUri;

    /**
     * One dialog shared by all three backups; showProgress and hideProgress only show it, hide it
     * and change its text.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        appContext = AppController.instance.getApplicationContext();

        contactViews = new BackupItemViews();
        callLogViews = new BackupItemViews();
        smsViews = new BackupItemViews();

        // getActivity() is non-null here because onCreate runs after attachment. Both cancel flags
        // are off, so the user cannot dismiss the dialog while an export runs, and only
        // hideProgress closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);

        // Get the views
        currentDirText = (TextView) view.findViewById(R.id.text_current_backup_dir);
        changeDirButton = view.findViewById(R.id.btn_change_backup_dir);

        contactViews.fileNameText = (TextView) view.findViewById(R.id.text_backup_contact_file_name);
        contactViews.actionButton = (TextView) view.findViewById(R.id.btn_backup_contact);

        callLogViews.fileNameText = (TextView) view.findViewById(R.id.text_backup_call_log_file_name);
        callLogViews.actionButton = (TextView) view.findViewById(R.id.btn_backup_call_log);

        smsViews.fileNameText = (TextView) view.findViewById(R.id.text_backup_sms_file_name);
        smsViews.actionButton = (TextView) view.findViewById(R.id.btn_backup_sms);

        // Runs after every view lookup above, because setupDirButton writes to currentDirText at
        // once.
        initListeners();

        return view;
    }

    private void initListeners(){
        setupContactButton();
        setupCallLogButton();
        setupSmsButton();
        setupDirButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("BackupFragment onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        Uri createdUri;
        // These codes must match the ones passed to openFileCreator and openDirPicker; any result
        // other than RESULT_OK, such as a cancelled picker, does nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    createdUri = data.getData();
                    Logger.info("Create backup contact uri: " + createdUri.getPath());
                    backupContacts(createdUri);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    createdUri = data.getData();
                    Logger.info("Create backup call log uri: " + createdUri.getPath());
                    backupCallLog(createdUri);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    createdUri = data.getData();
                    Logger.info("Create backup sms uri: " + createdUri.getPath());
                    backupSms(createdUri);
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri treeUri = data.getData();

                    if (treeUri != null) {
                        backupDirUri = treeUri;
                        // Keep access to the chosen directory. Only a tree from the system picker
                        // (LOLLIPOP and later) carries a persistable grant.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getActivity().grantUriPermission(getActivity().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Only the read and write bits of the returned flags go to
                            // takePersistableUriPermission; for example, READ | WRITE |
                            // PERSISTABLE from the picker becomes READ | WRITE.
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        }

                        // The directory must be saved before refreshBackupDir, because that method
                        // reads the location back from FileUtils instead of using treeUri.
                        FileUtils.saveBackupDir(backupDirUri);

                        Logger.info("New backup dir: " + treeUri.getPath());
                        refreshBackupDir();
                    }else{
                        Logger.error("Uri is null");
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("BackupFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("BackupFragment onPause");
    }

    private void setupDirButton() {
        // Fills the directory label with the saved location as soon as the view is built.
        refreshBackupDir();
        changeDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug("On change backup directory clicked");
                openDirPicker();
            }
        });
    }

    /**
     * Replaces backupDirUri with whatever FileUtils now reports and shows only its path part.
     */
    private void refreshBackupDir(){
        backupDirUri = FileUtils.getBackupUri();
        currentDirText.setText(backupDirUri.getPath());
    }

    private void setupContactButton() {
        contactViews.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current time goes into the suggested name, so each click proposes a new
                // file; the export itself waits for onActivityResult with code 1.
                String fileName = FileUtils.buildExportFileName(System.currentTimeMillis(), "contact");
                Logger.debug("on backup contact button clicked, file name: " + fileName);
                openFileCreator("*/*", fileName, 1);
            }
        });
    }

    /**
     * Starts the contact export to the Uri the user created. Both callbacks post through handler,
     * so they may be invoked off the main thread. The toasts use fixed string resources, and the
     * exporter's error text is only logged.
     */
    private void backupContacts(Uri uri) {
        showProgress(ResourceUtil.getString(getActivity(), R.string.backing_up_contact));
        Logger.debug("New contact backup uri: " + uri.getPath());
        Contact.exportContactsToUri(new Contact.ContactUriExportHandler() {
            @Override
            public void onSuccess(Uri fileUri) {
                Logger.debug("Backup contact to file success, file: " + fileUri.getEncodedPath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        String successMsg = ResourceUtil.getString(appContext, R.string.backup_contact_success);
                        Toast.makeText(appContext, successMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                Logger.debug("Backup contact to file error, msg: " + error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        String errorMsg = ResourceUtil.getString(appContext, R.string.backup_contact_failed);
                        Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, uri);
    }

    private void setupCallLogButton() {
        callLogViews.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Suggested name built the same way as for contacts, with "call_log" in place of
                // "contact"; the result comes back under code 2.
                String fileName = FileUtils.buildExportFileName(System.currentTimeMillis(), "call_log");
                Logger.debug("on backup call log button clicked, file name: " + fileName);
                openFileCreator("*/*", fileName, 2);
            }
        });
    }

    /**
     * Same flow as backupContacts, except that on failure the toast shows the exporter's error
     * text itself instead of a string resource.
     */
    private void backupCallLog(Uri fileUri) {
        showProgress(ResourceUtil.getString(getActivity(), R.string.backing_up_call_log));
        CallLogExporter.exportCallLogsToUri(new Contact.ContactUriExportHandler() {
            @Override
            public void onSuccess(Uri fileUri) {
                Logger.debug("Backup call log to file success, uri: " + fileUri.getPath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        String message = ResourceUtil.getString(appContext, R.string.backup_call_log_success);
                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(final String error) {
                Logger.debug("Backup call log to file error, msg: " + error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(appContext, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, fileUri);
    }

    private void setupSmsButton() {
        smsViews.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back under code 3 and goes to backupSms.
                String fileName = FileUtils.buildExportFileName(System.currentTimeMillis(), "sms");
                Logger.debug("on backup sms button clicked, file name: " + fileName);
                openFileCreator("*/*", fileName, 3);
            }
        });
    }

    private void backupSms(Uri fileUri) {
        showProgress(ResourceUtil.getString(getActivity(), R.string.backing_up_sms));
        // The callback reports failure through a non-null exception; any completion with e null
        // counts as success, and result is only logged on failure.
        SmsBackup.exportToUri(fileUri, new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                handleResult(e, result);
            }

            public void handleResult(Exception e, String result) {
                if (e != null) {
                    Logger.debug("Backup sms to file error, result: " + result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            String message = ResourceUtil.getString(appContext, R.string.backup_sms_failed);
                            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Logger.debug("Backup sms to file success");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();

                            String message = ResourceUtil.getString(appContext, R.string.backup_sms_success);
                            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the message even when the dialog is already visible, so a second backup started during
     * the first replaces the text. Any exception thrown by show() is caught and dropped, so the
     * backup still starts.
     */
    private void showProgress(String message) {
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dismisses only a visible dialog, so extra calls from several callbacks do nothing;
     * exceptions from dismiss() are dropped.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * On LOLLIPOP and later opens the system directory-tree picker; the grant flags are set so a
     * persistable read/write permission can be taken afterwards. Older devices, which have no tree
     * picker, use FilePickerActivity in directory mode, starting at the storage root. The chosen
     * directory comes back under request code 4.
     */
    private void openDirPicker() {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            intent = new Intent(getActivity(), FilePickerActivity.class);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, StorageUtils.getStorageRoot().getPath());
        }

        startActivityForResult(intent, 4);
    }

    /**
     * On LOLLIPOP and later, asks the system to create a document of mimeType with fileTitle as
     * the suggested name. Older devices get FilePickerActivity in new-file mode at the storage
     * root, which receives neither mimeType nor fileTitle. Either way, the result returns under
     * requestCode.
     */
    private void openFileCreator(String mimeType, String fileTitle, int requestCode) {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, fileTitle);

        } else {
            intent = new Intent(getActivity(), FilePickerActivity.class);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_NEW_FILE);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, StorageUtils.getStorageRoot().getPath());
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Pairs one backup row's file-name label with its action button; there is one instance per
     * data type.
     */
    private class BackupItemViews{
        public TextView fileNameText;
        public TextView actionButton;
    }
}
