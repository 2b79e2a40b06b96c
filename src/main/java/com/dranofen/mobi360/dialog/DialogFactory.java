/*
 * Builds Android dialogs from plain arguments without showing them; the caller must call show on
 * the result. createAlertDialog adds a positive or negative button only when its text is non-null
 * and falls back to a listener that just dismisses the dialog when none is given.
 * createProgressDialog sets only the message and the cancel behaviour.
 */
package com.dranofen.mobi360.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogFactory {

    public static AlertDialog createAlertDialog(Context context,
                                                CharSequence message,
                                                String positiveButton,
                                                DialogInterface.OnClickListener positiveOnClickListener,
                                                String negativeButton,
                                                DialogInterface.OnClickListener negativeOnClickListener,
                                                boolean isCancelable,
                                                boolean isCanceledOnTouchOutside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // isCancelable governs the back button; touches outside the dialog are set separately
        // after create.
        builder.setCancelable(isCancelable);

        // A null label means no positive button at all, even if a listener was passed.
        if(positiveButton != null) {
            if(positiveOnClickListener != null) {
                builder.setPositiveButton(positiveButton, positiveOnClickListener);
            }
            else {
                builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }

        if(negativeButton != null) {
            if(negativeOnClickListener != null) {
                builder.setNegativeButton(negativeButton, negativeOnClickListener);
            }
            else {
                builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }

        AlertDialog result = builder.create();
        // Called on the built dialog because the builder has no setting for outside touches.
        result.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

        return result;
    }

    public static ProgressDialog createProgressDialog(Context context,
                                                      CharSequence message,
                                                      boolean isCancelable,
                                                      boolean isCanceledOnTouchOutside) {
        ProgressDialog result = new ProgressDialog(context);
        result.setMessage(message);
        result.setCancelable(isCancelable);
        result.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

        return result;
    }

}
