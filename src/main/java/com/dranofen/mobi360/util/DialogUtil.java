package com.dranofen.mobi360.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mobitool.mobi360.R;

public class DialogUtil {

    /**
     * Shows a message with an OK button, and a Cancel button when negativeListener is not null.
     * cancelListener runs when the dialog is cancelled (back key).
     */
    public static AlertDialog showDialog(Context context, String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setOnCancelListener(cancelListener);
        if (negativeListener != null) {
            builder.setNegativeButton(R.string.cancel, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a message with a single OK button.
     */
    public static AlertDialog showMessageDialog(Context context, String message,
                                                DialogInterface.OnClickListener okListener,
                                                DialogInterface.OnCancelListener cancelListener) {
        return showDialog(context, message, okListener, null, cancelListener);
    }
}
