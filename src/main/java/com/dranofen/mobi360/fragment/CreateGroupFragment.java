/*
 * Turns this device into a Wi-Fi hotspot and waits for another device to join it. onStart switches
 * client Wi-Fi off, enables the hotspot, and starts two background threads. One thread scans for
 * clients and the other updates the status view once the hotspot is up. Both threads read the
 * shared scanning flag. onStop, the back button and the close button clear it, which ends both
 * loops. The first scan that finds a client restarts the server and tells the host activity on the
 * UI thread, while an empty scan starts another while scanning stays true.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendatro.net.wifi.WifiApHelper;
import com.fendatro.net.wifi.WifiClientInfo;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupFragment extends Fragment implements WifiApHelper.IWifiApClientScanListener {
	private OnCreateGroupFragmentListener mListener;
	
	private WifiApHelper wifiApHelper;
	
	/**
	 * Set by startClientScan and cleared by stopScanning or either button. The background loops
	 * stop at their next check once it is false.
	 */
	private boolean scanning;
	
	/**
	 * Holds the most recent client list reported by onWifiApScanCompleted.
	 */
	private List<WifiClientInfo> clientScanResults;

	public CreateGroupFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wifiApHelper = new WifiApHelper(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_group, container, false);
	}
	
	private void notifyClientJoined() {
		if (mListener != null) {
			// The server restart and the callback both happen only while a listener is attached.
			// After detach, a found client triggers neither.
			AppController.instance.restartServer();
			mListener.onClientJoined();
		}
	}
	
	private void notifyConnectionInterrupted() {
		if (mListener != null) {
			mListener.onConnectionInterrupted();
		}
	}
	
	public void bindBackButton() {
		// getView() is null before onCreateView or after the view is destroyed; binding is then
		// skipped.
		if (getView() == null) {
			return;
		}
		RelativeLayout btnBack = (RelativeLayout)getView().findViewById(R.id.btn_title_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears scanning before anything else so both background threads wind down.
					// It then turns the hotspot off only if it is up, informs the host, and leaves
					// the screen.
					scanning = false;
					if (wifiApHelper != null && wifiApHelper.isHotspotEnabled()) {
						wifiApHelper.enableHotspot(false);
					}
					notifyConnectionInterrupted();
					if (getActivity() != null) {
						getActivity().finish();
						getActivity().overridePendingTransition(R.animator.in_left_right, 0);
					}
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		bindBackButton();
		
		WifiManager manager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		
		// Client Wi-Fi is switched off before the hotspot is requested, since many devices cannot
		// run both at once.
		if (manager.isWifiEnabled()) {
			manager.setWifiEnabled(false);
		}
		
		wifiApHelper.enableHotspot(true);
		
		// Must run before the watcher thread below starts, because it sets scanning to true.
		// Otherwise the watcher could see false and return at once.
		startClientScan();
		
		bindCloseButton();
		
		// Polls every 500 ms until the hotspot reports enabled, or until onStop or either button
		// switches scanning off.
		new Thread(new Runnable(){
            public void run(){
            	Logger.info("Start check hotspot creating...");
                while (scanning && !wifiApHelper.isHotspotEnabled()) {
                	Logger.info("Group creating...");
                	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                } 
                // The loop also ends when scanning is cleared; in that case the success UI is not
                // shown.
                if (!scanning) {
                	return;
                }
                
                Logger.info("Group created.");
                
                if (getView() != null) {
	                // Views may only be touched on the UI thread, so the update is posted to the
	                // fragment's view.
	                getView().post(new Runnable() {
						@Override
						public void run() {
							((TextView)getView().findViewById(R.id.create_status)).setText(getText(R.string.create_connect_success));
							ImageView ivAnim = (ImageView)getView().findViewById(R.id.create_success_anim);
							ivAnim.setVisibility(View.VISIBLE);
							// The background comes from an animation resource, so getBackground()
							// yields an AnimationDrawable. It can only be started after it is set.
							ivAnim.setBackgroundResource(R.drawable.create_connecting_anim);
							AnimationDrawable frameAnimation = (AnimationDrawable) ivAnim.getBackground();
					        frameAnimation.start();
					        TextView caption = (TextView)getView().findViewById(R.id.bump_iv_caption);
					        caption.setVisibility(View.VISIBLE);
					        // The caption string is a format pattern; the device name from the
					        // settings fills its placeholder.
					        caption.setText(String.format(getString(R.string.create_create_ing2), AppController.deviceSettings.getDeviceName()));
						}
					});
                } else {
                	Logger.info("May be create group fragment exited.");
                }
            }
        }).start();
	}
	
	private void bindCloseButton() {
		if (getView() == null) {
			return;
		}
		TextView btnClose = (TextView)getView().findViewById(R.id.btn_close_conn);
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same shutdown as the back button, but the activity stays open for the host
					// to handle.
					scanning = false;
					if (wifiApHelper != null && wifiApHelper.isHotspotEnabled()) {
						wifiApHelper.enableHotspot(false);
					}
					notifyConnectionInterrupted();
				}
			});
		}
	}
	
	/**
	 * Each call starts a new thread that sleeps in 2 s steps until the hotspot is up and then runs
	 * one scan, or ends once scanning is switched off. With no clients, rescans chain through
	 * onWifiApScanCompleted, giving roughly one scan every 2 s plus scan time while scanning stays
	 * true.
	 */
	private void startClientScan() {
		// Set before the thread starts, so the loop's first check already sees true.
		scanning = true;
		
		Runnable clientScanTask = new Runnable() {
			
			@Override
			public void run() {
				// Wait until the hotspot is up, then scan for clients; end once scanning is switched off
				while (true) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checked after each 2 s sleep, so a stop can take up to 2 s to end this
					// thread. For example, clearing scanning 0.5 s into a sleep ends it 1.5 s
					// later.
					if (!scanning) {
						return;
					} else if (wifiApHelper.isHotspotEnabled()) {
						break;
					}
				}
				
				// Results arrive in onWifiApScanCompleted with this fragment as the listener.
				wifiApHelper.scanClients(true, CreateGroupFragment.this);
			}
		};
		
		new Thread(clientScanTask).start();
	}
	
	private void stopScanning() {
		scanning = false;
	}
	
	private void logScanResults(ArrayList<WifiClientInfo> clients) {
		Logger.info("====================Begin Wifi hotspot ClientScanResult list=========================");
		// A null result list is logged as "NULL" between the two banner lines.
		if (clients != null) {
			for (int i = 0; i < clients.size(); i++) {
				Logger.info(clients.get(i).toString());
			}
		} else {
			Logger.info("NULL");
		}
		Logger.info("====================End Wifi hotspot ClientScanResult list===========================");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Looked up through the activity's views; a missing view is skipped.
		ImageView ivAnim = (ImageView)getActivity().findViewById(R.id.create_success_anim);
		if (ivAnim != null) {
			ivAnim.clearAnimation();
		}
		// Ends the hotspot watcher and any pending client scan; the hotspot itself is left as it
		// is.
		stopScanning();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnCreateGroupFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Implemented by the host activity to be notified when a client joins
	 * the group or the connection is interrupted.
	 */
	public interface OnCreateGroupFragmentListener {
		public void onClientJoined();
		public void onConnectionInterrupted();
	}

	@Override
	public void onWifiApScanCompleted(ArrayList<WifiClientInfo> clients) {
		clientScanResults = clients;
		
		logScanResults(clients);
		
		if (clients.size() > 0) {
			if (getView() != null) {
				// Hands the result to the UI thread. If the view is already gone, no join is
				// reported.
				getView().post(new Runnable() {
					@Override
					public void run() {
						notifyClientJoined();
					}
				});
			}
		} else {
			// Once scanning is cleared, an empty result from a scan already running ends the chain
			// instead of rescanning.
			if (scanning) {
				startClientScan();
			}
		}
	}

}
