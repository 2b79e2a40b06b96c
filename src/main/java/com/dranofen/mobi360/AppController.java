/*
 * Sets up app-wide services when the process starts: crash reporting, the HTTP server singleton,
 * preferences, local broadcasts, QR codes, logcat collection and analytics. It also records the
 * connected Wi-Fi SSID as the home network and asks AppOpsHelper to allow SMS writes. The static
 * fields `instance`, `deviceSettings` and `localBroadcastManager` are assigned in onCreate and
 * read by classes such as Peer and PeerManager, so those classes depend on onCreate having run
 * first. The class is also the HTTP server's status listener and wraps starting and stopping the
 * server. It offers typed helpers over one SharedPreferences file named "SHARE_PREFS", which is
 * kept apart from ConfigPrefs. reconnectHomeWifi reads back the SSID that saveHomeWifi stored and
 * does its work on a background thread.
 */
package com.dranofen.mobi360;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.fendatro.logging.LogcatCollector;
import com.fendatro.qrcode.QrCodeManager;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.sms.AppOpsHelper;
import com.dranofen.mobi360.util.ConfigPrefs;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.http.server.HttpServer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AppController extends MultiDexApplication implements HttpServer.IOnHttpServerStatusChange {

    /**
     * Obtained from HttpServer.getInstance in onCreate and null before that, so startServer,
     * stopServer, restartServer and the status callbacks all require onCreate to have run.
     */
    private HttpServer server;

    /**
     * Holds the device name and the "home_wifi" value; Peer and PeerManager read the device name
     * through this field.
     */
    public static ConfigPrefs deviceSettings;
    public static LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned in onCreate; the static SMS helpers below dereference it, so calling them earlier
     * throws NullPointerException.
     */
    public static AppController instance;

    // Google analytics object.
    public static GoogleAnalytics analytics;
    /**
     * Created in initAnalytics and stays null until onCreate reaches that step.
     */
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("On Mobi360 app created...");

        // Init fabric crashlytics
        Fabric.with(this, new Crashlytics());

        instance = this;

        // Init HTTP Server
        server = HttpServer.getInstance(this.getApplicationContext());
        // Registers this object so the server reports through the onStart and onStop callbacks
        // below.
        server.setStatusListener(this);

        // Init ConfigPrefs
        deviceSettings = ConfigPrefs.getInstance(this.getApplicationContext());

        // Init LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

        // Init QR Code
        QrCodeManager.createInstance();

        // Init Log Collector
        LogcatCollector.init(this);
        LogcatCollector.getInstance().startLogcat();

        Logger.info("Starting get ip address");
        // The address is only logged here and is not stored anywhere.
        String ip = IpAddressUtil.getLocalIpAddress(true);
        Logger.info("IP ADDRESS: " + ip);
        Logger.info("Starting get ip address DONE");

        // Init Google Analytics.
        initAnalytics();

        // Save Home Wifi
        saveHomeWifi();

        // When AppOpsHelper reports SMS writes as not allowed, it is asked to allow them and the
        // boolean result is logged; otherwise only a log line is written.
        if (!AppOpsHelper.isWriteSmsAllowed(getApplicationContext())) {
        	Logger.debug("SMS write is not enabled, enable it now");
			Logger.debug("SMS write enable DONE, success? " + AppOpsHelper.setWriteSmsAllowed(getApplicationContext(), true));
        } else {
        	Logger.debug("SMS write is already enabled");
        }

    }

    /**
     * Reads the SSID of the current connection and stores it under "home_wifi" in ConfigPrefs. If
     * there is no SSID, or it contains "ADLDD-", the store is skipped and any earlier value is
     * kept.
     */
    private void saveHomeWifi() {
        final WifiManager wm = (WifiManager) this.getSystemService(WIFI_SERVICE);
        String startSSID = null;

        if (wm.getConnectionInfo() != null && wm.getConnectionInfo().getSSID() != null) {
            startSSID = wm.getConnectionInfo().getSSID();

            Logger.info("Start with SSID: " + startSSID);
        }

        if (startSSID != null && !startSSID.contains("ADLDD-")) {
            deviceSettings.setValue("home_wifi", startSSID);
        }
    }

    /**
     * Init google analytics.
     */
    private void initAnalytics() {
        // Run from onCreate, so `analytics` and `tracker` exist once the application has been
        // created.
        analytics = GoogleAnalytics.getInstance(this);

        // Dispatch hits every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        // Hits are sent to this tracking id.
        tracker = analytics.newTracker("UA-XXXXXXXX-X");

        // Advertising-id collection and automatic activity tracking are switched on for this
        // tracker.
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * The isRunning guard makes repeated calls do nothing; stopServer uses the same guard for
     * stopping.
     */
    public void startServer() {
        if (!server.isRunning()) {
            server.start();
        }
    }

    public void stopServer() {
        if (server.isRunning()) {
            server.stop();
        }
    }

    /**
     * Callback from HttpServer.IOnHttpServerStatusChange that only logs; onStart below works the
     * same way.
     */
    @Override
    public void onStop() {
        Logger.info("Server was stopped.");
    }

    @Override
    public void onStart() {
        Logger.info("Server is already running on " + server.getAddress());
    }

    /**
     * KITKAT is API 19, the level at which Telephony.Sms.getDefaultSmsPackage, used in
     * saveDefaultSmsPackage, became available.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Stores the current default SMS app under "default_sms_package_name" only when it is another
     * app. Once this app becomes the default, the saved value keeps naming the app that held the
     * role before.
     */
    public static void saveDefaultSmsPackage() {
        String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(instance.getApplicationContext());

        if (!instance.getPackageName().equals(defaultSMSPackage)) {
            Logger.info("Save default sms package: " + defaultSMSPackage);

            instance.saveString("default_sms_package_name", defaultSMSPackage);
        } else {
            Logger.info("Don't save default sms package: " + defaultSMSPackage);
        }
    }

    /**
     * Returns null if saveDefaultSmsPackage never stored a value.
     */
    public static String getSavedDefaultSmsPackage() {
        return instance.loadString("default_sms_package_name", null);
    }

    /**
     * Builds the text from versionName, the int "remaining_trail" in SHARE_PREFS (default 15) and
     * two string resources. For example, version "2.1" with nothing stored gives "2.1 " + trail +
     * "(15 " + days + ")". If the package lookup fails, "0.0" is returned.
     */
    public String getVersionDisplay() {
        PackageInfo pinfo;

        String display = "0.0";
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            int trailRemaining = loadInt("remaining_trail", 15);
            display = pinfo.versionName + " " + getString(R.string.trail) + "(" + trailRemaining + " " + getString(R.string.days) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return display;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getVersionName(){
        PackageInfo pinfo;

        String versionName = "";
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Reaches only receivers registered with the in-process LocalBroadcastManager;
     * PeerManager.addPeer calls this when its caller flags a first peer.
     */
    public void sendFirstPeerAddedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.dranofen.com.dranofen.mobi360.FIRST_PEER_ADDED");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike stopServer and startServer, this calls stop and start with no isRunning check.
     */
    public void restartServer() {
        Logger.info("Restart HTTP Server");
        server.stop();
        server.start();
    }

    public String getAndroidId(){
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * TelephonyManager.getDeviceId can return null or empty, so the result is normalized to "" and
     * callers always get a non-null string.
     */
    public String getImei() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        String imei = telephonyManager.getDeviceId();

        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }

        Logger.debug("Your device IMEI number --> " + imei);

        return imei;
    }

    public String getDeviceModel(){
    	return Build.MODEL;
    }

    public void startSyncService(Intent intent) {
        this.startService(intent);
    }

    /**
     * Each save helper opens the private "SHARE_PREFS" file and uses commit, which writes
     * synchronously and blocks the calling thread until the write finishes. All helpers share one
     * key space, so reading a key with the wrong typed loader throws ClassCastException.
     */
    public void saveString(String key, String value) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveInt(String key, int value) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveLong(String key, long value) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Each load helper returns `def` when the key has never been saved.
     */
    public String loadString(String key, String def) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        return preferences.getString(key, def);
    }

    public long loadLong(String key, long def) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        return preferences.getLong(key, def);
    }

    public int loadInt(String key, int def) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        return preferences.getInt(key, def);
    }

    public boolean loadBoolean(String key, boolean def) {
        SharedPreferences preferences = getSharedPreferences("SHARE_PREFS", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, def);
    }

    /**
     * Opens the vCard file with ACTION_VIEW and type "text/x-vcard". When an activity from
     * "com.android.contacts" whose class name contains "ImportVCardActivity" is found, the intent
     * is pinned to that package. If none matches or the query throws, the intent stays implicit.
     * Any failure to start the activity shows a short toast.
     */
    public void openVcardFile(File file, Context ctx) {
        try {
            Logger.info("Contact File: " + file.getAbsolutePath());

            String extension = "vcf";
            String type = null;
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "text/x-vcard");
            try {
                if (getPackageManager() != null) {
                    List<ResolveInfo> info = getPackageManager().queryIntentActivities(intent, 0);
                    if (info != null) {
                        // The loop stops at the first matching activity, so later matches are
                        // never considered.
                        for (Iterator<ResolveInfo> iter = info.iterator(); iter.hasNext(); ) {
                            ResolveInfo ri = iter.next();
                            ActivityInfo ai = ri.activityInfo;

                            if (ai != null && ai.packageName != null && ai.name != null) {
                                String packageName = ai.packageName;
                                String className = ai.name;

                                if (packageName.equals("com.android.contacts") && className.contains("ImportVCardActivity")) {
                                    intent.setPackage(packageName);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.import_contact_failed), Toast.LENGTH_SHORT).show();
        }
    }

	public void onPeerUpdated(Peer localPeer, Peer remotePeer) { }

    /**
     * Each call starts a new thread. Wi-Fi is turned on first if it is off. If a home SSID is
     * stored, the thread connects to it unless the current network already contains that name and
     * does not start with "ADLDD-". If no home SSID is stored and the current SSID starts with
     * "ADLDD-", that network's saved configuration is removed instead.
     */
    public void reconnectHomeWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("Thread reconnect to home wifi started.");
                final WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                if (!wm.isWifiEnabled()) {
                    wm.setWifiEnabled(true);
                }

                final String homeWifi = deviceSettings.getString("home_wifi", null);
                String currentSSID = null;
                // -1 means no configured network matched the current SSID; it is checked before
                // removeNetwork.
                int hotspotNetworkId = -1;

                List<WifiConfiguration> wifiConfigs = wm.getConfiguredNetworks();
                if (wm.getConnectionInfo() != null && wm.getConnectionInfo().getSSID() != null) {
                    currentSSID = wm.getConnectionInfo().getSSID();
                }

                Logger.info("in check and reconnect current wifi: " + currentSSID + " home ssid: " + homeWifi);
                if (homeWifi != null) {
                    // Matching uses contains, so a stored name "Home" also matches "Home5G"; the
                    // same rule picks the network in the loop below.
                    if (currentSSID != null && !currentSSID.startsWith("ADLDD-") && currentSSID.contains(homeWifi)) {
                        Logger.info("Phone has already connected --> do nothing");
                    } else {
                        if (wifiConfigs != null) {
                            for (WifiConfiguration wifiConfig : wifiConfigs) {
                                if (wifiConfig != null && wifiConfig.SSID != null) {
                                    Logger.info("List SSID: " + wifiConfig.SSID);

                                    if (wifiConfig.SSID.contains(homeWifi)) {
                                        // Passing true disables all other configured networks so
                                        // the device connects to this one. Returning here means
                                        // only the first matching configuration is used.
                                        boolean ret = wm.enableNetwork(wifiConfig.networkId, true);
                                        Logger.info("Reconnect to WiFi: " + wifiConfig.SSID + ", ret? " + ret);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (currentSSID != null && currentSSID.startsWith("ADLDD-")) {
                        if (wifiConfigs != null) {
                            for (WifiConfiguration wifiConfig : wifiConfigs) {
                                if (wifiConfig != null && wifiConfig.SSID != null) {
                                    Logger.info("List SSID: " + wifiConfig.SSID);

                                    if (wifiConfig.SSID.contains(currentSSID)) {
                                        hotspotNetworkId = wifiConfig.networkId;
                                        break;
                                    }
                                }
                            }
                        }

                        if (hotspotNetworkId != -1) {
                            boolean ret = wm.removeNetwork(hotspotNetworkId);
                            Logger.info("Remove network id: " + hotspotNetworkId + ", ret? " + ret);
                            // saveConfiguration persists the removal to the stored network list;
                            // its result is only logged.
                            Logger.info("Save configuration? " + wm.saveConfiguration());
                        }
                    } else {
                        Logger.info("Current SSID: " + currentSSID + ", do nothing here.");
                    }
                }
            }
        }).start();
    }
}
