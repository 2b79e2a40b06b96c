/*
 * Runs a screen that either advertises this device's HTTP server over network service discovery or
 * searches for such services and asks a found peer to start a data exchange. The link button shows
 * page 1 and registers the service. The join button shows page 2 and starts discovery; each found
 * service is resolved, and a resolved address that is not this device gets a request sent from a
 * peer built for the local device. A reply with status 200 closes the screen. While resumed, a
 * local broadcast with the replicate action opens the selection screen with the ip and port it
 * carries. The advertising and searching flags are shared by the click handlers and listeners, so
 * onDestroy only ends what this screen started.
 */
package com.dranofen.mobi360.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.fendatro.net.nsd.NsdHelper;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.NetworkUtil;
import com.dranofen.mobi360.http.server.HttpServer;

public class PhoneReplicateActivity extends BaseActivity{
	private ViewFlipper pageFlipper;
	private TextView titleView;
	
	private NsdHelper nsdHelper;
	/** Set while this screen's service is registered or its search runs, so onDestroy ends them. */
	private boolean advertising, searching;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.data_exchange_activity);
		pageFlipper = (ViewFlipper)findViewById(R.id.pr_viewflipper);
		titleView = (TextView)findViewById(R.id.titleBar_tv);
		bindBackButton();
		setupButtons();
		nsdHelper = new NsdHelper(this.getApplicationContext());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flags keep these calls to listeners whose registration or search was started and not
		// since ended or failed.
		if (advertising) nsdHelper.unregisterService(registrationListener);
		if (searching) nsdHelper.stopServiceDiscovery(discoveryListener);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts only reach this screen while it
		// is in the foreground.
		AppController.localBroadcastManager.unregisterReceiver(this.replicateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// The action string must match the sender's exactly, or the receiver never fires.
		intentFilter.addAction("com.dranofen.com.dranofen.mobi360.PHONE_REPLICATE_ACTION");
		AppController.localBroadcastManager.registerReceiver(replicateReceiver, intentFilter);
	}
	private void setupButtons() {
		TextView linkBtn = (TextView)findViewById(R.id.btn_easytransfer_link);
		linkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageFlipper.setDisplayedChild(1);
				// The port of the shared HTTP server instance is the one advertised, so peers that
				// find this service reach that server.
				int port = HttpServer.getInstance(PhoneReplicateActivity.this.getApplicationContext()).getPort();
				// Set before registering, and cleared again in onRegistrationFailed if
				// registration does not succeed.
				advertising = true;
				nsdHelper.registerService(port, registrationListener);
			}
		});
		
		TextView joinBtn = (TextView)findViewById(R.id.btn_easytransfer_join);
		joinBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pressing join again while page 2 is shown would otherwise start a second search
				// with the same listener.
				if (pageFlipper.getDisplayedChild() != 2) {
					titleView.setText(R.string.join_group);
					pageFlipper.setDisplayedChild(2);
					searching = true;
					nsdHelper.discoverServices(discoveryListener);
				}
			}
		});
	}
	
	private BroadcastReceiver replicateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("Receive intent: " + intent.getStringExtra("ip") + ":" + intent.getIntExtra("port", 0));
			// The multicast lock is released before this screen hands off and finishes.
			nsdHelper.releaseMulticastLock();
			Intent selectionIntent = new Intent(PhoneReplicateActivity.this, PhoneRelicateSelectionActivity.class);
			String ipStr = intent.getStringExtra("ip");
			// A broadcast without a port extra passes 0 on to the selection screen.
			int port = intent.getIntExtra("port", 0);
			selectionIntent.putExtra("ip", ipStr);
			selectionIntent.putExtra("port", port);
			startActivity(selectionIntent);
			// Finishing here also runs onDestroy, which withdraws the service if it is still
			// advertised.
			PhoneReplicateActivity.this.finish();
		}
	};
	private NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
		@Override
		public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			Logger.info("Register bonjour service failed. Code " + errorCode);
			// Cleared so onDestroy does not try to unregister a service that never registered.
			advertising = false;
		}
		@Override
		public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			Logger.info("Unregister bonjour failed.");
			
		}
		@Override
		public void onServiceRegistered(final NsdServiceInfo serviceInfo) {
			Logger.info("Register service OK");
			Logger.info("Service info " + serviceInfo);
			// Discovery callbacks do not arrive on the UI thread, so all view changes are posted
			// to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					titleView.setText(R.string.create_group);
					TextView statusTitle = (TextView)findViewById(R.id.create_status);
					statusTitle.setText(PhoneReplicateActivity.this.getText(R.string.create_connect_success));
					ImageView animView = (ImageView)findViewById(R.id.create_success_anim);
					animView.setVisibility(View.VISIBLE);
					animView.setBackgroundResource(R.drawable.create_connecting_anim);
					// The cast relies on the background just set from the connecting animation
					// resource.
					AnimationDrawable animation = (AnimationDrawable)animView.getBackground();
					animation.start();
					
					TextView creatingCaption = (TextView)findViewById(R.id.bump_iv_caption);
					creatingCaption.setVisibility(View.VISIBLE);
					
					// The caption's format string gets the device name from the device settings.
					creatingCaption.setText(String.format(getString(R.string.create_create_ing2), AppController.deviceSettings.getDeviceName()));
					
					TextView closeBtn = (TextView)findViewById(R.id.btn_close_conn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Returns to the first page, withdraws the service and restores its title.
							pageFlipper.setDisplayedChild(0);
							nsdHelper.unregisterService(registrationListener);
							// Cleared after unregistering so onDestroy does not withdraw the
							// service a second time.
							advertising = false;
							titleView.setText(R.string.action_exchange_phone);
						}
					});
				}
			});
		}
		@Override
		public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
			Logger.info("Bonjour service name " + serviceInfo.getServiceName() + " unregistered.");
			
		}
	};
	private NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
		
		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			
		}
		
		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			String serviceIp = serviceInfo.getHost().toString();
			serviceIp = serviceIp.replace("/", "");
			Logger.info("Service name: " + serviceInfo.getServiceName() + " IP: " + serviceIp);
			// Skip the service published by this device itself
			if (serviceIp.equalsIgnoreCase(NetworkUtil.getHotspotIpAddress()) || serviceIp.equalsIgnoreCase("127.0.0.1")) {
				return;
			}
			Logger.info("Service ip and port: " + serviceIp + ":" + serviceInfo.getPort());
			// The found peer gets "TEMP" for both of its name fields; only its address and port
			// are known at this point.
			final Peer client = new Peer(serviceIp, serviceInfo.getPort(), "TEMP", "TEMP");
			
			final Peer hostPeer = Peer.fromLocalDevice();
			hostPeer.sendDataExchange(client, new FutureCallback<JsonObject>() {
				
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					handleStatus(e, result);
				}

				public void handleStatus(Exception ex, JsonObject result){
					// A failed request has no reply, and leaves the screen open.
					if (ex != null) {
						Logger.info("Data exchange request failed: " + ex);
						return;
					}
					JsonElement status = result.get("status");
					Logger.info("Result is " + result.toString() + " status: " + status);
					// A missing status or any value other than 200 leaves the screen open so other
					// found services can still be tried.
					if (status != null && status.getAsInt() == 200) {
						PhoneReplicateActivity.this.finish();
					}
				}
			});
		}
	};
	private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
		
		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			// Cleared so onDestroy does not stop a search that never started.
			searching = false;
		}
		
		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {
			
		}
		
		@Override
		public void onServiceLost(NsdServiceInfo serviceInfo) {
			
		}
		
		@Override
		public void onServiceFound(NsdServiceInfo serviceInfo) {
			Logger.info("Found service at " + serviceInfo);
			// Every found service is resolved with the one shared resolveListener, which filters
			// out this device's own address.
			PhoneReplicateActivity.this.nsdHelper.resolveService(serviceInfo, resolveListener);
		}
		
		@Override
		public void onDiscoveryStopped(String serviceType) {

		}
		
		@Override
		public void onDiscoveryStarted(String serviceType) {
			
		}
	};
}
