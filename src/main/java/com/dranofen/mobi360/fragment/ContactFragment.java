/*
 * Shows the device's contacts in a selectable list and lets the user tick or untick them in bulk
 * through three filter checkboxes. When the user confirms a sync, it deletes every contact left
 * unselected. Loading goes through ContactsQueryTask, which is given this and returns its list to
 * onCompleted. onCompleted hands the list to ContactSelectAdapter and swaps the waiting spinner
 * for the list. The adapter and the selection observer also receive this, which gives them the
 * ContactUpdater methods that tick or untick the checkboxes without running the shared checkbox
 * listener again. View changes are posted through the inherited handler.
 */
package com.dranofen.mobi360.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.fendatro.data.model.ContactInfo;
import com.fendatro.listener.DeleteContactListener;
import com.fendatro.task.ContactsQueryTask;
import com.fendatro.task.DeleteContactsTask;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.adapter.ContactSelectAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.dialog.DialogFactory;
import com.dranofen.mobi360.interfaces.ContactUpdater;
import com.dranofen.mobi360.observer.SelectionDataObserver;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends BaseListFragment<ContactInfo> implements ContactUpdater {

    private View contactLayout;
    private TabLayout contactTypeTabs;
    private RecyclerView contactRecyclerView;
    private CheckBox checkboxAll;
    private CheckBox checkboxDuplicated;
    private CheckBox checkboxNoNumber;
    /**
     * Built in createDataCollector's sibling hook createDataSetObserver and attached to or
     * detached from contactAdapter by the register and unregister hooks, so it must exist before
     * registerAdapterObserver runs.
     */
    private RecyclerView.AdapterDataObserver selectionObserver;
    /**
     * One listener shared by all three filter checkboxes; setCheckBoxSilently removes it and puts
     * it back around programmatic changes.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private ContactSelectAdapter contactAdapter;
    /**
     * Created on first use and kept, so repeated syncs reuse the same progress dialog instead of
     * building a new one each time.
     */
    private Dialog syncProgressDialog;
    /**
     * Also created once and reused; showSyncConfirmDialog shows it only when it is not already on
     * screen, so a double tap does not stack two dialogs.
     */
    private Dialog syncConfirmDialog;
    private Button syncButton;
    /**
     * The current contact list; showContacts replaces this reference whenever a query returns a
     * non-null result.
     */
    private List<ContactInfo> contacts;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber section number stored in the arguments
     * @return A new instance of fragment ContactFragment.
     */
    public static ContactFragment newInstance(int sectionNumber) {
        ContactFragment fragment = new ContactFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("ContactFragment onCreate");

        // Each checkbox maps its new state onto a bulk selection in the adapter and builds a toast
        // with the affected count. A null adapter leaves message null, so no toast appears.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String message = null;
                switch (buttonView.getId()) {
                    case R.id.checkbox_all:
                        if (contactAdapter != null) {
                            contactAdapter.selectAll(isChecked);
                            message = String.format(
                                    isChecked
                                            ? ResourceUtil.getString(getActivity(), R.string.selected_all_contacts_message)
                                            : ResourceUtil.getString(getActivity(), R.string.unselected_all_contacts_message),
                                    contactAdapter.getItemCount());

                        } else {
                            Logger.debug("All contacts adapter is null");
                        }

                        break;

                    case R.id.checkbox_duplicated:
                        if (contactAdapter != null) {
                            // Inverted: ticking the duplicates box deselects the duplicates and
                            // reports them as unselected, while unticking selects them again. For
                            // example, ticking with 4 duplicates passes false and formats the
                            // unselected message with 4.
                            contactAdapter.selectDuplicates(!isChecked);
                            message = String.format(
                                    isChecked
                                            ? ResourceUtil.getString(getActivity(), R.string.unselected_duplicated_contacts_message)
                                            : ResourceUtil.getString(getActivity(), R.string.selected_duplicated_contacts_message),
                                    contactAdapter.getDuplicateCount());
                        }

                        break;
                    case R.id.checkbox_no_number:
                        if (contactAdapter != null) {
                            // Same inversion as the duplicates box, applied to contacts that have
                            // no phone number.
                            contactAdapter.selectNoPhone(!isChecked);
                            message = String.format(
                                    isChecked
                                            ? ResourceUtil.getString(getActivity(), R.string.unselected_no_telephone_contacts_message)
                                            : ResourceUtil.getString(getActivity(), R.string.selected_no_telephone_contacts_message),
                                    contactAdapter.getNoPhoneCount());
                        }

                        break;
                    default:
                        // An unknown view id leaves an empty message, which TextUtils.isEmpty
                        // treats the same as null, so no toast is shown.
                        message = "";
                        break;
                }

                if (!TextUtils.isEmpty(message)) {
                    // Toast.makeText needs a live activity as context, so a failure here, such as
                    // a detached fragment, is caught and printed instead of ending the callback.
                    try {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("ContactFragment onDestroy");
    }

    @Override
    protected void createReceiver() {
        // Only turns on auto refresh; no receiver is built here, and createIntentFilter is left
        // empty to match.
        autoRefreshEnabled = true;
    }

    @Override
    protected void createMediaUri() {
        // Points the inherited mediaUri at the contacts provider's data table.
        mediaUri = ContactsContract.Data.CONTENT_URI;
    }

    @Override
    protected void createDataCollector() {
        // Passes this as the callback, so the query's result can reach onCompleted.
        dataTask = new ContactsQueryTask(getActivity(), this);
    }

    @Override
    protected void createAdapter() {
        Logger.debug("ContactFragment init data adapter");
        // Starts with an empty list so that showContacts can safely call clear on it before the
        // first result arrives.
        contacts = new ArrayList<>();
        contactAdapter = new ContactSelectAdapter(getActivity(), this);
    }

    @Override
    protected void createIntentFilter() {

    }

    @Override
    protected void createDataSetObserver() {
        // selectionListener is inherited. The observer also gets this, which gives it the
        // ContactUpdater methods.
        selectionObserver = new SelectionDataObserver(selectionListener, this);
    }

    @Override
    protected void registerAdapterObserver() {
        contactAdapter.registerAdapterDataObserver(selectionObserver);
    }

    @Override
    protected void unregisterAdapterObserver() {
        contactAdapter.unregisterAdapterDataObserver(selectionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("ContactFragment on view created");
        contactTypeTabs = (TabLayout) view.findViewById(R.id.contact_type_tabs);
        waitingView = view.findViewById(R.id.waiting_layout);
        loadingIcon = (ImageView) view.findViewById(R.id.loading_image);
        checkboxDuplicated = (CheckBox) view.findViewById(R.id.checkbox_duplicated);
        checkboxNoNumber = (CheckBox) view.findViewById(R.id.checkbox_no_number);
        checkboxAll = (CheckBox) view.findViewById(R.id.checkbox_all);
        contactLayout = view.findViewById(R.id.contact_layout);
        syncButton = (Button) view.findViewById(R.id.button_sync_contacts);
        contactRecyclerView = (RecyclerView) view.findViewById(R.id.all_contact_rcv);
        // setAdapter and refreshSelectionState both dereference contactAdapter, so createAdapter
        // must have run before the view is created.
        contactRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactRecyclerView.setAdapter(contactAdapter);
        contactAdapter.refreshSelectionState();
        // Listeners are bound last, after every view they touch has been found.
        bindFilterCheckboxes();
        bindSyncButton();
    }

    /**
     * The one listener goes to all three filter checkboxes.
     */
    private void bindFilterCheckboxes() {
        checkboxAll.setOnCheckedChangeListener(checkedChangeListener);
        checkboxDuplicated.setOnCheckedChangeListener(checkedChangeListener);
        checkboxNoNumber.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void bindSyncButton() {
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSyncConfirmDialog();
            }
        });
    }

    private void showSyncConfirmDialog() {
        if (syncConfirmDialog == null) {
            syncConfirmDialog = DialogFactory.createAlertDialog(
                    getActivity(),
                    ResourceUtil.getString(getActivity(), R.string.sync_contacts_confirmation_dialog),
                    ResourceUtil.getString(getActivity(), R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming leads straight to deleting the unselected contacts.
                            syncContacts();
                        }
                    },
                    ResourceUtil.getString(getActivity(), R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true, false);
        }

        if (!syncConfirmDialog.isShowing()) {
            syncConfirmDialog.show();
        }
    }

    private void syncContacts() {
        if (contactAdapter != null) {
            showSyncProgress();
            // The contacts left unselected are the ones deleted, and selected contacts are kept.
            // With 120 contacts and 100 selected, 20 go to DeleteContactsTask.
            List<ContactInfo> deletedContacts = contactAdapter.getUnselectedContacts();
            // The application instance is passed as the context, so the task is not handed this
            // screen's activity.
            new DeleteContactsTask(AppController.instance, deletedContacts, new DeleteContactListener() {
                @Override
                public void onCompleted(boolean result) {
                    // The progress dialog is hidden before the result toast, on both success and
                    // failure.
                    hideSyncProgress();

                    try {
                        if (result) {
                            Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), R.string.synchronize_contacts_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), ResourceUtil.getString(getActivity(), R.string.synchronize_contacts_failed), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        }
    }

    private void showSyncProgress() {
        if (syncProgressDialog == null) {
            syncProgressDialog = DialogFactory.createProgressDialog(
                    getActivity(),
                    ResourceUtil.getString(getActivity(), R.string.synchronizing_contacts), false, false);
        }

        try {
            // Showing a dialog whose activity window is gone throws; the catch keeps that from
            // ending the sync.
            if (!syncProgressDialog.isShowing()) {
                syncProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideSyncProgress() {
        try {
            if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                syncProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadingView() {
        // Posted through the inherited handler, so the view changes run on the handler's thread
        // rather than the caller's. The spinner and waiting layout replace the contact list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
                waitingView.setVisibility(View.VISIBLE);
                contactLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reverse of showLoadingView: hides the spinner and waiting layout and shows the list.
     */
    private void showContactList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                waitingView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void collectData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // showLoadingView posts its own runnable, so the spinner appears on a later pass
                // of the handler's queue, after the query below has already been started.
                showLoadingView();
                // A new task is built for every collection instead of reusing the one from
                // createDataCollector, so each refresh runs its own query.
                dataTask = new ContactsQueryTask(getActivity(), ContactFragment.this);
                dataTask.execute();
            }
        });
    }

    @Override
    protected void refreshData() {

    }

    @Override
    public void onHeaderClick(AdapterView<?> adapterView, View view, long id) {

    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> adapterView, View view, long id) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    private void showContacts(List<ContactInfo> contactList) {
        // A null result keeps the previous list and adapter contents. The old list is emptied
        // before the reference is swapped, so anything still holding it sees it empty.
        if (contactList != null) {
            contacts.clear();
            contacts = contactList;
            contactAdapter.setContacts(contacts);
        }

        // Runs even on a null result, so the spinner does not stay up after a query completes.
        showContactList();
    }

    @Override
    public void onCompleted(List<ContactInfo> contacts) {
        Logger.debug("On contact collecting completed");
        showContacts(contacts);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void clearSelectedItems() {
        // Clearing the selection also unticks the select-all box, without firing its listener.
        contactAdapter.clearSelectedItems();
        updateAllContactsView(false);
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        return contactAdapter.getSelectedItems();
    }

    @Override
    public int getSelectedItemsCount() {
        return contactAdapter.getSelectedItemsCount();
    }

    @Override
    public void updateAllContactsView(boolean value) {
        setCheckBoxSilently(checkboxAll, value);
    }

    @Override
    public void updateAllDuplicatedContactsView(boolean value) {
        setCheckBoxSilently(checkboxDuplicated, value);
    }

    @Override
    public void updateAllNoTelephoneContactsView(boolean value) {
        setCheckBoxSilently(checkboxNoNumber, value);
    }

    /**
     * Detaches the shared listener while the state is set, so adapter-driven updates do not call
     * selectAll, selectDuplicates or selectNoPhone again or show a toast. The null check covers
     * calls made before onViewCreated has found the checkboxes.
     */
    private void setCheckBoxSilently(final CheckBox checkBox, final boolean checked) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(checked);
                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                }
            }
        });
    }
}
