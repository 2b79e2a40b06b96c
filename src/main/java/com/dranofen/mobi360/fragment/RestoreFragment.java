/*
 * Restores contacts, call logs and SMS from backup files the user picks, each through its own path
 * label, browse button and confirm button. Browse opens a file picker under request code 1, 2 or
 * 3; onActivityResult stores the returned Uri in the matching field and shows its path, and
 * confirm refuses to go on while that Uri is null. Contacts are handed to ImportContactActivity,
 * call logs are parsed and inserted on a background task with the result posted back through the
 * handler, and SMS goes through SmsBackup.restore. On KitKat and later, SMS restore first asks the
 * user to make this app the default SMS app (request code 4) and, once the result dialog closes,
 * offers switching back to the saved package (request code 5). One shared progress dialog covers
 * the call log and SMS restores.
 */
package com.dranofen.mobi360.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.fendatro.data.collector.CallLogCollector;
import com.fendatro.data.model.CallRecord;
import com.mobitool.mobi360.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.dranofen.mobi360.sms.SmsBackup;
import com.dranofen.mobi360.util.DialogUtil;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.List;

public class RestoreFragment extends Fragment {
    /**
     * Taken from AppController.instance in onCreate rather than from the hosting activity; string
     * lookups and the toasts shown from posted callbacks use it, while dialogs still need
     * getActivity().
     */
    private Context context;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted from the restore
     * work land on the UI thread, where toasts and dialogs may be shown.
     */
    private Handler handler;
    /**
     * One dialog reused by both restoreCallLog and restoreSms; it is tied to the activity that was
     * current in onCreate.
     */
    private ProgressDialog progressDialog;

    /**
     * Views for the contact section; filled in onCreateView, so they are null until the view
     * exists.
     */
    private RestoreViews contactViews;
    /**
     * Null until a contact file is picked, and reset to null when the picker returns no data; kept
     * on the fragment, so it outlives a recreated view.
     */
    private Uri contactUri;
    private RestoreViews callLogViews;
    private Uri callLogUri;
    private RestoreViews smsViews;
    /**
     * Read again when the default-SMS change returns under request code 4, so it must still hold
     * the chosen file at that point.
     */
    private Uri smsUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        context = AppController.instance;

        contactViews = new RestoreViews();
        callLogViews = new RestoreViews();
        smsViews = new RestoreViews();

        // Built with the activity rather than the application context, since a dialog needs an
        // activity window; it cannot be cancelled by back or by touch, so only dismissProgress
        // closes it once the restore reports back.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restore, container, false);

        contactViews.fileText = (TextView) rootView.findViewById(R.id.text_restore_contact_file);
        // Marks the label selected, which a marquee-ellipsized TextView needs before it scrolls,
        // so a long path can be read in full.
        contactViews.fileText.setSelected(true);
        contactViews.browseButton = (TextView) rootView.findViewById(R.id.btn_contact_browse);
        contactViews.confirmButton = (TextView) rootView.findViewById(R.id.btn_restore_contact);

        callLogViews.fileText = (TextView) rootView.findViewById(R.id.text_restore_call_log_file);
        callLogViews.fileText.setSelected(true);
        callLogViews.browseButton = (TextView) rootView.findViewById(R.id.btn_call_log_browse);
        callLogViews.confirmButton = (TextView) rootView.findViewById(R.id.btn_restore_call_log);

        smsViews.fileText = (TextView) rootView.findViewById(R.id.text_restore_sms_file);
        smsViews.fileText.setSelected(true);
        smsViews.browseButton = (TextView) rootView.findViewById(R.id.btn_sms_browse);
        smsViews.confirmButton = (TextView) rootView.findViewById(R.id.btn_restore_sms);

        // Must run after all nine views are found, because each setup method attaches listeners to
        // them and redisplays any Uri already picked, which matters when the view is rebuilt for a
        // fragment that kept its fields.
        initSections();

        return rootView;
    }

    private void initSections() {
        setupContactButtons();
        setupCallLogButtons();
        setupSmsButtons();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 to 3 come from openFilePicker, and codes 4 and 5 come from the default-SMS
        // change intents started in this class.
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("RestoreFragment onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

        // For codes 1 to 3, resultCode is not examined: with no data the Uri becomes null, so the
        // next confirm asks for a file again.
        switch (requestCode) {
            case 1:
                // Contact backup file picked
                contactUri = (data != null ? data.getData() : null);
                Logger.debug("Selected contact uri: " + contactUri);
                showContactFile();
                break;

            case 2:
                // Call log backup file picked
                callLogUri = (data != null ? data.getData() : null);
                Logger.debug("Selected call log uri: " + callLogUri);
                showCallLogFile();
                break;

            case 3:
                // SMS backup file picked
                smsUri = (data != null ? data.getData() : null);
                Logger.debug("Selected sms record uri: " + smsUri);
                showSmsFile();
                break;

            // Result of the change intent started from confirmSmsRestore's dialog; on RESULT_OK
            // the restore runs with the smsUri picked before the dialog, otherwise a toast reports
            // the refusal and nothing is restored.
            case 4:
                // Check if change default SMS app successful
                if (resultCode == Activity.RESULT_OK) {
                    // Telephony.Sms.getDefaultSmsPackage exists only from API 19, so the package
                    // name is logged only when AppController reports KitKat or later.
                    if (AppController.isKitKatOrLater()) {
                        Logger.debug("RestoreFragment change default sms app successfully, default app: "
                                + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
                    } else {
                        Logger.debug("RestoreFragment change default sms app successfully");
                    }

                    // Do restore SMS
                    restoreSms(smsUri);
                } else {
                    Logger.info("RestoreFragment change default sms app failed");
                    String msg = ResourceUtil.getString(context, R.string.change_default_sms_app_failed);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
                break;

            // Result of the switch back started from restoreSms's result dialog; it is only
            // logged, and nothing else waits on it.
            case 5:
                // Check if reset default SMS app successful
                if (resultCode == Activity.RESULT_OK) {
                    if (AppController.isKitKatOrLater()) {
                        Logger.debug("RestoreFragment reset default sms app successfully, default app: "
                                + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
                    } else {
                        Logger.debug("RestoreFragment reset default sms app successfully");
                    }
                } else {
                    Logger.info("RestoreFragment reset default sms app failed");
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("RestoreFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("RestoreFragment onPause");
    }

    private void setupContactButtons() {
        // Refreshes the label first, so a Uri kept from an earlier view shows right away.
        showContactFile();

        contactViews.browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore contact browse button clicked");
                // The result comes back to onActivityResult as case 1, which stores contactUri.
                openFilePicker(1);
            }
        });

        contactViews.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore contact confirm button clicked");
                // A null Uri means no file was picked yet, so a toast is shown instead of starting
                // the import.
                if (contactUri != null) {
                    importContacts(contactUri);
                } else {
                    Logger.error("Selected contact backup file name is empty");
                    String msg = ResourceUtil.getString(context, R.string.please_select_backup_file);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes only when a Uri is set, so the layout's own text stays until the first pick; for a
     * content Uri, getPath gives the Uri's path part, which is only displayed here.
     */
    private void showContactFile() {
        if (contactUri != null) {
            contactViews.fileText.setText(contactUri.getPath());
        }
    }

    /**
     * The Uri travels as a string extra and ImportContactActivity does the reading; startActivity
     * is used, so no result comes back to this fragment.
     */
    private void importContacts(Uri uri) {
        Intent intent = new Intent(getActivity(), ImportContactActivity.class);
        intent.putExtra("com.dranofen.mobi360.activity.extra_string_uri", uri.toString());

        startActivity(intent);
    }

    private void setupCallLogButtons() {
        showCallLogFile();

        callLogViews.browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore call log browse button clicked");
                // Code 2 routes the picked file to case 2, which stores callLogUri.
                openFilePicker(2);
            }
        });

        callLogViews.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore call log confirm button clicked");
                if (callLogUri != null) {
                    restoreCallLog(callLogUri);
                } else {
                    Logger.error("Selected call log backup file name is empty");
                    String msg = ResourceUtil.getString(context, R.string.please_select_backup_file);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showCallLogFile() {
        if (callLogUri != null) {
            callLogViews.fileText.setText(callLogUri.getPath());
        }
    }

    /**
     * The progress dialog is shown on the UI thread, the parse and insert run through
     * AsyncTask.execute on a background executor, and the outcome is posted back through the
     * handler, which also dismisses the progress.
     */
    private void restoreCallLog(final Uri uri) {
        // Show progress to restore call log
        showProgress(ResourceUtil.getString(context, R.string.restoring_call_log));

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<CallRecord> callRecords = CallLogCollector.parseCallLogUri(AppController.instance, uri);
                // insertCallLogs gets the parsed list as is; its return value alone decides which
                // message the user sees.
                final int result = CallLogCollector.insertCallLogs(AppController.instance, callRecords);

                Logger.debug("Restore call log done, ret: " + result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // A count above zero means success: a file whose 3 records are inserted
                        // gives 3 and the success text, while 0 or a negative return gives the
                        // failure text.
                        String msg = (result > 0 ? ResourceUtil.getString(context, R.string.backup_call_log_success) :
                                ResourceUtil.getString(context, R.string.backup_call_log_failed));
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void setupSmsButtons() {
        showSmsFile();

        smsViews.browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore SMS browse button clicked");
                // Code 3 routes the picked file to case 3, which stores smsUri.
                openFilePicker(3);
            }
        });

        smsViews.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("On restore sms confirm button clicked");
                if (smsUri != null) {
                    // Goes through the default-app check rather than restoring at once, since from
                    // KitKat only the default SMS app can write to the SMS provider.
                    confirmSmsRestore();
                } else {
                    Logger.error("Selected sms backup file name is empty");
                    String msg = ResourceUtil.getString(context, R.string.please_select_backup_file);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showSmsFile() {
        if (smsUri != null) {
            smsViews.fileText.setText(smsUri.getPath());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void confirmSmsRestore() {
        // Check if change sms default application or not
        if (AppController.isKitKatOrLater()) {
            String currentApp = context.getPackageName();
            String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
            Logger.debug("Restore SMS, current default sms package: " + defaultApp +
                         ", app package name: " + currentApp);

            // Already default, so restore directly with no prompt and nothing to reset later. A
            // phone with no default SMS app gives null, which asks to switch.
            if (currentApp.equals(defaultApp)) {
                Logger.info("RestoreSms: don't need to change default SMS app");
                restoreSms(smsUri);
            } else {
                // The prompt names the app through the app_name string; OK starts the switch,
                // while Cancel only closes the prompt, so nothing is restored unless the switch is
                // accepted and reported back.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String appName = ResourceUtil.getString(context, R.string.app_name);
                builder.setMessage(ResourceUtil.getStringWithArgs(context, R.string.restore_sms_change_default_sms_app, appName))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String myPackage = context.getPackageName();
                            // Runs before the change intent starts, so whatever it records is
                            // taken while the previous default is still in place; restoreSms later
                            // switches back to getSavedDefaultSmsPackage().
                            AppController.saveDefaultSmsPackage();
                            Logger.info("Restore SMS, change default SMS app to: " + myPackage);
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackage);
                            // The system's answer arrives in onActivityResult as case 4, which
                            // starts the restore only on RESULT_OK.
                            startActivityForResult(intent, 4);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                AlertDialog dialog = builder.create();
                // Back dismisses the prompt but a touch outside does not; either way, a dismissal
                // without OK leaves the default app and the data as they were.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                // If the window is already gone, show throws; the exception is swallowed, so the
                // prompt does not appear and no restore starts.
                try {
                    dialog.show();
                } catch (Exception ex) {
                    // Ignore the exception, could be window leak exception
                }
            }
        } else {
            // Before KitKat there is no default-SMS role to switch, so the restore starts
            // directly.
            restoreSms(smsUri);
        }
    }

    /**
     * Shows progress, builds one callback for both outcomes, and hands SmsBackup.restore a reader
     * over the picked Uri; the callback dismisses the progress and posts a result dialog whose
     * closing may switch the default SMS app back.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void restoreSms(Uri uri) {
        // Show progress to restore sms
        showProgress(ResourceUtil.getString(context, R.string.restoring_sms));

        // Restore finish callback
        final FutureCallback<String> onRestoreDone =  new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Forwards to onRestoreDone, which the FileNotFoundException path below also
                // reaches through onCompleted.
                onRestoreDone(e, result);
            }

            public void onRestoreDone(final Exception e, final String result) {
                // Dismiss progress
                dismissProgress();

                // Stays null before KitKat, where no default app was changed, so the result dialog
                // then gets no cancel listener.
                DialogInterface.OnCancelListener cancelListener = null;
                if (AppController.isKitKatOrLater()) {
                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Switches back only when a saved package exists and differs from the
                            // current default: if the saved package equals the current default,
                            // nothing is launched; if this app is current and another package was
                            // saved, the change intent goes out under code 5.
                            if (AppController.isKitKatOrLater()
                                    && !Telephony.Sms.getDefaultSmsPackage(context).equals(AppController.getSavedDefaultSmsPackage())
                                    && AppController.getSavedDefaultSmsPackage() != null) {
                                // Reset the default SMS app again
                                Logger.info("RestoreFragment reset default SMS app");
                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                startActivityForResult(intent, 5);
                            }
                        }
                    };
                }

                if (e != null) {
                    // cancelListener is assigned twice, so it is not effectively final and cannot
                    // be read from the anonymous Runnable; this final copy can.
                    final DialogInterface.OnCancelListener cancel = cancelListener;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A screen left while the restore ran has no window for the dialog.
                            if (getActivity() == null) {
                                return;
                            }
                            // Only the text depends on the version; the KitKat strings go with the
                            // path where a switch back may follow.
                            String msg = (AppController.isKitKatOrLater() ?
                                    ResourceUtil.getString(context, R.string.restore_sms_failed_reset_sms_app) :
                                    ResourceUtil.getString(context, R.string.restore_sms_failed));
                            // The OK button repeats the cancel listener's reset check, so closing
                            // the dialog either way leads to the same switch-back offer; the last
                            // argument is that listener, which is null before KitKat.
                            DialogUtil.showDialog(getActivity(), msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (AppController.isKitKatOrLater()
                                            && !Telephony.Sms.getDefaultSmsPackage(context).equals(AppController.getSavedDefaultSmsPackage())
                                            && AppController.getSavedDefaultSmsPackage() != null) {
                                        // Reset the default SMS app again
                                        Logger.info("RestoreFragment reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 5);
                                    }
                                }
                            }, null, cancel);
                        }
                    });
                } else {
                    // Same as the failure branch, apart from the success strings chosen below.
                    final DialogInterface.OnCancelListener cancel = cancelListener;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A screen left while the restore ran has no window for the dialog.
                            if (getActivity() == null) {
                                return;
                            }
                            String msg = (AppController.isKitKatOrLater() ?
                                    ResourceUtil.getString(context, R.string.restore_sms_success_reset_sms_app) :
                                    ResourceUtil.getString(context, R.string.restore_sms_success));
                            DialogUtil.showDialog(getActivity(), msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (AppController.isKitKatOrLater()
                                            && !Telephony.Sms.getDefaultSmsPackage(context).equals(AppController.getSavedDefaultSmsPackage())
                                            && AppController.getSavedDefaultSmsPackage() != null) {
                                        // Reset the default SMS app again
                                        Logger.info("RestoreFragment reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 5);
                                    }
                                }
                            }, null, cancel);
                        }
                    });
                }
            }
        };

        try {
            // ContentResolver.openInputStream reads content and file Uris alike, so a pick from
            // either picker branch is read the same way; SmsBackup.restore receives the reader and
            // reports back through onCompleted.
            SmsBackup.restore(new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri))), onRestoreDone);
        } catch (FileNotFoundException ex) {
            // openInputStream throws FileNotFoundException when the Uri cannot be opened.
            ex.printStackTrace();
            // An unreadable file ends like a failed restore: the progress goes and the result shows.
            onRestoreDone.onCompleted(ex, null);
        }
    }

    /**
     * Both branches end in startActivityForResult with the caller's code, so the picked Uri
     * returns as data.getData() to the matching case in onActivityResult.
     */
    private void openFilePicker(int requestCode) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // No MIME filter is applied: any file can be chosen, and the restore code decides
            // whether it parses.
            intent.setType("*/*");
        } else {
            // Before Lollipop the bundled FilePickerActivity is used, limited to one existing file
            // and starting at the storage root from StorageUtils.
            intent = new Intent(getActivity(), FilePickerActivity.class);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

            // Set start folder
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, StorageUtils.getStorageRoot().getPath());
        }

        // Start the intent
        startActivityForResult(intent, requestCode);
    }

    private void showProgress(String msg) {
        // The message is set even when the dialog is already up, so a second call only changes its
        // text.
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            try {
                // show may throw if the activity window is gone; the exception is swallowed, so
                // the restore still runs without visible progress.
                progressDialog.show();
            } catch (Exception ex) {
                // Ignore the exception, could be window leak exception
            }
        }
    }

    private void dismissProgress() {
        // Checks isShowing first, so a second call, or one after a failed show, does nothing.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                // Ignore the exception, could be window leak exception
            }
        }
    }

    /**
     * Non-static holder for one section's three views, filled in onCreateView; there is one
     * instance each for contacts, call logs and SMS.
     */
    private class RestoreViews {
        public TextView fileText;
        public TextView browseButton;
        public TextView confirmButton;
    }
}
