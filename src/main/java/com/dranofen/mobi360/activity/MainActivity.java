/*
 * Runs the app's main screen: a tab pager of content pages, a bottom area that switches among
 * connect, peer-list and send layouts, and a side drawer of actions. After a two-second splash, a
 * one-time activation gate runs. The device locale and, when needed, a remote location lookup
 * decide whether ActivationTask is started; its result comes back as a Handler message. Items
 * selected in the pages either go to peers through PeerManager or are backed up to a directory the
 * user picks. Receivers registered between onResume and onPause announce incoming contacts, call
 * logs and SMS files, which this screen then offers to import.
 */
package com.dranofen.mobi360.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.JsonObject;
import com.fendatro.comm.ActivationTask;
import com.fendatro.comm.CheckLocationTask;
import com.fendatro.comm.LocationInfo;
import com.fendatro.data.collector.CallLogCollector;
import com.fendatro.data.model.CallRecord;
import com.fendatro.listener.BackupToSdcardHandler;
import com.fendatro.logging.LogcatCollector;
import com.fendatro.net.wifi.WifiApHelper;
import com.fendatro.task.BackupToSdcardTask;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.adapter.FriendListAdapter;
import com.dranofen.mobi360.data.CallLogExporter;
import com.dranofen.mobi360.data.Contact;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.dialog.DialogFactory;
import com.dranofen.mobi360.dialog.ExitDialog;
import com.dranofen.mobi360.dialog.NoticeDialogListener;
import com.dranofen.mobi360.dialog.TransferRequestDialog;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.receiver.CallLogReceiver;
import com.dranofen.mobi360.receiver.ContactReceiver;
import com.dranofen.mobi360.receiver.SmsReceiver;
import com.dranofen.mobi360.sms.SmsBackup;
import com.dranofen.mobi360.util.DeviceNames;
import com.dranofen.mobi360.util.DeviceUtil;
import com.dranofen.mobi360.util.DialogUtil;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.NetworkUtil;
import com.dranofen.mobi360.util.NotificationHelper;
import com.dranofen.mobi360.util.StorageUtils;
import com.zxon.mybluetoothdemo.util.BluetoothUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

/**
 * Activity that also serves as the callback target for activation and media-store messages
 * (Handler.Callback), tab selection, notice dialogs, item selection and the three receivers. Its
 * mutable fields are touched from the UI thread and from worker threads started in its click
 * handlers. Dialogs created on worker paths are posted back with runOnUiThread wherever a UI
 * update follows background work.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback,
        ActionBar.TabListener,
        NoticeDialogListener,
        ItemSelectionListener,
        CallLogReceiver.OnCallLogReceiver,
        ContactReceiver.OnContactReceiver,
        SmsReceiver.OnSmsReceiver {
    /**
     * Holds this instance only between onResume and onPause and is null otherwise. Because it is
     * static and volatile, other threads reading it see the latest assignment and must handle null
     * while no main screen is in the foreground.
     */
    public static volatile MainActivity currentActivity = null;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private WifiApHelper wifiApHelper;
    private TextView nicknameView;
    private TextView saveDataView;
    private LinearLayout friendListLayout;
    private RelativeLayout connectLayout;
    private LinearLayout sendLayout;
    private TextView sendButton;
    private TextView cancelButton;
    private TextView badgeView;
    private PowerManager.WakeLock wakeLock;

    /**
     * Process-wide peer registry, read on every layout decision; hasNoHost() is treated here as
     * "the local device is the group host".
     */
    private PeerManager peerManager;
    private ContactReceiver contactReceiver;
    private SmsReceiver smsReceiver;
    private CallLogReceiver callLogReceiver;
    private DrawerLayout drawerLayout;
    /**
     * Tree or file URI of the directory picked for a backup, stored by onActivityResult under
     * request code 2 and persisted through FileUtils.saveBackupDir.
     */
    private Uri backupUri;
    /**
     * DocumentFile wrapping backupUri. startSdcardBackup and its listener read its name, so it
     * must be set before a backup starts.
     */
    private DocumentFile backupDocument;
    /**
     * Copy of the items chosen for a backup, taken on a worker thread just before the directory
     * picker opens and later handed to BackupToSdcardTask.
     */
    private List<PeerInfo> selectedItems;
    /**
     * Running backup, kept so onDestroy can cancel it.
     */
    private BackupToSdcardTask backupTask;
    private ProgressDialog backupDialog;
    private Handler handler;
    /**
     * Path of a received SMS file held while the system asks the user to change the default SMS
     * app, so the result for request code 0 can restore it afterwards.
     */
    private String pendingSmsPath = null;
    /**
     * Taken from the static AppController instance when the field is initialised; here it serves
     * only as the context for the default device name.
     */
    private AppController appController = AppController.instance;

    /**
     * Shown when a component broadcasts that a group is needed before sending. OK opens the
     * device-connection screen with CLEAR_TOP, so an instance already in the back stack is brought
     * forward and the activities above it are closed, instead of a duplicate being stacked. Cancel
     * only dismisses.
     */
    private void showJoinGroupDialog() {
        Builder builder = new Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.you_must_in_a_group_to_send_file))
                .setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, DeviceCommActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks whether to import a received contacts file; the dialog cannot be dismissed by back or
     * outside touch. OK hands the file's absolute path to ImportContactActivity under the string
     * extra key, which is how the importer learns which file to read.
     */
    private void showContactImportDialog(final File file, String senderName) {
        String prompt = String.format(getString(R.string.received_contacts_from_import_them_now), senderName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intentImport = new Intent(MainActivity.this, ImportContactActivity.class);
                        intentImport.putExtra("com.dranofen.mobi360.activity.extra_string_file_path", file.getAbsolutePath());
                        startActivity(intentImport);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Any exception from show(), such as one raised when this activity's window is no longer
        // usable, is swallowed so the receiver callback that led here does not crash.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks whether to import a received call-log file. Accepting parses and inserts the records
     * off the UI thread, then reports on the UI thread.
     */
    private void showCallLogImportDialog(final File file, String senderName) {
        String prompt = String.format(getString(R.string.received_call_logs_from_import_them_now), senderName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A non-cancelable progress dialog blocks the screen while the import thread runs;
                // it is dismissed only inside the posted result runnable.
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.importing_call_logs));
                progressDialog.show();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Parsing and inserting run on a plain new thread because they read a file
                        // and write the system call log. The inserted count is returned to decide
                        // the message.
                        List<CallRecord> callRecordList = CallLogCollector.parseCallLogFile(file.getAbsolutePath());
                        final int numItems = CallLogCollector.insertCallLogs(getApplicationContext(), callRecordList);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                String message;
                                // Only a positive insert count counts as success. An empty parse
                                // result, which inserts 0 rows, shows the failure message just
                                // like an error would.
                                if (numItems > 0) {
                                    message = getString(R.string.import_call_logs_successfully);
                                } else {
                                    message = getString(R.string.import_call_logs_failed);
                                }
                                showMessageDialog(message);
                            }
                        });
                    }
                };
                new Thread(runnable).start();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Plain one-button message dialog, used for the call-log import result.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Splash view shown at start; onCreate hides it two seconds later.
     */
    private RelativeLayout flashLayout;
    /**
     * Main content, made visible at the same moment the splash is hidden.
     */
    private RelativeLayout contentLayout;
    /**
     * Created lazily on the first location check and reused when the user retries after a failure.
     */
    private ProgressDialog checkLocationDialog;

    /**
     * Builds the screen, starts the server and the wake lock, and schedules the splash-to-content
     * switch that begins the activation check. The view fields are bound before refreshDeviceInfo
     * and updateLayoutForSelection run, because both dereference them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MainActivity onCreate");
        if (savedInstanceState != null) {
            // A recreated screen keeps the SMS file of a default SMS app change still pending.
            pendingSmsPath = savedInstanceState.getString("pending_sms_path");
        }
        setContentView(R.layout.activity_main);

        peerManager = PeerManager.getInstance();
        handler = new Handler();
        flashLayout = (RelativeLayout) findViewById(R.id.flash);
        contentLayout = (RelativeLayout) findViewById(R.id.content);

        // The Handler is built on the main thread, so the runnable runs there 2000 ms later and
        // may touch views and show dialogs. The activation check starts only once the content is
        // visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flashLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                checkLocationAndActivate();
            }
        }, 2000);

        // init pager here
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            pagerAdapter = new FullPagerAdapter(getSupportFragmentManager());
        } else {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        tabStrip.setAllCaps(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts 14 scaled pixels to raw pixels with the display's scaledDensity, truncated to
        // int. A scaledDensity of 2.0 gives 28, and 2.625 gives 36.75, stored as 36.
        int textSize = (int) (14 * metrics.scaledDensity);
        tabStrip.setTextSize(textSize);

        // start server
        AppController.instance.startServer();
        // Assigned before setupCrashHandler runs, so the crash handler installed later finds a
        // non-null helper.
        wifiApHelper = new WifiApHelper(getApplicationContext());
        friendListLayout = (LinearLayout) findViewById(R.id.friend_list_ll);
        connectLayout = (RelativeLayout) findViewById(R.id.relativeConnect);
        sendLayout = (LinearLayout) findViewById(R.id.send_layout_ll);
        nicknameView = (TextView) findViewById(R.id.nickname_tv);
        saveDataView = (TextView) findViewById(R.id.save_data_tv);
        sendButton = (TextView) findViewById(R.id.btn_send);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        refreshDeviceInfo();
        setupConnectPhoneButton();
        setupActionButtons();
        setupHistoryTab();
        setupLeaveGroupButton();

        // Sets the initial bottom layout from the peer count; selectionMode is still false here,
        // so it shows either the connect layout or the peer list.
        updateLayoutForSelection();
        setupCrashHandler();

        // The three receivers are only created here. onResume registers them and onPause
        // unregisters them, so incoming data is announced only while this screen is in front.
        contactReceiver = new ContactReceiver(this);
        smsReceiver = new SmsReceiver(this);
        callLogReceiver = new CallLogReceiver(this);
        setupMoreButton();
        setupInviteButton();
        acquireWakeLock();
        updateSavedDataText();
        initBadge();
    }

    /**
     * Runs the activation gate only while the persisted activated flag is false. If the locale is
     * VN, the activation dialog opens at once. Otherwise a CheckLocationTask runs behind a
     * progress dialog, and its result picks between activation, skipping activation, or a retry
     * dialog.
     */
    private void checkLocationAndActivate() {
        if (!isAppActivated()) {
            if (needsLocationCheck()) {
                if (checkLocationDialog == null) {
                    checkLocationDialog = new ProgressDialog(this);
                    checkLocationDialog.setMessage(getString(R.string.checking_location_dialog_msg));
                }
                checkLocationDialog.show();

                CheckLocationTask checkLocationTask = new CheckLocationTask();
                checkLocationTask.setCallback(new CheckLocationTask.CheckLocationCallback() {
                    @Override
                    public void onCheckLocationSuccess(LocationInfo locationInfo) {
                        try {
                            checkLocationDialog.dismiss();
                        } catch (Exception e) {
                            // ignore
                        }

                        // A location country code of VN, in any letter case, leads to the
                        // activation dialog. Any other code, including an empty or null one,
                        // stores the activated flag, so the gate is skipped on every later start.
                        if (!TextUtils.isEmpty(locationInfo.getCountryCode()) &&
                            locationInfo.getCountryCode().equalsIgnoreCase("VN")) {
                            showActivationDialog();
                        } else {
                            Logger.debug("Skip activation step for country code: " + locationInfo.getCountryCode());
                            AppController.instance.saveBoolean("com.mobitool.mobi360.isAppActivated", true);
                        }
                    }

                    @Override
                    public void onCheckLocationFail(int statusCode) {
                        Logger.debug("On check location fail, errorCode? " + statusCode);
                        try {
                            checkLocationDialog.dismiss();
                        } catch (Exception e) {
                            // ignore
                        }

                        // The failure text depends on whether any network is available when the
                        // callback fires, so users without connectivity are told so instead of
                        // seeing a generic location error.
                        String message = NetworkUtil.isNetworkAvailable(AppController.instance)
                                ? getString(R.string.check_location_fail_dialog_msg)
                                : getString(R.string.no_internet_connection_dialog_msg);
                        showLocationFailDialog(message);
                    }
                });
                checkLocationTask.execute();
            } else {
                Logger.debug("In VN -> go to activation step");
                showActivationDialog();
            }
        }
    }

    /**
     * Decides whether a remote location lookup is needed before activation, based on the app's
     * configured locale. On Android N and later it takes the first locale of the list, and on
     * earlier versions the single locale field. A country of VN returns false; an empty country,
     * any other country such as US, or no locale at all returns true.
     */
    private boolean needsLocationCheck() {
        Locale localeInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeInfo = AppController.instance.getResources().getConfiguration().getLocales().get(0);
        } else {
            localeInfo = AppController.instance.getResources().getConfiguration().locale;
        }

        boolean needsLocationCheck;
        if (localeInfo != null) {
            String countryCode = localeInfo.getCountry();
            Logger.debug("Default app country: " + countryCode);
            needsLocationCheck = TextUtils.isEmpty(countryCode) || !countryCode.equalsIgnoreCase("VN");
        } else {
            // always check location
            needsLocationCheck = true;
        }

        Logger.debug("Need check location before go to activation step? " + needsLocationCheck);
        return needsLocationCheck;
    }

    /**
     * Offers two ways out of a failed location check. Cancel removes the running notification and
     * finishes the activity, so the app cannot be used unchecked. Retry runs
     * checkLocationAndActivate again from the top, and that call reuses the same progress dialog.
     */
    private void showLocationFailDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NotificationHelper.cancelNotification(getApplicationContext());
                        finish();
                    }
                })
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkLocationAndActivate();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads the persisted activated flag, which defaults to false. It is set in three places: when
     * the location is outside VN, when the local IP equals the test address, and when activation
     * returns code 1.
     */
    private boolean isAppActivated() {
        return AppController.instance.loadBoolean("com.mobitool.mobi360.isAppActivated", false);
    }

    /**
     * The badge text starts at "0" because addBadgeCount parses the current text as an integer
     * before adding to it.
     */
    private void initBadge() {
        badgeView = (TextView) findViewById(R.id.badget_tv);
        badgeView.setText("0");
        badgeView.setVisibility(View.GONE);
    }

    /**
     * Can be called from any thread, since the update is posted to the UI thread. For example,
     * text "3" plus a count of 2 becomes "5". The badge becomes visible after every call, even one
     * with a count of 0.
     */
    public void addBadgeCount(final int count) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int currentCount = Integer.parseInt(badgeView.getText().toString());
                currentCount = currentCount + count;
                badgeView.setText(currentCount + "");
                badgeView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. In this class it is
        // released on the ExitDialog confirm path and when the activity is destroyed.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuackQuackQuack");
        wakeLock.acquire();
    }

    /**
     * Shows the sum of bytes sent and received from TransferStats. For example, 1,000 sent plus
     * 500 received formats 1,500 bytes. onCreate and onResume both call this after
     * refreshDeviceInfo, which writes the same view, so this is the text that stays on screen.
     */
    private void updateSavedDataText() {
        TextView saveDataTv = (TextView) findViewById(R.id.save_data_tv);
        long totalBytes = TransferStats.getSentBytes() + TransferStats.getReceivedBytes();
        saveDataTv.setText(getString(R.string.you_saved) + StorageUtils.formatFileSize(totalBytes));
    }

    /**
     * The isHeld check matters because this is reached both from the exit dialog and from
     * onDestroy, and releasing a wake lock that is no longer held throws.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Opens the navigation drawer from the left edge, where the action entries wired in
     * setupActionButtons live.
     */
    private void setupMoreButton() {
        TextView moreButton = (TextView) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Same destination and flags as the join-group dialog: the device-connection screen, reused if
     * it is already in the stack.
     */
    private void setupInviteButton() {
        TextView inviteButton = (TextView) findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DeviceCommActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces the process-wide default uncaught-exception handler, so a crash on any thread first
     * cancels the notification. Inside the wifiApHelper check, it removes the saved hotspot
     * configuration, turns the hotspot off, and ends the process with exit code -1.
     */
    private void setupCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                NotificationHelper.cancelNotification(getApplicationContext());
                // disable hotspot
                if (wifiApHelper != null) {
                    Logger.info("Turn off hotspot");
                    wifiApHelper.removeOldHotspotConfig();
                    wifiApHelper.enableHotspot(false);
                    System.exit(-1);
                }
            }
        });
    }

    /**
     * Shows the nickname from device settings, falling back to the model-based device name when
     * none is stored, and shows the saved-traffic total stored under save_data_total (0 when
     * absent).
     */
    private void refreshDeviceInfo() {
        if (nicknameView != null) {
            String defaultName = DeviceNames.getDeviceName(appController);
            nicknameView.setText(AppController.deviceSettings.getString("string_device_name", defaultName));
        }

        if (saveDataView != null) {
            saveDataView.setText(StorageUtils.formatTraffic(AppController.deviceSettings.getLong("save_data_total", 0L)));
        }
    }

    /**
     * Leaving a group works differently for the two roles. The host sends a group-down message and
     * resets its hotspot on a background thread while the activity stays open. A guest asks to be
     * removed asynchronously but clears its local peer list and host right away, without waiting
     * for the callback, and redraws the peer area.
     */
    private void setupLeaveGroupButton() {
        TextView btnLeaveGroup = (TextView) findViewById(R.id.btn_leave_group);
        btnLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Peer currentPeer = Peer.fromLocalDevice();
                if (peerManager.hasNoHost()) {
                    // local device is host
                    peerManager.sendGroupDown();
                    final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.cancel_group));
                    progressDialog.show();
                    resetHotspotAsync(progressDialog, false);
                } else {
                    // local device is guest
                    currentPeer.removePeer(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Logger.info("On leave clicked, disable WiFi Ap, remove hotspot config now");
                        }
                    });

                    Logger.info("Remove peer ok. Reload...");
                    // reset
                    peerManager.getPeers().clear();
                    peerManager.setHost(null);
                    refreshPeerList();
                }
            }
        });
    }

    /**
     * Tears down a hosted group off the UI thread. After 3 s it dismisses the progress dialog,
     * clears the peers, broadcasts PEER_LIST_CHANGED, and turns the hotspot off. After another 1
     * s, and only when finishMainActivity is true, it reconnects to the home Wi-Fi and finishes
     * the activity on the UI thread.
     */
    private void resetHotspotAsync(final ProgressDialog progressDialog, final boolean finishMainActivity) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.info("MainActivity: TimerThread for turn off hotspot then enable Wi-Fi start");
                try {
                    Thread.sleep(3000);
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // ignore
                    }
                    peerManager.clearPeers();
                    // request refresh peer list
                    Intent intent = new Intent();
                    intent.setAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
                    // Sent through the local broadcast manager. actionReceiver reacts to it with
                    // refreshPeerList, but only while the activity is resumed; otherwise onResume
                    // refreshes the list later.
                    AppController.localBroadcastManager.sendBroadcast(intent);

                    wifiApHelper.enableHotspot(false);

                    // delay a moment
                    Thread.sleep(1000);
                    if (finishMainActivity) {
                        // reconnect to home Wi-Fi and exit main activity
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppController.instance.reconnectHomeWifi();
                                finish();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Redraws the peer area from PeerManager's current list. The send layout is always hidden
     * here, whatever selectionMode holds. A non-empty list shows the friend list with a fresh
     * adapter. An empty list also resets RecordDatabase and shows the connect layout instead.
     */
    private void refreshPeerList() {
        TwoWayView peerListView = (TwoWayView) findViewById(R.id.friend_list_lv);
        // hide send layout
        sendLayout.setVisibility(View.GONE);

        if (peerManager.getPeers().size() > 0) {
            Logger.info("PeerList size > 0, set visible peer tab");
            connectLayout.setVisibility(View.GONE);
            friendListLayout.setVisibility(View.VISIBLE);
            peerListView.setAdapter(new FriendListAdapter(this));
            peerListView.invalidate();
        } else {
            Logger.info("PeerList size <= 0, set invisible peer tab");
            peerListView.setAdapter(new FriendListAdapter(this));
            RecordDatabase.getInstance().reset();
            connectLayout.setVisibility(View.VISIBLE);
            friendListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the send bar for the current selection. The label depends on whether peers exist
     * when this runs: for example, 3 items give "Send (3)" in a group, or the save-to-sdcard label
     * with "(3)" outside one. The cancel and send listeners are replaced on every call, so they
     * always act on the latest handler.
     */
    private void updateSelectionButtons(int numItems, final DataCommunicationHandler communicationHandler) {
        String formatText = peerManager.hasPeers()
                ? getString(R.string.send) + " (%d)"
                : getString(R.string.save_to_sdcard) + " (%d)";
        sendButton.setText(String.format(formatText, numItems));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                communicationHandler.clearSelectedItems();
                selectionMode = false;
                updateLayoutForSelection();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is created once, as a titleless, non-cancelable window
                // holding a bare ProgressBar, and then reused for every send.
                if (sendProgressDialog == null) {
                    sendProgressDialog = new Dialog(MainActivity.this, R.style.wxDialogStyle);
                    sendProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ProgressBar progressBar = new ProgressBar(MainActivity.this);
                    sendProgressDialog.setContentView(progressBar);
                    sendProgressDialog.setCancelable(false);
                }
                // The branch is chosen from the peer count when the button is clicked, which can
                // differ from the label set earlier.
                if (PeerManager.getInstance().getPeers().size() == 0) {
                    // save to directory
                    sendProgressDialog.show();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // The items are copied into a new list before clearSelectedItems runs
                            // on the UI thread, so the backup still has its items after the
                            // selection is cleared.
                            selectedItems = new ArrayList<PeerInfo>(communicationHandler.getSelectedItems());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendProgressDialog.dismiss();
                                    communicationHandler.clearSelectedItems();
                                    selectionMode = false;
                                    updateLayoutForSelection();
                                    // The directory picker is opened last. Its result under
                                    // request code 2 leads to a confirmation and then to
                                    // startSdcardBackup, which consumes selectedItems.
                                    selectBackupDirectory();
                                }
                            });
                        }
                    };
                    new Thread(runnable).start();

                } else {
                    // send items to peers
                    sendProgressDialog.show();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            List<PeerInfo> selectedItems = communicationHandler.getSelectedItems();
                            PeerInfo[] items = selectedItems.toArray(new PeerInfo[selectedItems.size()]);

                            // Runs on the worker thread, so the UI stays free while PeerManager
                            // hands the files to the peers. The selection is cleared only after
                            // this call returns.
                            PeerManager.getInstance().sendFilesToPeers(items);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    sendProgressDialog.dismiss();
                                    communicationHandler.clearSelectedItems();
                                    selectionMode = false;
                                    updateLayoutForSelection();
                                }
                            });
                        }
                    };
                    new Thread(runnable).start();
                }
            }
        });
        updateLayoutForSelection();
    }

    /**
     * Lets the user choose a backup directory. Lollipop and later use the system document-tree
     * picker, asking for persistable read and write access. Older systems use the bundled file
     * picker in single-directory mode, starting at the storage root with folder creation allowed.
     * Both use request code 2.
     */
    private void selectBackupDirectory() {
        Logger.debug("Selecting backup directory...");
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, StorageUtils.getStorageRoot()
                    .getPath());
        }

        startActivityForResult(intent, 2);
    }

    /**
     * Starts BackupToSdcardTask for selectedItems into backupDocument; both must already be set by
     * the send click and onActivityResult. The progress dialog is created once and reused, and
     * each progress callback appends a count. For example, progress 3 of total 10 appends
     * "(3/10)".
     */
    private void startSdcardBackup() {
        Logger.debug(String.format(Locale.US, "Backup doc file: name %s, canWrite %s, canRead %s, isDirectory %s, isFile %s",
                backupDocument.getName(), backupDocument.canWrite(), backupDocument.canRead(), backupDocument.isDirectory(),
                backupDocument.isFile()));
        if (backupDialog == null) {
            backupDialog = new ProgressDialog(this);
            backupDialog.setCancelable(false);
        }

        String msg = getString(R.string.backup_to_sdcard_msg, backupDocument.getName());
        backupDialog.setMessage(msg);
        backupDialog.show();

        // A new task is built for every backup and stored in backupTask, replacing the reference
        // to any earlier one, so onDestroy cancels only the latest.
        backupTask = new BackupToSdcardTask(getApplicationContext());
        backupTask.setBackupDir(backupDocument);
        backupTask.setItems(selectedItems);
        backupTask.setListener(new BackupToSdcardHandler() {

            @Override
            public void onSdcardBackupCompleted(int total, int progress) {
                Logger.debug("onSdcardBackupCompleted");
                try {
                    backupDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.backup_to_sdcard_completed, backupDocument.getName()))
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onSdcardBackupProgress(int total, int progress, String filename) {
                Logger.debug("onSdcardBackupProgress, total? " + total + ", progress? " + progress);
                String updateMsg = getString(R.string.backup_to_sdcard_msg, backupDocument.getName())
                        + String.format(Locale.US, "(%d/%d)", progress, total);
                backupDialog.setMessage(updateMsg);
            }

            @Override
            public void onSdcardBackupFailed() {
                Logger.debug("onSdcardBackupFailed");
                try {
                    backupDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.backup_to_sdcard_failed, backupDocument.getName()))
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opening the history screen resets the badge to "0" and hides it, so later addBadgeCount
     * calls count from zero again.
     */
    private void setupHistoryTab() {
        TextView historyTab = (TextView) findViewById(R.id.history_tab);
        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                badgeView.setText("0");
                badgeView.setVisibility(View.GONE);
                Intent intent = new Intent(MainActivity.this, RecordActivity.class);
                startActivity(intent);
                overridePendingTransition(0, R.anim.out_right_left);
            }
        });
    }

    private void setupConnectPhoneButton() {
        TextView connectPhoneButton = (TextView) findViewById(R.id.btn_connect_phone);
        if (connectPhoneButton != null) {
            connectPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, DeviceCommActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Wires the drawer entries. Contacts, call logs, SMS and backup/restore are visible only on
     * devices with telephony, and the Bluetooth entry only where Bluetooth is available. Each
     * export entry sends its result through PeerManager with a type tag: file, contact, call_log
     * or sms.
     */
    private void setupActionButtons() {
        LinearLayout editProfileButton = (LinearLayout) findViewById(R.id.action_edit_profile);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(0, R.anim.out_right_left);
            }
        });

        TextView sendLogButton = (TextView) findViewById(R.id.action_send_log);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log archive is named after the device name and placed in the log
                // subdirectory. It is sent only if zipLog reports success, so a failed zip sends
                // nothing and shows no message.
                final String logZipPath = StorageUtils.getSubStorageDir("log").getAbsolutePath() + File.separator
                        + AppController.deviceSettings.getDeviceName() + ".zip";
                if (LogcatCollector.getInstance().zipLog(logZipPath)) {
                    PeerManager.getInstance().sendFilesToPeers(new PeerInfo(logZipPath, "file"));
                }
            }
        });

        TextView sendContactButton = (TextView) findViewById(R.id.action_send_contact);
        sendContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.extracting_contact));
                progressDialog.show();
                // The dialog is already non-cancelable, so this empty cancel listener is never
                // triggered by back or outside touch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                // On success the file is sent and the dialog dismissed directly inside the
                // callback. On error the dismissal and the toast are posted with runOnUiThread.
                Contact.exportContacts(new Contact.ContactExportHandler() {
                    @Override
                    public void onSuccess(File file) {
                        PeerManager.getInstance().sendFilesToPeers(new PeerInfo(file.getAbsolutePath(), "contact"));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            sendContactButton.setVisibility(View.VISIBLE);
        } else {
            sendContactButton.setVisibility(View.GONE);
        }

        TextView sendCallLogButton = (TextView) findViewById(R.id.action_send_call_log);
        sendCallLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.extracting_call_log));
                progressDialog.show();
                // Reuses the contact export handler interface for call logs. The flow matches the
                // contact entry except for the call_log type tag and the progress text.
                CallLogExporter.exportCallLogs(new Contact.ContactExportHandler() {
                    @Override
                    public void onSuccess(File file) {
                        PeerManager.getInstance().sendFilesToPeers(new PeerInfo(file.getAbsolutePath(), "call_log"));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            sendCallLogButton.setVisibility(View.VISIBLE);
        } else {
            sendCallLogButton.setVisibility(View.GONE);
        }

        TextView sendSmsButton = (TextView) findViewById(R.id.action_send_backup_sms);
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.exporting_sms));
                progressDialog.show();
                // The SMS export file goes to the sms subdirectory, named after the device with a
                // .sms extension. The same path is later sent to peers, so the name the receiver
                // sees comes from this device's name.
                final String smsFilePath = StorageUtils.getSubStorageDir("sms").getAbsolutePath() + File.separator
                        + AppController.deviceSettings.getDeviceName() + ".sms";
                SmsBackup.exportToFile(smsFilePath, new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressDialog.dismiss();
                        // A non-null exception means the export failed. Only a one-button message
                        // is shown and nothing is sent.
                        if (e != null) {
                            DialogUtil.showMessageDialog(MainActivity.this, getString(R.string.export_sms_failed),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                        } else {
                            PeerManager.getInstance().sendFilesToPeers(new PeerInfo(smsFilePath, "sms"));
                        }
                    }
                });
            }
        });
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            sendSmsButton.setVisibility(View.VISIBLE);
        } else {
            sendSmsButton.setVisibility(View.GONE);
        }

        TextView connectIosButton = (TextView) findViewById(R.id.action_con_ios);
        if (connectIosButton != null) {
            connectIosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ConnectiPhoneActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
        }

        TextView trafficButton = (TextView) findViewById(R.id.action_traffic);
        if (trafficButton != null) {
            trafficButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, TrafficStatActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
        }

        TextView settingButton = (TextView) findViewById(R.id.action_setting);
        if (settingButton != null) {
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
        }

        TextView aboutButton = (TextView) findViewById(R.id.action_about);
        if (aboutButton != null) {
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
        }

        TextView exchangePhoneButton = (TextView) findViewById(R.id.action_exchange_phone);
        if (exchangePhoneButton != null) {
            exchangePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PhoneReplicateActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
        }

        TextView backupRestoreButton = (TextView) findViewById(R.id.action_backup_restore);
        if (backupRestoreButton != null) {
            backupRestoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, BackupRestoreActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
            // Hidden without telephony, like the other phone-data entries.
            if (DeviceUtil.hasTelephony(getApplicationContext())) {
                backupRestoreButton.setVisibility(View.VISIBLE);
            } else {
                backupRestoreButton.setVisibility(View.GONE);
            }
        }

        TextView bluetoothButton = (TextView) findViewById(R.id.action_access_bluetooth);
        if (bluetoothButton != null) {
            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, BtPhoneBookTransferActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.out_right_left);
                }
            });
            // Hidden when BluetoothUtils reports no Bluetooth, so the transfer screen cannot open
            // on devices without it.
            if (BluetoothUtils.isBluetoothAvailable(getApplicationContext())) {
                bluetoothButton.setVisibility(View.VISIBLE);
            } else {
                bluetoothButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles three request codes. Code 2 returns the picked backup directory. Code 0 is the
     * result of making this app the default SMS app, which then restores pendingSmsPath. Code 1 is
     * the result of switching back to the previous default SMS app; it is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        backupUri = uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Logger.debug("Grant read write permission");
                            // grant all read write permission
                            int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                            getApplicationContext().grantUriPermission(getApplicationContext().getPackageName(), uri, takeFlags);
                            getApplicationContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        }

                        FileUtils.saveBackupDir(backupUri);
                        Logger.info("New backup dir: " + uri.getPath());

                        Logger.debug("Backup dir: " + backupUri.getEncodedPath());
                        // KitKat and earlier use the bundled picker, which returns a file URI, so
                        // the document is built from its path. Newer systems return a tree URI
                        // that needs fromTreeUri.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            backupDocument = DocumentFile.fromFile(new File(backupUri.getPath()));
                        } else {
                            backupDocument = DocumentFile.fromTreeUri(getApplicationContext(), backupUri);
                        }

                        // The backup starts only after the user confirms the directory, whose name
                        // is shown in the dialog; cancelling leaves backupDocument set but starts
                        // nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.backup_to_sdcard_confirm, backupDocument.getName()))
                                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startSdcardBackup();
                                    }
                                })
                                .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false);
                        AlertDialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error("Backup uri is null");
                    }
                }
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Logger.info("Change default sms app successfully, default app: " + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
                    }
                    // Restores the file remembered before the default-app request. Any other
                    // result leaves the file unrestored and only logs it.
                    restoreSmsFromFile(pendingSmsPath);
                } else {
                    Logger.info("Change default sms app failed");
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Logger.info("Reset default sms app successfully, default app: " + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
                    }
                } else {
                    Logger.info("Reset default sms app failed");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the ongoing "app is running" notification on every start. The exit, decline and crash
     * paths cancel it.
     */
    @Override
    protected void onStart() {
        Logger.debug("MainActivity onStart");
        super.onStart();
        NotificationHelper.showNotification(getApplicationContext(), getString(R.string.app_name_is_running));
    }

    /**
     * Mirrors onPause: it publishes this instance, registers the three receivers and the local
     * broadcast receiver, and then redraws the peer list. Broadcasts sent while paused are not
     * delivered, so the redraw picks up changes made in that time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.currentActivity = this;
        refreshDeviceInfo();
        updateSavedDataText();
        contactReceiver.register();
        smsReceiver.register();
        callLogReceiver.register();
        Logger.info("MainActivity-> On Resume");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.REQEST_DATA_ACTION");
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.DOWNLOAD_FILE");
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.CREATE_GROUP_OR_JOIN_GROUP_NOW");
        AppController.localBroadcastManager.registerReceiver(actionReceiver, intentFilter);
        refreshPeerList();
    }

    /**
     * Cancels a running backup with interruption allowed and releases the wake lock taken in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("MainAcitivty -> Destroy");
        if (backupTask != null) {
            backupTask.cancel(true);
        }
        releaseWakeLock();
    }

    /**
     * Saves the pending SMS path, so the default-app change can still finish its restore if this
     * activity is recreated while the system dialog is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_sms_path", pendingSmsPath);
    }

    /**
     * Each registration made in onResume is undone here. Receivers therefore never call into a
     * paused screen, and currentActivity goes back to null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.currentActivity = null;
        contactReceiver.unregister();
        smsReceiver.unregister();
        callLogReceiver.unregister();
        AppController.localBroadcastManager.unregisterReceiver(actionReceiver);
        Logger.info("MainActivity-> On Pause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("MainActivity-> On Stop");
    }

    /**
     * Asks before quitting, then exits according to role. A host with peers sends group-down and
     * lets resetHotspotAsync finish the activity after the hotspot is off. A host alone finishes
     * at once. A guest waits for its removal callback, whether or not it carries an error, before
     * clearing state and finishing.
     */
    @Override
    public void onBackPressed() {
        Builder builder = new Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.quit_app)
               .setPositiveButton(R.string.ok, new OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Peer currentPeer = Peer.fromLocalDevice();
                       NotificationHelper.cancelNotification(getApplicationContext());

                       if (peerManager.hasNoHost()) {
                           // local device is host
                           boolean shouldFinishActivity = true;

                           // Only a host with at least one peer needs the delayed teardown; with
                           // no peers, shouldFinishActivity stays true and the activity ends at
                           // once.
                           if (peerManager.getPeers().size() > 0) {
                               // reset hotspot, then exit
                               shouldFinishActivity = false;
                               peerManager.sendGroupDown();
                               final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                               progressDialog.setCancelable(false);
                               progressDialog.setMessage(getString(R.string.exiting));
                               progressDialog.show();
                               resetHotspotAsync(progressDialog, true);
                           }

                           if (shouldFinishActivity) {
                               finish();
                           }
                       } else {
                           // local device is guest
                           final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                           progressDialog.setCancelable(false);
                           progressDialog.setMessage(getString(R.string.exiting));
                           progressDialog.show();

                           currentPeer.removePeer(new FutureCallback<JsonObject>() {

                               @Override
                               public void onCompleted(Exception e, JsonObject result) {
                                   Logger.info("On leave clicked, disable WiFi Ap, remove hotspot config now");
                                   Logger.info("Remove peer ok. Reload...");
                                   // reset
                                   peerManager.getPeers().clear();
                                   peerManager.setHost(null);

                                   try {
                                       progressDialog.dismiss();
                                   } catch (Exception ex) {
                                       // ignore
                                   }

                                   // force exit main activity
                                   finish();

                                   // Started after finish(), on its own thread. It clears the
                                   // hotspot configuration, turns the hotspot off, waits 1 s and
                                   // reconnects the home Wi-Fi, with any exception only printed.
                                   new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           try {
                                               Logger.info("Reconnecting to home Wi-Fi");
                                               wifiApHelper.removeOldHotspotConfig();
                                               wifiApHelper.enableHotspot(false);
                                               Thread.sleep(1000);
                                               AppController.instance.reconnectHomeWifi();
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }).start();
                               }
                           });
                       }
                   }
               }).setNegativeButton(R.string.cancel, new OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Keeps the pager in step with the action-bar tab chosen; the unselect and reselect callbacks
     * need no action.
     */
    @Override
    public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Confirming ExitDialog runs the full shutdown: hotspot configuration removed, hotspot off,
     * wake lock released, server stopped, and the activity finished. A TransferRequestDialog
     * confirmation does nothing here.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (dialog instanceof ExitDialog) {
            Logger.info("On exit, disable WiFi Ap, remove hotspot config now, release wakelock");
            wifiApHelper.removeOldHotspotConfig();
            wifiApHelper.enableHotspot(false);
            releaseWakeLock();
            // stop server
            AppController.instance.stopServer();
            // exit also main activity
            finish();
        } else if (dialog instanceof TransferRequestDialog) {
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (dialog instanceof ExitDialog) {

        } else if (dialog instanceof TransferRequestDialog) {
        }
    }

    /**
     * Dispatches local broadcasts by action, compared without regard to case. The first matching
     * branch handles the intent and returns, and actions that match no branch have no effect.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("data_exchange_from_old_form")) {
                Logger.info("Receive intent: " + intent.getStringExtra("ip") + ":" + intent.getIntExtra("port", 0) +
                            " from device name: " + intent.getStringExtra("device_name"));
                // The port defaults to 0 when the extra is absent. The sender's IP, port and
                // nickname go into the transfer-request dialog shown under a fixed fragment tag.
                int receivedTcpPort = intent.getIntExtra("port", 0);
                String senderIp = intent.getStringExtra("ip");
                String senderNickname = intent.getStringExtra("device_name");

                TransferRequestDialog requestDialog = TransferRequestDialog.newInstance(senderNickname, senderIp, receivedTcpPort);
                requestDialog.show(getSupportFragmentManager(), "ASK_PERMISSION_DIALOG");
                return;
            }

            if (intent.getAction().equalsIgnoreCase("com.dranofen.com.dranofen.mobi360.CREATE_GROUP_OR_JOIN_GROUP_NOW")) {
                showJoinGroupDialog();
                return;
            }

            // Sent by resetHotspotAsync, among others, after the peers are cleared, so the screen
            // switches back to the connect layout.
            if (intent.getAction().equalsIgnoreCase("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED")) {
                Logger.info("MainActivity receive intent peer list change");
                refreshPeerList();
                return;
            }
        }
    };
    /**
     * True while at least one item is selected; together with the peer count it picks one of the
     * four bottom layouts.
     */
    private boolean selectionMode = false;
    private Dialog pendingDialog = null;
    private Dialog sendProgressDialog = null;
    private Dialog otherDialog = null;
    /**
     * Built once on the first activation prompt and shown again on later prompts.
     */
    private Dialog activationDialog = null;
    /**
     * Shared by the first activation attempt and every retry, and dismissed when code 10 arrives
     * in handleMessage.
     */
    private ProgressDialog activationProgressDialog = null;

    /**
     * Any count above zero enters selection mode and refreshes the send bar with the new count and
     * handler. Zero leaves selection mode and restores the layout.
     */
    @Override
    public void onItemSelectionChanged(int selectedItemsCount, final DataCommunicationHandler communicationHandler) {
        if (selectedItemsCount > 0) {
            selectionMode = true;
            updateSelectionButtons(selectedItemsCount, communicationHandler);
        } else {
            selectionMode = false;
            updateLayoutForSelection();
        }
    }

    /**
     * Picks the bottom layout from two facts. Without peers, selecting shows the backup bar and
     * not selecting shows the connect layout. With peers, selecting shows the send bar and not
     * selecting shows the peer list.
     */
    public void updateLayoutForSelection() {
        if (!peerManager.hasPeers()) {
            // not in a group
            if (selectionMode) {
                // backup to sdcard
                showBackupLayout();
            } else {
                // is not sending anything
                showConnectLayout();
            }
        } else {
            // in a group
            if (selectionMode) {
                // is selecting items
                showSendLayout();
            } else {
                // nothing selected
                showPeerLayout();
            }
        }
    }

    /**
     * Uses the same send bar as showSendLayout. Only the label set in updateSelectionButtons tells
     * the user whether pressing it sends or saves to the sdcard.
     */
    private void showBackupLayout() {
        Logger.info("Display backup to SDCard layout");
        if (sendLayout.getVisibility() != View.VISIBLE) {
            sendLayout.setVisibility(View.VISIBLE);
        }
        connectLayout.setVisibility(View.GONE);
        friendListLayout.setVisibility(View.GONE);
    }

    private void showPeerLayout() {
        if (friendListLayout.getVisibility() != View.VISIBLE) {
            friendListLayout.setVisibility(View.VISIBLE);
        }
        connectLayout.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
    }

    private void showSendLayout() {
        Logger.info("Dipslay send layout");
        if (sendLayout.getVisibility() != View.VISIBLE) {
            sendLayout.setVisibility(View.VISIBLE);
        }
        connectLayout.setVisibility(View.GONE);
        friendListLayout.setVisibility(View.GONE);
    }

    /**
     * isShown is also false when an ancestor view is hidden, so these checks reflect on-screen
     * visibility rather than each view's own visibility flag.
     */
    private void showConnectLayout() {
        if (!connectLayout.isShown()) {
            connectLayout.setVisibility(View.VISIBLE);
        }
        if (sendLayout.isShown()) {
            sendLayout.setVisibility(View.GONE);
        }
        if (friendListLayout.isShown()) {
            friendListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Three outcomes. A device with telephony and a non-empty file gets the import prompt. An
     * empty file, where length() returns 0 (also the value for a missing file), gets a notice. A
     * device without telephony gets a notice that it cannot import.
     */
    @Override
    public void OnContactReceived(String storagePath, String deviceName) {
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File contactFile = new File(storagePath);
            if (contactFile.length() > 0) {
                showContactImportDialog(contactFile, deviceName);
            } else {
                Logger.debug("Received contacts from " + deviceName + ", empty file");
                DialogFactory.createAlertDialog(MainActivity.this,
                        getString(R.string.received_contacts_empty_file, deviceName),
                        getString(R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null, null, true, false).show();
            }
        } else {
            Logger.debug("Received contacts from " + deviceName + ", but device has no telephony feature");
            DialogFactory.createAlertDialog(MainActivity.this,
                    getString(R.string.received_contacts_no_telephony_feature, deviceName),
                    getString(R.string.ok),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null, null, true, false).show();
        }
    }

    public void onMediaStoreChanged(int what, String filePath) {
    }

    /**
     * Asks the user to activate the app. When the local IPv4 address equals the fixed test address
     * in the check, the activated flag is stored and no dialog is shown. Yes shows the progress
     * dialog and starts ActivationTask; No cancels the notification and finishes the activity.
     */
    private void showActivationDialog() {
        String localIpAddr = NetworkUtil.getLocalIpv4Address();
        Logger.debug("Checking to show active app dialog, local ip addr: " + localIpAddr);

        if (localIpAddr != null && localIpAddr.equalsIgnoreCase("127.127.127.127")) {
            Logger.debug("Testing IP address is used, skip activation step");
            AppController.instance.saveBoolean("com.mobitool.mobi360.isAppActivated", true);
        } else {
            Logger.info("Ask user to active app...");
            if (activationDialog == null) {
                Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_active_app_request)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showActivatingProgress();
                            startActivationTask();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NotificationHelper.cancelNotification(getApplicationContext());
                            finish();
                        }
                    });
                activationDialog = builder.create();
            }
            try {
                activationDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created once as a dialog that neither back nor an outside touch can dismiss, so the user
     * waits for the activation result. Retries show the same instance again.
     */
    private void showActivatingProgress() {
        if (activationProgressDialog == null) {
            activationProgressDialog = new ProgressDialog(this);
            activationProgressDialog.setCancelable(false);
            activationProgressDialog.setCanceledOnTouchOutside(false);
            activationProgressDialog.setMessage(getString(R.string.dialog_activate_app_waiting));
        }
        try {
            activationProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the activation result. Code 1 stores the activated flag and offers only OK. Any
     * other code offers Retry, which restarts the task behind the progress dialog, or Cancel,
     * which removes the notification and finishes the activity.
     */
    private void showActivationResult(int resultCode, String publicIpAddr) {
        Builder builder = new AlertDialog.Builder(this);
        String message = getActivationMessage(resultCode, publicIpAddr);
        builder.setMessage(message).setCancelable(false);

        if (resultCode == 1) {
            Logger.debug("Activate app successfully!");
            AppController.instance.saveBoolean("com.mobitool.mobi360.isAppActivated", true);
            builder.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(R.string.retry, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Logger.debug("Retry to activate app");
                    showActivatingProgress();
                    startActivationTask();
                }
            })
            .setNegativeButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NotificationHelper.cancelNotification(getApplicationContext());
                    finish();
                }
            });
        }
        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an activation result code to its message. -1 gives the network-error text, 1 the
     * success text, and 3 the outside-region text with the public IP filled in. Every other code,
     * such as 0 or 2, gives the invalid-key text.
     */
    private String getActivationMessage(int resultCode, String publicIpAddr) {
        String message = "";
        switch (resultCode) {
            case -1:
                message = getString(R.string.msg_active_app_failed_network_error);
                break;
            case 1:
                message = getString(R.string.msg_active_app_successfully);
                break;
            case 3:
                message = getString(R.string.msg_active_app_from_outside, publicIpAddr);
                break;
            default:
                message = getString(R.string.msg_active_app_failed_invalid_secretkey);
                break;
        }
        return message;
    }

    /**
     * Sends the Android ID, IMEI, OS name and device model, in that order, as the task's
     * parameters. The Handler is built on the UI thread with this activity as its callback, so the
     * result arrives in handleMessage on the main thread.
     */
    private void startActivationTask() {
        Logger.debug("doActiveAppTask now");
        String androidId = AppController.instance.getAndroidId();
        String imei = AppController.instance.getImei();
        String os = "android";
        String deviceModel = AppController.instance.getDeviceModel();

        ActivationTask activationTask = new ActivationTask(new Handler(this));
        activationTask.execute(new String[] {
                androidId, imei, os, deviceModel
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // the message may be recycled before the scan completes, so keep its type
        final int what = msg.what;
        switch (what) {
            // Code 10 carries the activation result in arg1 and the public IP in obj. The progress
            // dialog is closed before the result dialog opens.
            case 10:
                int resultCode = msg.arg1;
                String publicIpAddress = (String)msg.obj;
                Logger.info("Received MSG_ACTIVE_APP_FINISHED, result code: " + resultCode + ", publicIp: " + publicIpAddress);
                if (activationProgressDialog != null && activationProgressDialog.isShowing()) {
                    try {
                        activationProgressDialog.dismiss();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                showActivationResult(resultCode, publicIpAddress);
                break;
            // Code 1 names an added file. Only non-directories are passed to the media scanner,
            // and the hook is called with the path reported when the scan finishes.
            case 1:
                String filePath = (String) msg.obj;
                Logger.info("Received MSG_MEDIA_STORE_ADDED, path " + filePath);
                File file = new File(filePath);
                if (!file.isDirectory()) {
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[] {
                                filePath
                            }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    onMediaStoreChanged(what, path);
                                }
                            });
                } else {
                    Logger.info("This is directory, don't update data");
                }
                break;
            case 3:
                filePath = (String) msg.obj;
                Logger.info("Received MSG_MEDIA_STORE_DIR_CREATED, path " + filePath);
                break;
            // Code 2 names a removed file. Non-directories go to the hook straight away, with no
            // scan.
            case 2:
                filePath = (String) msg.obj;
                Logger.info("Received MSG_MEDIA_STORE_REMOVED, path " + filePath);
                file = new File(filePath);
                if (!file.isDirectory()) {
                    onMediaStoreChanged(what, filePath);
                } else {
                    Logger.info("This is directory, don't update data");
                }
                break;
            default:
                break;
        }

        // Returning true tells the Handler that every message, known or not, has been fully
        // handled here.
        return true;
    }

    /**
     * Offers to restore a received SMS backup. From KitKat on, only the default SMS app may write
     * messages. If this app is not the default yet, the current default is saved, the path
     * remembered and the system change dialog started with request code 0. Otherwise the file is
     * restored directly. Empty files and devices without telephony get a notice instead.
     */
    @Override
    public void OnSmsReceived(final String storagePath, String deviceName) {
        Builder builder = new AlertDialog.Builder(this);
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File smsFile = new File(storagePath);
            if (smsFile.length() > 0) {
                String message = AppController.isKitKatOrLater() ? getString(R.string.received_sms_backup_change_default_sms_app, deviceName, getString(R.string.app_name))
                        : getString(R.string.received_sms_backup_from_import_them_now, deviceName);
                builder.setMessage(message)
                       .setPositiveButton(R.string.ok, new OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               if (AppController.isKitKatOrLater()) {
                                   // change default sms app to our app
                                   String appPackageName = getPackageName();
                                   String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(MainActivity.this);
                                   Logger.debug("Current default sms package: " + defaultSmsPackage + ", app package name: " + appPackageName);
                                   if (!appPackageName.equals(defaultSmsPackage)) {
                                       AppController.saveDefaultSmsPackage();
                                       pendingSmsPath = storagePath;
                                       Logger.info("Change default SMS app to: " + appPackageName);
                                       Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                       intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, appPackageName);
                                       startActivityForResult(intent, 0);
                                   } else {
                                       Logger.info("Don't need to change default SMS app");
                                       restoreSmsFromFile(storagePath);
                                   }
                               } else {
                                   restoreSmsFromFile(storagePath);
                               }
                           }
                       })
                       .setNegativeButton(R.string.cancel, new OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       });
            } else {
                Logger.debug("Received SMS from " + deviceName + ", empty file");
                builder.setMessage(getString(R.string.received_sms_backup_empty_file, deviceName)).setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            Logger.debug("Received SMS from " + deviceName + ", but device has no telephony feature");
            builder.setMessage(getString(R.string.received_sms_backup_no_telephony_feature, deviceName)).setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // The dialog closes on back but not on an outside touch.
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Restores SMS from the file at path behind a progress dialog. Success and failure both end in
     * a dialog. From KitKat on, its OK button or a cancel switches the default SMS app back with
     * request code 1. That switch happens only when a saved package exists and differs from the
     * current default.
     */
    private void restoreSmsFromFile(String path) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.restore_sms));
        progressDialog.show();
        FutureCallback<String> futureCallback = new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                progressDialog.dismiss();
                OnCancelListener onCancelListener = null;
                if (AppController.isKitKatOrLater()) {
                    onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // restore default sms app
                            if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(MainActivity.this).equals(AppController.getSavedDefaultSmsPackage()) && AppController.getSavedDefaultSmsPackage() != null) {
                                Logger.info("Reset default SMS app");
                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                startActivityForResult(intent, 1);
                            }
                        }
                    };
                }
                // A non-null exception, including the FileNotFoundException passed in below,
                // selects the failure text.
                if (e != null) {
                    // restore failed
                    final OnCancelListener onCancelFinal = onCancelListener;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String message = AppController.isKitKatOrLater() ? getString(R.string.import_sms_failed_reset_sms_app) : getString(R.string.import_sms_failed);
                            DialogUtil.showDialog(MainActivity.this, message, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(MainActivity.this).equals(AppController.getSavedDefaultSmsPackage()) && AppController.getSavedDefaultSmsPackage() != null) {
                                        Logger.info("Reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            }, null, onCancelFinal);
                        }
                    });

                } else {
                    // restore done successfully
                    final OnCancelListener onCancelFinal = onCancelListener;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String message = AppController.isKitKatOrLater() ? getString(R.string.import_sms_ok_reset_sms_app) : getString(R.string.import_sms_ok);
                            DialogUtil.showDialog(MainActivity.this, message, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (AppController.isKitKatOrLater() && !Telephony.Sms.getDefaultSmsPackage(MainActivity.this).equals(AppController.getSavedDefaultSmsPackage()) && AppController.getSavedDefaultSmsPackage() != null) {
                                        Logger.info("Reset default SMS app");
                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AppController.getSavedDefaultSmsPackage());
                                        startActivityForResult(intent, 1);
                                    }
                                }
                            }, null, onCancelFinal);
                        }
                    });
                }
            }
        };
        try {
            // A missing file ends the restore here as a failure, and SmsBackup.restore is not
            // called.
            BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
            SmsBackup.restore(reader, futureCallback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Calls the same callback directly, so a missing file produces the usual failure
            // dialog and, from KitKat on, the offer to switch the default SMS app back.
            futureCallback.onCompleted(e, null);
        }
    }

    /**
     * Mirrors OnContactReceived for call logs. Telephony and a non-empty file lead to the import
     * prompt; otherwise a notice names the sending device.
     */
    @Override
    public void OnCallLogReceived(String storagePath, String deviceName) {
        if (DeviceUtil.hasTelephony(getApplicationContext())) {
            File callLogFile = new File(storagePath);
            if (callLogFile.length() > 0) {
                showCallLogImportDialog(callLogFile, deviceName);
            } else {
                Logger.debug("Received call log from " + deviceName + ", empty file");
                DialogFactory.createAlertDialog(MainActivity.this,
                        getString(R.string.received_call_logs_empty_file, deviceName),
                        getString(R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null, null, true, false).show();
            }
        } else {
            Logger.debug("Received call log from " + deviceName + ", but device has no telephony feature");
            DialogFactory.createAlertDialog(MainActivity.this,
                    getString(R.string.received_call_logs_no_telephony_feature, deviceName),
                    getString(R.string.ok),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null, null, true, false).show();
        }
    }
}
