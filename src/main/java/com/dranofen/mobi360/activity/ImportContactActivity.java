package com.dranofen.mobi360.activity;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.ContactImportAdapter;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;

import java.io.IOException;

/**
 * Lists the cards of a vCard file, given as a file path or as a content URI string in the extras,
 * and imports the ticked ones. Cards whose number is already on the phone or earlier in the file
 * start unticked and are marked as duplicates. Import writes the ticked cards to a new vCard file
 * and hands it to the system's contacts importer.
 */
public class ImportContactActivity extends BaseActivity {
    private ListView contactListView;
    private TextView summaryText;
    private TextView emptyText;
    private CheckBox checkAllBox;
    private CheckBox checkDuplicatesBox;
    private Button importButton;
    private ProgressDialog progressDialog;

    private ContactImportAdapter adapter;
    /**
     * Set while the check boxes are synced with the list, so their listeners do not act on it.
     */
    private boolean syncingChecks = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_contact);
        bindBackButton();

        contactListView = (ListView) findViewById(R.id.import_contact_list);
        summaryText = (TextView) findViewById(R.id.text_import_contact_summary);
        emptyText = (TextView) findViewById(R.id.text_import_contact_empty);
        checkAllBox = (CheckBox) findViewById(R.id.checkbox_import_all);
        checkDuplicatesBox = (CheckBox) findViewById(R.id.checkbox_import_duplicates);
        importButton = (Button) findViewById(R.id.btn_import_contact);

        setupButtons();

        // A URI comes from the restore screen's document picker, a path from received or
        // Bluetooth files. The adapter reads the URI when both are given.
        String filePath = getIntent().getStringExtra("com.dranofen.mobi360.activity.extra_string_file_path");
        String uriString = getIntent().getStringExtra("com.dranofen.mobi360.activity.extra_string_uri");
        Uri fileUri = (uriString != null ? Uri.parse(uriString) : null);
        Logger.info("Import contact, file path: " + filePath + ", uri: " + uriString);

        loadContacts(filePath, fileUri);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    /**
     * The adapter reads the phone's contacts and the whole file while it is built, so it is built
     * off the main thread and attached to the list afterwards.
     */
    private void loadContacts(final String filePath, final Uri fileUri) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ResourceUtil.getString(this, R.string.activity_import_contact_loading));
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContactImportAdapter loaded = new ContactImportAdapter(ImportContactActivity.this, filePath, fileUri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (!isFinishing()) {
                            showContacts(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    private void showContacts(ContactImportAdapter loaded) {
        adapter = loaded;
        Logger.debug("Import contact, total: " + adapter.getCount() + ", duplicated: " + adapter.getDuplicateCount());
        // Every tick in a row notifies the adapter, which keeps the summary and check boxes in
        // step with the list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshState();
            }
        });
        contactListView.setAdapter(adapter);
        emptyText.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        refreshState();
    }

    private void refreshState() {
        int total = adapter.getCount();
        int duplicates = adapter.getDuplicateCount();
        int checked = adapter.getCheckedCount();

        summaryText.setText(ResourceUtil.getStringWithArgs(this, R.string.activity_import_contact_summary, total, duplicates));
        importButton.setText(ResourceUtil.getStringWithArgs(this, R.string.activity_import_contact_import_count, checked));
        importButton.setEnabled(checked > 0);

        syncingChecks = true;
        checkAllBox.setEnabled(total > 0);
        checkAllBox.setChecked(total > 0 && checked == total);
        checkDuplicatesBox.setEnabled(duplicates > 0);
        checkDuplicatesBox.setChecked(duplicates > 0 && adapter.getCheckedDuplicateCount() == duplicates);
        syncingChecks = false;
    }

    private void setupButtons() {
        checkAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (syncingChecks || adapter == null) {
                    return;
                }
                adapter.setAllChecked(isChecked);
                String message = String.format(isChecked
                                ? ResourceUtil.getString(ImportContactActivity.this, R.string.selected_all_contacts_message)
                                : ResourceUtil.getString(ImportContactActivity.this, R.string.unselected_all_contacts_message),
                        adapter.getCount());
                Toast.makeText(ImportContactActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

        checkDuplicatesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (syncingChecks || adapter == null) {
                    return;
                }
                adapter.setDuplicatesChecked(isChecked);
                String message = String.format(isChecked
                                ? ResourceUtil.getString(ImportContactActivity.this, R.string.selected_duplicated_contacts_message)
                                : ResourceUtil.getString(ImportContactActivity.this, R.string.unselected_duplicated_contacts_message),
                        adapter.getDuplicateCount());
                Toast.makeText(ImportContactActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null || adapter.getCheckedCount() == 0) {
                    Toast.makeText(ImportContactActivity.this,
                            ResourceUtil.getString(ImportContactActivity.this, R.string.activity_import_contact_none_checked),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Logger.info("Import contact, checked: " + adapter.getCheckedCount());
                try {
                    // Writes the ticked cards and opens the file with the system importer.
                    adapter.exportChecked();
                    setResult(RESULT_OK);
                    finish();
                } catch (IOException e) {
                    Logger.error("Import contact failed: " + e.getMessage());
                    Toast.makeText(ImportContactActivity.this,
                            ResourceUtil.getString(ImportContactActivity.this, R.string.import_contact_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // Ignore the exception, could be window leak exception
            }
        }
    }
}
