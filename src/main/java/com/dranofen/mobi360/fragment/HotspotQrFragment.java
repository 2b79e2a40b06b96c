/*
 * Lets this phone host a group by showing a QR code that other phones scan to join. On resume it
 * either encodes the current Wi-Fi address at once or turns on a hotspot. In the hotspot case, one
 * background thread waits for the hotspot while another polls it for clients. The shared running
 * flag lets the close button, the back button and onPause stop both threads. A client found by the
 * scan, or a FIRST_PEER_ADDED local broadcast, restarts the server and tells the hosting activity,
 * while close and back report the connection as interrupted.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.fendatro.net.wifi.WifiApHelper;
import com.fendatro.net.wifi.WifiClientInfo;
import com.fendatro.qrcode.DeviceInfo;
import com.fendatro.qrcode.QrCodeManager;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class HotspotQrFragment extends Fragment implements WifiApHelper.IWifiApClientScanListener {

	/**
	 * Holds the views found in onCreateView so that the runnables posted later can reach them.
	 */
	private class CreateViews {
		public ImageView animView;
		public TextView statusText;
		public TextView captionText;
		public LinearLayout instructionLayout;
		public TextView step1Text;
		public TextView step2Text;
	}

	private CreateViews views = new CreateViews();
	/**
	 * The hosting activity, cast in onAttach and cleared in onDetach; both notify methods do
	 * nothing while it is null.
	 */
	private CreateGroupFragment.OnCreateGroupFragmentListener listener;
	/**
	 * Fallback used until onCreate measures the display; the QR code size is derived from it.
	 */
	private int screenWidth = 300;
	private WifiManager wifiManager;
	private WifiApHelper wifiApHelper;
	/**
	 * The client list from the most recent hotspot scan.
	 */
	private List<WifiClientInfo> scanResults;
	// use to control scanning query and the wait for the hotspot; cleared by close, back and onPause
	private boolean running;

	/**
	 * One Gson instance shared by every instance of this fragment, used to encode DeviceInfo.
	 */
	private final static Gson gson = new Gson();

	public HotspotQrFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wifiApHelper = new WifiApHelper(getActivity().getApplicationContext());
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		screenWidth = getScreenWidth();
	}

	private int getScreenWidth() {
		// Stays 300 when the fragment has no activity to measure.
		int width = 300;
		if (getActivity() != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			width = displayMetrics.widthPixels;
		}
		Logger.debug("Screen width: " + width);
		return width;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_create_group, container, false);

		views.animView = (ImageView) fragmentView
				.findViewById(R.id.create_success_anim);
		views.statusText = (TextView) fragmentView
				.findViewById(R.id.create_status);
		views.captionText = (TextView) fragmentView
				.findViewById(R.id.bump_iv_caption);
		views.instructionLayout = (LinearLayout) fragmentView
				.findViewById(R.id.linear_instruction);
		views.step1Text = (TextView) fragmentView.findViewById(R.id.cnt_step_tv1);
		views.step2Text = (TextView) fragmentView.findViewById(R.id.cnt_step_tv2);
		return fragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast here makes a host that lacks the interface fail at attach time, with a
			// message naming the activity.
			listener = (CreateGroupFragment.OnCreateGroupFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCreateGroupFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public void bindBackButton() {
		if(getView() != null) {
			RelativeLayout btnBack = (RelativeLayout) getView().findViewById(
					R.id.btn_title_back);

			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops both background threads, turns the hotspot off only if it is on,
						// and reports the interruption. It then closes the activity with the
						// in_left_right enter animation.
						running = false;
						if (wifiApHelper != null && wifiApHelper.isHotspotEnabled())
							wifiApHelper.enableHotspot(false);
						notifyConnectionInterrupted();

						if (HotspotQrFragment.this.getActivity() != null) {
							HotspotQrFragment.this.getActivity().finish();
							HotspotQrFragment.this.getActivity()
									.overridePendingTransition(
											R.animator.in_left_right, 0);
						}
					}
				});
			}
		}
	}

	private void notifyClientJoined() {
		if (listener != null) {
            // The server restarts before the activity is told, and only while a listener is
            // attached.
            AppController.instance.restartServer();
			listener.onClientJoined();
		}
	}

	private void notifyConnectionInterrupted() {
		if (listener != null) {
			listener.onConnectionInterrupted();
		}
	}

	// The app's server sends this when a phone adds itself to this group, on Wi-Fi as on the hotspot.
	private BroadcastReceiver peerAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyClientJoined();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		bindBackButton();
		bindCloseButton();
		AppController.localBroadcastManager.registerReceiver(peerAddedReceiver,
				new IntentFilter("com.dranofen.com.dranofen.mobi360.FIRST_PEER_ADDED"));

		// With Wi-Fi connected, the QR code is generated at once using the Wi-Fi address.
		// Otherwise a hotspot is started, client polling begins, and the code is generated once
		// the hotspot is up. When the system refuses the hotspot, nothing is waited for.
		if(wifiApHelper.isWifiConnected()) {
			Logger.info("WiFi is connected, create QR code");
			views.statusText.setText(getText(R.string.create_connect_success));
			showConnectingAnim(true);
			views.captionText.setText(getString(R.string.create_create_ing2, AppController.deviceSettings.getDeviceName()));
			generateQrCode();
		}
		else {
			Logger.info("WiFi is not connected, create hotspot code");
			// pollHotspotClients must run first: it sets running to true before returning, and
			// waitForHotspot's loop exits at once while running is false. If the system refuses
			// the hotspot, neither thread starts.
			if (wifiApHelper.enableHotspot(true)) {
				pollHotspotClients();
				waitForHotspot();
			}
		}
	}

	private void waitForHotspot() {
		// Polls every 500 ms until the hotspot reports enabled, or until close, back or onPause clears
		// running. This runs on its own thread so the UI thread is not blocked.
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.info("Start check hotspot creating...");
				while (running && !wifiApHelper.isHotspotEnabled()) {
					Logger.info("Group creating...");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The loop ends either because the hotspot came up or because running was cleared,
				// and only the first case goes on to build the QR code.
				if (!running) {
					return;
				}

				Logger.info("Group created, local ip: " + StorageUtils.getLocalIpAddress(AppController.instance.getApplicationContext()));

				// getView is null once the view has been destroyed, and the UI update is dropped
				// in that case.
				if (getView() != null) {
					getView().post(new Runnable() {
						@Override
						public void run() {
							views.statusText.setText(getText(R.string.create_connect_success));
							showConnectingAnim(true);
							views.captionText.setText(getString(R.string.create_create_ing2, AppController.deviceSettings.getDeviceName()));
							generateQrCode();
						}
					});
				} else {
					Logger.info("May be create group fragment exited.");
				}
			}
		});

		waiter.start();
	}

	private void generateQrCode() {
		String ipAddress;
		String ssid;

		// The hotspot's own address and name win while it is on; otherwise the Wi-Fi address and
		// SSID are used.
		if(wifiApHelper.isHotspotEnabled()) {
			ipAddress = StorageUtils.getLocalIpAddress(AppController.instance.getApplicationContext());
			ssid = wifiApHelper.getHotspotSsid();
		}
		else {
			ipAddress = StorageUtils.getWifiIpAddress(AppController.instance.getApplicationContext());
			ssid = wifiApHelper.getWifiSsid();
		}

		// The device name fills both name fields. The port is fixed at 8080, and the Android id
		// identifies this device.
		DeviceInfo deviceInfo = new DeviceInfo(AppController.deviceSettings.getDeviceName(), AppController.deviceSettings.getDeviceName(),
				ipAddress, 8080,
				"android", AppController.instance.getAndroidId(), ssid);

		Logger.debug("QR code obj: " + deviceInfo);
		// The JSON form of DeviceInfo is the text encoded into the QR code.
		String msg = gson.toJson(deviceInfo);
		// Three fifths of the screen width, as a square: a 1080-pixel screen gives 648, and the
		// 300 fallback gives 180.
		int qrcodeSize = (int) (screenWidth * 3 / 5.0);
		Logger.debug("Start create QR code: size " + qrcodeSize + ", msg " + msg);
		QrCodeManager.getInstance().generateBitmapAsync(msg, BarcodeFormat.QR_CODE,
				qrcodeSize, qrcodeSize, new QrCodeManager.OnQrCodeGenerateListener() {
					@Override
					public void onCompleted(Bitmap qrCodeBitmap) {
						// The drawable is built in the callback but applied only through a post on
						// the view; without a view the result is dropped.
						if (getView() != null) {
							final Drawable qrCodeDrawable = new BitmapDrawable(getResources(), qrCodeBitmap);
							getView().post(new Runnable() {
								@Override
								public void run() {
									Logger.debug("onQrCodeGenerate completed");
									if (views.animView != null) {
										// Replaces the connecting animation that
										// showConnectingAnim set as the background.
										views.animView.setBackground(qrCodeDrawable);
									}

									// WifiInfo.getSSID returns ordinary network names in double
									// quotes, so they are stripped before display.
									String networkName = wifiApHelper.isHotspotEnabled() ?
											wifiApHelper.getHotspotSsid() : StorageUtils.removeQuotes(wifiManager.getConnectionInfo().getSSID());

									views.step1Text.setText(getString(R.string.instruction_join_group_1, networkName));
									String appName = getString(R.string.app_name);
									views.step2Text.setText(getString(R.string.instruction_join_group_2, appName));
									views.instructionLayout.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		AppController.localBroadcastManager.unregisterReceiver(peerAddedReceiver);
		// Ends the client polling and the wait for the hotspot; onResume starts them again.
		running = false;
	}

	private void bindCloseButton() {
		if(getView() != null) {
			TextView btnClose = (TextView) getView().findViewById(
					R.id.btn_close_conn);

			if (btnClose != null) {
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						running = false;
						// The same shutdown as the back button, except that the activity stays
						// open.
						if (wifiApHelper != null && wifiApHelper.isHotspotEnabled())
							wifiApHelper.enableHotspot(false);
						notifyConnectionInterrupted();
					}
				});
			}
		}
	}

	private void showConnectingAnim(boolean show) {
		if (show) {
			// The animation drawable becomes the view's background and is started from there.
			// Hiding clears the view's animation and removes the view from the layout.
			views.animView.setVisibility(ImageView.VISIBLE);
			views.animView
					.setBackgroundResource(R.drawable.create_connecting_anim);
			AnimationDrawable connectingAnim = (AnimationDrawable) views.animView
					.getBackground();
			connectingAnim.start();
		} else {
			views.animView.clearAnimation();
			views.animView.setVisibility(ImageView.GONE);
		}
	}

	private void pollHotspotClients() {
		// Set before the thread starts, so waitForHotspot and every later round see it as true.
		running = true;
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				// Sleeps in 2-second steps until the hotspot is up, then scans once, or ends once
				// running is cleared. The scan callback decides whether another round follows.
				while (true) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!running) {
						return;
					} else if (wifiApHelper.isHotspotEnabled()) {
						break;
					}
				}

				// Scans once; onWifiApScanCompleted decides whether another round follows.
				wifiApHelper.scanClients(true, HotspotQrFragment.this);
			}
		};

		new Thread(worker).start();
	}

	private void logScanResults(ArrayList<WifiClientInfo> result) {
		Logger.info("====================Begin Wifi hotspot ClientScanResult list=========================");
		// A null list is logged as NULL instead of being iterated.
		if (result != null) {
			for (int i = 0; i < result.size(); i++) {
				Logger.info(result.get(i).toString());
			}
		} else {
			Logger.info("NULL");
		}
		Logger.info("====================End Wifi hotspot ClientScanResult list===========================");
	}

	@Override
	public void onWifiApScanCompleted(ArrayList<WifiClientInfo> result) {
		scanResults = result;
		logScanResults(result);
		// Any client ends polling and reports a join on the UI thread. An empty result starts a
		// new round on a new thread, sleeping 2 seconds first, but only while running is still
		// set.
		if (scanResults.size() > 0) {
			if (getView() != null) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						notifyClientJoined();
					}
				});
			}
		} else if (running) {
			pollHotspotClients();
		}
	}
}
