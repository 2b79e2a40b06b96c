/*
 * Shows a bottom-anchored, full-width dialog asking the user to accept or refuse a transfer
 * request from a named device. newInstance stores the device name, IP address and port in the
 * fragment arguments so they survive recreation; only the name is read here. onAttach casts the
 * host activity to NoticeDialogListener, and the two buttons forward the fragment itself to that
 * listener's callbacks.
 */
package com.dranofen.mobi360.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mobitool.mobi360.R;

public class TransferRequestDialog extends DialogFragment {

    NoticeDialogListener listener;

    /**
     * Arguments go into a Bundle instead of fields because the framework recreates fragments
     * through the empty constructor and restores only the Bundle.
     */
    public static TransferRequestDialog newInstance(String name, String ipAddress, int port) {
        TransferRequestDialog dialog = new TransferRequestDialog();
        Bundle args = new Bundle();
        args.putString("device_name", name);
        args.putString("ip", ipAddress);
        args.putInt("port", port);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement NoticeDialogListener makes attaching fail with a
            // ClassCastException naming the activity.
            listener = (NoticeDialogListener) activity;
        }
        catch(ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads from the arguments set in newInstance; a fragment created another way has no
        // arguments, and this call would throw.
        String name = getArguments().getString("device_name");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.apply_verfication_tv, name))
                .setPositiveButton(getActivity().getString(R.string.request_agree), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(TransferRequestDialog.this);
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.request_refuse), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User refused the request
                        listener.onDialogNegativeClick(TransferRequestDialog.this);
                    }
                });

        // Create the AlertDialog object and return it
        Dialog result = builder.create();
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.windowAnimations = R.animator.anim;

        wmlp.copyFrom(result.getWindow().getAttributes());
        // With the dialog's own attributes copied in, full width and bottom gravity make it span
        // the screen at the bottom edge.
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        result.getWindow().setAttributes(wmlp);

        return result;
    }
}
