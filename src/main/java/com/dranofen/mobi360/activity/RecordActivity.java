/*
 * Shows the transfer history list and handles contacts, call log and SMS backup files reported by
 * three receivers while the screen is resumed. For each arrival it checks for telephony and a
 * non-empty file, then asks before importing. Contacts go to ImportContactActivity, and call logs
 * are parsed and inserted on a worker thread. On KitKat or later, an SMS restore first makes this
 * app the default SMS app and restores once onActivityResult reports success, then offers to hand
 * the role back to the package saved earlier. A local broadcast that leaves the peer list empty
 * wipes the stored history and the list.
 */
package com.dranofen.mobi360.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fendatro.data.collector.CallLogCollector;
import com.fendatro.data.model.CallRecord;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.adapter.HistoryAdapter;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.dialog.DialogFactory;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.receiver.CallLogReceiver;
import com.dranofen.mobi360.receiver.ContactReceiver;
import com.dranofen.mobi360.receiver.SmsReceiver;
import com.dranofen.mobi360.sms.SmsBackup;
import com.dranofen.mobi360.util.DeviceUtil;
import com.dranofen.mobi360.util.DialogUtil;
import com.dranofen.mobi360.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Each of the three receivers built in onCreate gets this activity as its listener, so their
 * callbacks land in the On...Received methods below.
 */
public class RecordActivity extends BaseActivity implements CallLogReceiver.OnCallLogReceiver, ContactReceiver.OnContactReceiver, SmsReceiver.OnSmsReceiver {
    private ListView historyListView;
    private HistoryAdapter historyAdapter;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy; volatile so a
     * read from another thread sees the latest write. It is null whenever no history screen
     * exists.
     */
    public static volatile RecordActivity instance = null;
    private ContactReceiver contactReceiver;
    private CallLogReceiver callLogReceiver;
    private SmsReceiver smsReceiver;

    private Button retryAllButton;
    /**
     * Holds the SMS backup path while the default SMS app change is pending, because the result
     * only arrives later in onActivityResult with request code 0. It is kept in the saved state,
     * so a screen recreated meanwhile still has it.
     */
    private String pendingSmsPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that reads pendingSmsPath, because a result with request code 0
        // can reach a recreated screen.
        if (savedInstanceState != null) {
            pendingSmsPath = savedInstanceState.getString("pending_sms_path");
        }
        setContentView(R.layout.history);
        bindBackButton();

        // The adapter is created before instance is published, so anyone reaching
        // getHistoryAdapter through instance gets a non-null adapter.
        setupListView();
        instance = this;
        retryAllButton = (Button) findViewById(R.id.tv_retry_all);
        retryAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyAdapter != null) {
                    // Retrying is left to the adapter; this screen only hides or shows the button.
                    historyAdapter.resumePending();
                }
            }
        });
        // The starting visibility comes from the database: the button shows when any record has
        // status 1 or 4. For example, statuses 2 then 4 stop the loop at the second record and
        // show the button, while 2 then 3 hide it. A null or empty list leaves the visibility set
        // by the layout.
        List<TransferRecord> records = RecordDatabase.getInstance().listRecords();
        if (records != null && records.size() > 0) {
            boolean hasPending = false;
            for (TransferRecord record : records) {
                if (record.status == 1 || record.status == 4) {
                    hasPending = true;
                    break;
                }
            }
            if (hasPending) retryAllButton.setVisibility(View.VISIBLE);
            else retryAllButton.setVisibility(View.GONE);
        }
        // Init receivers
        contactReceiver = new ContactReceiver(this);
        // Receivers are only created here; registering waits for onResume.
        smsReceiver = new SmsReceiver(this);
        callLogReceiver = new CallLogReceiver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restored screen gets exactly the pending state, including
        // none.
        outState.putString("pending_sms_path", pendingSmsPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle so later readers of instance see null rather than this
        // destroyed activity.
        instance = null;
    }

    private void setupListView() {
        historyListView = (ListView) findViewById(R.id.history_listview);
        historyAdapter = new HistoryAdapter(this);
        // From here on, every data change on the adapter makes the observer recompute the retry
        // button.
        historyAdapter.registerDataSetObserver(adapterObserver);
        historyListView.setAdapter(historyAdapter);
    }

    /**
     * A field initializer runs before onCreate, so the observer already exists when setupListView
     * registers it.
     */
    private DataSetObserver adapterObserver = new HistoryObserver();

    /**
     * Takes the results of the two system dialogs that change the default SMS app. Code 0 comes
     * from OnSmsReceived and continues the restore. Code 1 comes from the end of a restore and is
     * only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {     // Change default SMS app
            if (resultCode == RESULT_OK) {
                Logger.info("Change default sms app successfully");
                // Reads the field and not a local, since this result can arrive after the dialog
                // that set it is gone.
                restoreSmsBackup(pendingSmsPath);
            }
            else {
                Logger.info("Change default sms app failed");
            }
        }
        else if (requestCode == 1) {     // Reset default SMS app (after importing SMS from backup data)
            if (resultCode == RESULT_OK) {
                // getDefaultSmsPackage exists only from KitKat on, hence the version check before
                // logging it.
                if (AppController.isKitKatOrLater())
                    Logger.debug("Reset default sms app successfully, default app: " + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
                else Logger.debug("Reset default sms app successfully");
            }
            else {
                Logger.info("Reset default sms app failed");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the callbacks only fire while the screen
        // is in the foreground.
        contactReceiver.register();
        smsReceiver.register();
        callLogReceiver.register();


        // Three actions are registered, but onReceive acts only on the peer-list change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dranofen.com.dranofen.mobi360.REQEST_DATA_ACTION");
        filter.addAction("com.dranofen.com.dranofen.mobi360.DOWNLOAD_FILE");
        filter.addAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
        AppController.localBroadcastManager.registerReceiver(peerListReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        contactReceiver.unregister();
        smsReceiver.unregister();
        callLogReceiver.unregister();

        // Pairs with the registerReceiver call in onResume on the same receiver instance.
        AppController.localBroadcastManager.unregisterReceiver(peerListReceiver);
    }

    /**
     * Shows the retry button while the adapter reports pending entries and hides it otherwise, on
     * every notifyDataSetChanged.
     */
    private class HistoryObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            if (historyAdapter != null && historyAdapter.hasPending()) {
                retryAllButton.setVisibility(View.VISIBLE);
            } else {
                retryAllButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    /**
     * Only asks. The import itself runs in ImportContactActivity, which gets the file's absolute
     * path as an extra. The sender name is formatted into the message.
     */
    private void showImportContactsDialog(final File file, String sender) {
        String msg = String.format(getString(R.string.received_contacts_from_import_them_now), sender);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RecordActivity.this, ImportContactActivity.class);
                        intent.putExtra("com.dranofen.mobi360.activity.extra_string_file_path", file.getAbsolutePath());
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On OK, parsing and inserting run on a new thread behind a progress dialog that can't be
     * cancelled, and the outcome is posted back to the UI thread.
     */
    private void showImportCallLogsDialog(final File file, String sender) {
        String msg = String.format(getString(R.string.received_call_logs_from_import_them_now), sender);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog importDialog = new ProgressDialog(RecordActivity.this);
                        importDialog.setCancelable(false);
                        importDialog.setMessage(getString(R.string.importing_call_logs));
                        importDialog.show();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                final List<CallRecord> callRecords =
                                        CallLogCollector.parseCallLogFile(file.getAbsolutePath());
                                final int nInsertedRecords =
                                        CallLogCollector.insertCallLogs(getApplicationContext(), callRecords);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        importDialog.dismiss();
                                        // Success means at least one record was inserted; a count
                                        // of 0 shows the failure text.
                                        String msg = nInsertedRecords > 0 ? getString(R.string.import_call_logs_successfully) : getString(R.string.import_call_logs_failed);
                                        showMessageDialog(msg);
                                    }
                                });
                            }
                        };
                        // No reference to the thread is kept, so the import runs to the end on its
                        // own.
                        new Thread(runnable).start();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Single-button dialog used to report the call log import outcome.
     */
    private void showMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Three outcomes: no telephony feature gives a notice, a zero-length file gives an empty-file
     * notice, and anything else gives the import prompt. File.length returns 0 for a missing file
     * too, so that case takes the empty branch.
     */
    @Override
    public void OnContactReceived(String filePath, String senderNickname) {
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File file = new File(filePath);
            if (file.length() > 0) {
                showImportContactsDialog(file, senderNickname);
            } else {
                Logger.debug("History screen, received contacts from " + senderNickname + ", empty file");
                DialogFactory.createAlertDialog(this,
                        getString(R.string.received_contacts_empty_file, senderNickname),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null, true, false)
                .show();
            }
        } else {
            Logger.debug("History screen, received contacts from " + senderNickname + ", but device has no telephony feature");
            DialogFactory.createAlertDialog(this,
                    getString(R.string.received_contacts_no_telephony_feature, senderNickname),
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true, false)
            .show();
        }
    }

    /**
     * Returns the adapter created in setupListView; it is null only before onCreate has run.
     */
    public HistoryAdapter getHistoryAdapter() {
        return historyAdapter;
    }

    /**
     * Builds a single dialog whose text and buttons depend on telephony support and file size.
     * Only the telephony case with a non-empty file gets OK and Cancel leading to a restore. The
     * back key can dismiss the dialog, but touching outside it can't.
     */
    @Override
    public void OnSmsReceived(final String path, final String senderNickname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File file = new File(path);
            if (file.length() > 0) {
                // From KitKat on, the text asks the user to make this app the default SMS app;
                // earlier versions just ask to import.
                String msg = AppController.isKitKatOrLater() ?
                        getString(R.string.received_sms_backup_change_default_sms_app, senderNickname, getString(R.string.app_name)) :
                        getString(R.string.received_sms_backup_from_import_them_now, senderNickname);
                builder.setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Before KitKat no default-app role is needed and the restore
                                // starts at once. On KitKat or later, it also starts at once if
                                // this app is already the default. Otherwise the current default
                                // is saved for the later hand-back, the path is kept in
                                // pendingSmsPath, and the system change dialog starts with request
                                // code 0.
                                if (AppController.isKitKatOrLater()) {
                                    if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(RecordActivity.this))) {
                                        AppController.saveDefaultSmsPackage();
                                        pendingSmsPath = path;
                                        Logger.info("Change default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                                        startActivityForResult(intent, 0);
                                    } else {
                                        restoreSmsBackup(path);
                                    }
                                } else restoreSmsBackup(path);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                Logger.debug("History screen, received SMS from " + senderNickname + ", empty file");
                builder.setMessage(getString(R.string.received_sms_backup_empty_file, senderNickname))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        } else {
            Logger.debug("History screen, received SMS from " + senderNickname + ", but device has no telephony feature");
            builder.setMessage(getString(R.string.received_sms_backup_no_telephony_feature, senderNickname))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        // Dialog flags are set after create because the builder has no per-dialog touch-outside
        // setting.
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a progress dialog that can't be cancelled and hands a reader on the backup file to
     * SmsBackup.restore. The callback dismisses the progress dialog and shows a success or failure
     * message. On KitKat or later, pressing OK on that message, or cancelling it, asks the system
     * to return the SMS role to the saved package with request code 1. That happens only when a
     * saved package exists and differs from the current default.
     */
    private void restoreSmsBackup(String path) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.restore_sms));
        dialog.show();
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                onImportFinished(e, result);
            }

            // The dialogs below are posted with runOnUiThread, so they appear on the UI thread
            // whichever thread delivers the callback.
            public void onImportFinished(final Exception e, String result) {
                dialog.dismiss();

                DialogInterface.OnCancelListener listener = null;

                // The cancel listener exists only on KitKat or later; before that it stays null
                // and cancelling offers no hand-back.
                if (AppController.isKitKatOrLater()) {
                    listener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(RecordActivity.this).equals(AppController.getSavedDefaultSmsPackage())
                                    && AppController.getSavedDefaultSmsPackage() != null) {
                                Logger.info("Reset default SMS app");
                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                startActivityForResult(intent, 1);
                            }
                        }
                    };
                }

                // Copied into a final local so the anonymous runnables can capture it.
                final DialogInterface.OnCancelListener finalListener = listener;

                // A non-null exception, including the FileNotFoundException passed in below,
                // selects the failure text.
                if (e != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errMsg;
                            // Each message has two forms; on KitKat or later, the one whose name
                            // mentions resetting the SMS app is used.
                            if (AppController.isKitKatOrLater())
                                errMsg = getString(R.string.import_sms_failed_reset_sms_app);
                            else
                                errMsg = getString(R.string.import_sms_failed);
                            DialogUtil.showDialog(RecordActivity.this, errMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Same hand-back check as the cancel listener. For example,
                                    // with saved package A and this app as the current default,
                                    // the change dialog for A starts with code 1. If A is already
                                    // the default, nothing is started.
                                    if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(RecordActivity.this).equals(AppController.getSavedDefaultSmsPackage())
                                            && AppController.getSavedDefaultSmsPackage() != null) {
                                        Logger.info("Reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            }, null, finalListener);
                        }

                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg;
                            if (AppController.isKitKatOrLater())
                                msg = getString(R.string.import_sms_ok_reset_sms_app);
                            else
                                msg = getString(R.string.import_sms_ok);
                            // The success path mirrors the failure path; only the message differs.
                            DialogUtil.showDialog(RecordActivity.this, msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(RecordActivity.this).equals(AppController.getSavedDefaultSmsPackage())
                                            && AppController.getSavedDefaultSmsPackage() != null) {
                                        Logger.info("Reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            }, null, finalListener);
                        }

                    });
                }
            }
        };
        try {
            // The reader is opened here, and the callback above decides what the user sees once
            // the restore ends, also when the file can't be opened.
            SmsBackup.restore(new BufferedReader(new FileReader(new File(path))), callback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Sending the error through the same callback dismisses the progress dialog and shows
            // the failure message, with the same hand-back offered.
            callback.onCompleted(e, null);
        }
    }

    /**
     * Same three-way check as for contacts: no telephony, a zero-length or missing file, or the
     * import prompt.
     */
    @Override
    public void OnCallLogReceived(String path, String senderNickname) {
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File file = new File(path);
            if (file.length() > 0) {
                showImportCallLogsDialog(file, senderNickname);
            } else {
                Logger.debug("History screen, received call log from " + senderNickname + ", empty file");
                DialogFactory.createAlertDialog(this,
                        getString(R.string.received_call_logs_empty_file, senderNickname),
                        getString(R.string.ok),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       }, null, null, true, false)
                        .show();
            }
        } else {
            Logger.debug("History screen, received call log from " + senderNickname + ", but device has no telephony feature");
            DialogFactory.createAlertDialog(this,
                    getString(R.string.received_call_logs_no_telephony_feature, senderNickname),
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true, false)
                    .show();
        }
    }

    /**
     * Of the three actions registered in onResume, only the peer-list change is handled. A peer
     * list of size 0 resets the record database and gives the adapter an empty list. The notify
     * call then makes the observer recompute the retry button.
     */
    private BroadcastReceiver peerListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The comparison uses the same action string as the filter added in onResume.
            if (intent.getAction().equalsIgnoreCase("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED")) {
                Logger.info("RecordActivity received intent peer list change");
                if (PeerManager.getInstance().getPeers().size() <= 0) {
                    Logger.info("Peer list is empty -> clear history now");
                    RecordDatabase.getInstance().reset();
                    if (historyAdapter != null) {
                        historyAdapter.setEntries(new ArrayList<TransferRecord>());
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
}
