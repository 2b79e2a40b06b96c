/*
 * Shows a title-less dialog for editing the nickname. newInstance stores the current nickname in
 * the arguments, and onAttach takes the host activity as the listener. onCreateView then fills the
 * edit field and wires OK and Cancel to the listener's positive and negative callbacks, each
 * followed by dismiss.
 */
package com.dranofen.mobi360.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.mobitool.mobi360.R;

/**
 * Asks for a new nickname. The content is built in onCreateView, so the host can read et_nickname
 * through getView() when its NoticeDialogListener is called.
 */
public class ChangeNicknameDialog extends DialogFragment {

    NoticeDialogListener listener;

    /**
     * Arguments survive the fragment being recreated, so onCreateView can read the nickname back
     * under the key "nickname".
     */
    public static ChangeNicknameDialog newInstance(String nickname) {
        ChangeNicknameDialog dialog = new ChangeNicknameDialog();
        Bundle args = new Bundle();
        args.putString("nickname", nickname);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a NoticeDialogListener fails here, at attach time, with a message
            // naming the host.
            listener = (NoticeDialogListener) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so this comes
        // first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.change_nickname_dialog, container, false);

        EditText nicknameEdit = (EditText) view.findViewById(R.id.et_nickname);
        String nickname = getArguments().getString("nickname");
        nicknameEdit.setText(nickname);
        // A null nickname leaves the field empty; otherwise the cursor goes after the last
        // character, e.g. position 5 for "Alice".
        if (nickname != null) {
            nicknameEdit.setSelection(nickname.length());
        }

        Button okButton = (Button) view.findViewById(R.id.btn_nickname_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so the host receives the dialog before it
                // is taken down.
                listener.onDialogPositiveClick(ChangeNicknameDialog.this);
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_nickname_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogNegativeClick(ChangeNicknameDialog.this);
                dismiss();
            }
        });

        return view;
    }
}
