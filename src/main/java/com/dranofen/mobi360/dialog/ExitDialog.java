package com.dranofen.mobi360.dialog;

import android.support.v4.app.DialogFragment;

/**
 * The quit dialog's type, which MainActivity's NoticeDialogListener callbacks tell apart from
 * TransferRequestDialog.
 */
public class ExitDialog extends DialogFragment {
}
