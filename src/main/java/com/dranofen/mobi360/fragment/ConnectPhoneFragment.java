/*
 * Offers three ways to link with another phone: create a group, join one, or connect an iPhone.
 * Each choice is handed to the host activity through OnConnectPhoneFragmentListener. onAttach
 * takes the activity as that listener and onDetach drops it. onCreate builds the Wi-Fi helper and
 * a reusable "connect to Wi-Fi" dialog, and onStart wires the buttons. Joining goes straight to
 * the host only when Wi-Fi is connected; otherwise the dialog offers nearby groups instead.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendatro.net.wifi.WifiApHelper;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.util.Logger;

public class ConnectPhoneFragment extends Fragment {
	private String mFirstParam;
	private String mSecondParam;

	private OnConnectPhoneFragmentListener mListener;
	
	private WifiManager wifiManager = null;
	private WifiApHelper wifiApHelper = null;

	private Dialog notConnectedDialog = null;

	public ConnectPhoneFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without a bundle both params stay null.
		if (getArguments() != null) {
			mFirstParam = getArguments().getString("param1");
			mSecondParam = getArguments().getString("param2");
		}
		
		// getActivity() is non-null here because onAttach always runs before onCreate.
		wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		wifiApHelper = new WifiApHelper(getActivity().getApplicationContext());
		
		String title = getString(R.string.dlg_connect_to_a_wifi);
		// The dialog is built once and reused. handleJoinGroup shows it only when it is not
		// already showing, so repeated taps do not stack dialogs. OK leads to the Wi-Fi networks
		// of the groups nearby.
		notConnectedDialog = com.dranofen.mobi360.dialog.DialogFactory.createAlertDialog(getActivity(), title, getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onJoinNearbyGroup();
				}
			}
		}, null, null, false, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.create_connection, container, false);
	}

	private void notifyCreateGroup() {
		if (mListener != null) {
			mListener.onCreateGroup();
		}
	}
	
	private void handleJoinGroup() {
		// This connection check is the only thing that decides between a direct join and the
		// dialog.
		if (wifiApHelper.isWifiConnected()) {
			Logger.info("onJoinGroupPressed, WiFi is connected");
			if (mListener != null) {
				mListener.onJoinGroup();
			}
		} else {
			Logger.info("onJoinGroupPressed, WiFi is not connected");
			if (notConnectedDialog != null && !notConnectedDialog.isShowing()) {
	    		try {
	    			notConnectedDialog.show();
	    		} catch (Exception ex) {
	    			
	    		}
	    	}
		}
	}
	
	private void notifyConnectIphone() {
		if (mListener != null) {
			mListener.onConnectIphone();
		}
	}

	private void bindLinkButton() {
		// Looks the button up in the activity's view tree, not the fragment's own view. The layout
		// must be attached and contain this id by onStart, or setOnClickListener fails on null.
		TextView btnLink = (TextView)getActivity().findViewById(R.id.btn_easytransfer_link);
		btnLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyCreateGroup();
			}
		});
	}
	
	private void bindJoinButton() {
		TextView btnJoin = (TextView)getActivity().findViewById(R.id.btn_easytransfer_join);
		btnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleJoinGroup();
			}
		});
	}
	
	private void bindIosButton() {
		TextView btnIos = (TextView)getActivity().findViewById(R.id.btn_conn_ios);
		btnIos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyConnectIphone();
			}
		});
	}
	
	/**
	 * Unlike the other binders, this tolerates a layout without the back button and then simply
	 * leaves it unbound.
	 */
	public void bindBackButton() {
		RelativeLayout btnBack = (RelativeLayout)getActivity().findViewById(R.id.btn_title_back);
		 if (btnBack != null) {
			 btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes first, then sets the transition: the incoming screen uses
					// in_left_right and 0 means no exit animation.
					getActivity().finish();
					getActivity().overridePendingTransition(R.animator.in_left_right, 0);
				}
			});
		 }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement the listener fails here with a
		// ClassCastException, when the fragment is attached.
		try {
			mListener = (OnConnectPhoneFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The views exist by onStart. Each restart binds new click listeners, which replace the
		// previous ones rather than adding to them.
		bindBackButton();
		bindLinkButton();
		bindJoinButton();
		bindIosButton();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Every notify path checks for null, so taps after detach are dropped.
		mListener = null;
	}


	public interface OnConnectPhoneFragmentListener {
		public void onCreateGroup();
		public void onJoinGroup();
		public void onConnectIphone();
		public void onJoinNearbyGroup();
	}

}
