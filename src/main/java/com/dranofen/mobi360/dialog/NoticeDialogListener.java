/*
 * Callbacks a host activity must implement to learn which button was pressed on
 * TransferRequestDialog.
 */
package com.dranofen.mobi360.dialog;

import android.support.v4.app.DialogFragment;

public interface NoticeDialogListener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);

}
