/*
 * Lists contact records in a RecyclerView with checkboxes and hands the selection to a
 * data-transfer caller through the DataCommunicationHandler methods. A read-write lock guards the
 * contact list: setContacts and the bulk select methods write, and row binding, selection counting
 * and export read. After each selection change refreshSelectionState recounts the selected
 * contacts and tells the ContactUpdater whether every row is selected. getSelectedItems turns the
 * list into one exported string wrapped in a single PeerInfo.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fendatro.data.model.ContactInfo;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.holder.ContactViewHolder;
import com.dranofen.mobi360.interfaces.ContactUpdater;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.util.ContactExporter;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ContactSelectAdapter extends RecyclerView.Adapter implements DataCommunicationHandler {
    /**
     * The selected flags live in the ContactInfo objects, which setContacts takes from the caller
     * without copying them.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private Context context;
    private List<ContactInfo> contacts;
    /**
     * Totals over the whole list set by setContacts; selection changes do not alter them.
     */
    private int noPhoneCount;
    private int duplicateCount;
    private ContactUpdater updater;

    public ContactSelectAdapter(Context context, ContactUpdater updater) {
        this.context = context;
        contacts = new ArrayList<>();
        noPhoneCount = 0;
        duplicateCount = 0;
        this.updater = updater;
    }

    public void setContacts(List<ContactInfo> contacts) {
        lock.writeLock().lock();
        try {
            // A null argument leaves an empty list with both counts at zero; the list itself is
            // copied, but the ContactInfo objects in it are shared with the caller.
            this.contacts.clear();
            duplicateCount = 0;
            noPhoneCount = 0;
            if (contacts != null) {
                this.contacts = new ArrayList<>(contacts);
                // For example, 3 contacts where one is a duplicate and one has no phone give
                // duplicateCount 1 and noPhoneCount 1; a single contact can count in both.
                for (ContactInfo contact : contacts) {
                    if (contact.isDuplicated) {
                        duplicateCount += 1;
                    }
                    if (!contact.hasPhoneNumber) {
                        noPhoneCount += 1;
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        Logger.debug("Contact adapter, setContactItems -> update all contacts checkbox");
        // Runs after the write lock is released and takes the read lock itself.
        refreshSelectionState();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        lock.readLock().lock();
        try {
            return contacts != null ? contacts.size() : 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Read without the lock; returns the total from the last setContacts.
     */
    public int getDuplicateCount() {
        return duplicateCount;
    }

    public int getNoPhoneCount() {
        return noPhoneCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createContactViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder builds only ContactViewHolder.
        bindContactView((ContactViewHolder) holder, position);
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        return new ContactViewHolder(view);
    }

    public void bindContactView(ContactViewHolder holder, final int position) {

        final ContactInfo contact;
        lock.readLock().lock();
        try {
            contact = contacts.get(position);
        } finally {
            lock.readLock().unlock();
        }
        if (contact != null) {
            String userName = contact.displayName;
            String userPhone = contact.phoneNumber;
            // An empty or null number is shown in red.
            if (!TextUtils.isEmpty(contact.phoneNumber)) {
                holder.phoneNumber.setTextColor(ResourceUtil.getColorCompat(context, R.color.text_color_default));
            } else {
                holder.phoneNumber.setTextColor(ResourceUtil.getColorCompat(context, R.color.red));
            }
            holder.name.setText(userName);
            holder.phoneNumber.setText(userPhone);

            // Picasso loads the photo into the view asynchronously and shows the default image
            // until then; NO_CACHE skips the disk cache, so a changed photo at the same URI is
            // fetched again.
            Picasso.with(context)
                    .load(contact.photoUri)
                    .placeholder(R.drawable.default_contact)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .noFade()
                    .fit()
                    .into(holder.photo);

            // The status text is cleared for non-duplicates so a recycled row does not keep an
            // earlier label.
            if (contact.isDuplicated) {
                if (!TextUtils.isEmpty(contact.duplicatedName)) {
                    holder.status.setText(context.getString(R.string.import_contact_status_duplicated, contact.duplicatedName));
                } else {
                    holder.status.setText(context.getString(R.string.import_contact_status_duplicated_unknown));
                }
            } else {
                holder.status.setText("");
            }

            // Detaching the listener first stops setChecked on a recycled row from changing the
            // contact that row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(contact.selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.selected = isChecked;
                    // The updater is refreshed first, then only this row is redrawn, using the
                    // position captured when it was bound.
                    refreshSelectionState();
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Sets every contact's flag under the write lock, then refreshes the updater and all rows
     * after the lock is released.
     */
    public void selectAll(boolean checked) {
        Logger.debug("Select all contacts, checked? " + checked);
        lock.writeLock().lock();
        try {
            for (ContactInfo contact : contacts) {
                contact.selected = checked;
            }
        } finally {
            lock.writeLock().unlock();
        }
        refreshSelectionState();
        notifyDataSetChanged();
    }

    /**
     * Changes only contacts flagged as duplicates; the others keep their state.
     */
    public void selectDuplicates(boolean checked) {
        Logger.debug("Select all duplicated contacts, checked? " + checked);
        lock.writeLock().lock();
        try {
            for (ContactInfo contact : contacts) {
                if (contact.isDuplicated) {
                    contact.selected = checked;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        refreshSelectionState();
        notifyDataSetChanged();
    }

    /**
     * Changes only contacts without a phone number, judged by the hasPhoneNumber flag rather than
     * the number text.
     */
    public void selectNoPhone(boolean checked) {
        Logger.debug("Select all no telephone contacts, checked? " + checked);
        lock.writeLock().lock();
        try {
            for (ContactInfo contact : contacts) {
                if (!contact.hasPhoneNumber) {
                    contact.selected = checked;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        refreshSelectionState();
        notifyDataSetChanged();
    }

    /**
     * Takes no lock itself; getSelectedItems holds the read lock around it. The whole list, with
     * each contact's selected flag, goes to the exporter, and the result is wrapped in one
     * PeerInfo with "contact" as the second argument.
     */
    private List<PeerInfo> buildSelectedData() {
        List<PeerInfo> selectedData = new ArrayList<>();
        String vcfData = ContactExporter.exportSelectedContacts(contacts);
        selectedData.add(new PeerInfo(vcfData, "contact"));
        return selectedData;
    }

    /**
     * Returns a new list holding the unselected contacts themselves, gathered under the read lock.
     */
    public List<ContactInfo> getUnselectedContacts() {
        List<ContactInfo> unselected = new ArrayList<>();
        lock.readLock().lock();
        try {
            for (ContactInfo contact : contacts) {
                if (!contact.selected) {
                    unselected.add(contact);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return unselected;
    }

    /**
     * Counts contacts whose flag is set, e.g. 2 of 5 checked gives 2; if the loop throws, the
     * exception is printed and the count so far is returned.
     */
    @Override
    public int getSelectedItemsCount() {

        int count = 0;
        lock.readLock().lock();
        try {
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    if (contact.selected) {
                        count += 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return count;
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        // Stays null if building the export throws, so callers receive null in that case.
        List<PeerInfo> selectedData = null;
        lock.readLock().lock();
        try {
            selectedData = buildSelectedData();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return selectedData;
    }

    @Override
    public void clearSelectedItems() {
        lock.writeLock().lock();
        try {
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    contact.selected = false;
                }
                // The redraw is requested while the write lock is still held;
                // refreshSelectionState runs after it is released.
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
        refreshSelectionState();
    }

    /**
     * Counts the selected contacts, and among them the duplicates and those without a phone, but
     * only the selected count is used after the loop. When nothing is selected the "all" control
     * is cleared.
     */
    public void refreshSelectionState() {
        int selectCount = 0;
        int duplicateCount = 0;
        int noPhoneCount = 0;
        lock.readLock().lock();
        try {
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    if (contact.selected) {
                        selectCount += 1;
                        if (contact.isDuplicated) {
                            duplicateCount += 1;
                        }
                        if (!contact.hasPhoneNumber) {
                            noPhoneCount += 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        if (updater != null) {
            // getItemCount takes the read lock again. For example, 5 of 5 selected gives true and
            // 4 of 5 or 0 of 0 gives false.
            boolean checkAll = selectCount > 0 && selectCount == getItemCount();
            updater.updateAllContactsView(checkAll);
        }
    }
}
