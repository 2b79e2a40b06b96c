/*
 * Shows the files of one TransferCategory as a sticky-header grid with a checkbox per item, and
 * collects the chosen items for sending. setCategory must run first: it sets items to the
 * category's list and stores the category, which getView reads to decide on APK icons and which
 * removeItem notifies. Items and their selection flags are guarded by the read/write locks
 * inherited from BaseStickyAdapter. There is one header, id 0, whose checkbox both reflects and
 * sets the selection of every item. getSelectedItems and getSelectedItemsCount report the flags
 * through DataCommunicationHandler, and getSelectedItems turns each selected entry's name into a
 * PeerInfo via FileTypes.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.data.model.MediaEntry;
import com.fendatro.data.model.TransferCategory;
import com.koushikdutta.ion.Ion;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class FileDetailListAdapter extends BaseStickyAdapter<MediaEntry> implements DataCommunicationHandler {

    private ItemSelectionListener selectionListener;
    private TransferCategory currentCategory;
    /**
     * Fetched once from the context so APK icons can be read without looking it up on every bind.
     */
    private PackageManager packageManager;

    public void setSelectionListener(ItemSelectionListener listener) {
        selectionListener = listener;
    }

    public FileDetailListAdapter(Context context, List<MediaEntry> items, int headerLayoutId, int itemLayoutId) {
        super(context, items, headerLayoutId, itemLayoutId);
        packageManager = this.context.getPackageManager();
    }

    public void setCategory(TransferCategory category) {
        writeLock.lock();
        try {
            // Both fields are set under the write lock, so a reader never pairs the new category
            // with the old list.
            currentCategory = category;
            items = category.getItems();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes by index, lets the category update its own count, then refreshes. A bad index, or no
     * category set yet, is logged and swallowed. The refresh runs while the write lock is still
     * held.
     */
    public void removeItem(int position) {
        Logger.info("File detail list, remove item position: " + position);
        writeLock.lock();
        try {
            items.remove(position);
            currentCategory.onItemRemoved();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Every position maps to header 0, so the whole grid forms a single group.
        return 0;
    }

    @Override
    public View getHeaderView(final int position, View headerView, final ViewGroup parent) {
        final HeaderViewHolder holder;
        if (headerView == null) {
            headerView = inflater.inflate(headerLayoutId, parent, false);
            holder = new HeaderViewHolder();
            holder.label = (TextView) headerView.findViewById(R.id.header_content_tv);
            holder.checkBox = (CheckBox) headerView.findViewById(R.id.header_check);
            headerView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) headerView.getTag();
        }

        // The user can click on the internal view of the header, such as the CheckBox.
        // Process the tap action.
        headerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((StickyGridHeadersGridView) parent).performHeaderClick(v, getHeaderId(position));
            }
        });

        // Long presses are forwarded the same way, and returning true consumes them.
        headerView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                ((StickyGridHeadersGridView) parent).performHeaderLongPress(v, getHeaderId(position));
                return true;
            }
        });

        // Process an operation, such as changing the status of a CheckBox.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The old listener is detached first, so this programmatic setChecked on a recycled header
        // does not fire it and rewrite every item's selection. The box is checked only when every
        // item is selected.
        holder.checkBox.setChecked(isHeaderChecked(getHeaderId(
                position)));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Selects or clears every item, then refreshes so each row's checkbox is redrawn
                // from its entry.
                setHeaderChecked(getHeaderId(
                        position), isChecked);
                notifyDataSetChanged();
            }
        });

        return headerView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final DetailHolder holder;
        if (view == null) {
            view = inflater.inflate(itemLayoutId, viewGroup, false);
            holder = new DetailHolder();
            holder.icon = (ImageView) view.findViewById(R.id.cata_file_icon);
            holder.name = (TextView) view
                    .findViewById(R.id.cata_file_name);
            holder.size = (TextView) view
                    .findViewById(R.id.cata_file_size);
            holder.date = (TextView) view
                    .findViewById(R.id.cata_file_date);
            holder.checkBox = (CheckBox) view.findViewById(R.id.file_cb);
            holder.sendButton = (TextView) view
                    .findViewById(R.id.cata_file_send_btn);

            view.setTag(holder);
        } else {
            holder = (DetailHolder) view.getTag();
        }

        MediaEntry item = null;
        readLock.lock();
        try {
            // An exception here is printed and leaves item null. The view is then returned without
            // being rebound.
            item = items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        if (item != null) {
            // The send button is hidden and the checkbox shown on every bind, because recycled
            // views carry their old state.
            holder.sendButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isSelected());
            final MediaEntry entry = item;
            // An OnClickListener is used rather than a checked-change listener, so the setChecked
            // call during binding fires nothing. Only a user tap writes the selection back to the
            // entry. The refresh redraws the header checkbox, which depends on all items.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Logger.info("Item: " + entry.getName() +
                            " checked: " + cb.isChecked());

                    entry.setSelected(cb.isChecked());
                    notifyDataSetChanged();
                }
            });

            // The name view shows the file's title, as MediaFilesCollector.readItems fills it.
            holder.name.setText(item.getTitle());
            // The size and timestamp are formatted by StorageUtils. The date uses a 24-hour
            // "yyyy/MM/dd HH:mm" pattern.
            holder.size.setText(StorageUtils.formatFileSize(item.getSize()));
            holder.date.setText(StorageUtils.formatDate(item.getTimestamp(), "yyyy/MM/dd HH:mm"));

            // category type 2 holds APK files, shown with their own icons
            if (currentCategory.getType() == 2) {
                // item's name is used as a file path here. currentCategory must have been set
                // through setCategory before any row is bound. Both source dirs point at the archive
                // so loadIcon can read its resources without installing it. If the archive cannot
                // be parsed or has no icon, the extension icon is used.
                PackageInfo info = packageManager.getPackageArchiveInfo(item.getName(), 0);

                if (info != null) {
                    info.applicationInfo.sourceDir = item.getName();
                    info.applicationInfo.publicSourceDir = item.getName();
                    Drawable icon = info.applicationInfo.loadIcon(packageManager);
                    if (icon != null) {
                        holder.icon.setImageDrawable(icon);
                    } else {
                        String url = "android.resource://" + context.getPackageName() + "/" + getFileIconRes(item.getName());
                        Ion.with(holder.icon).centerCrop().load(url);
                    }
                } else {
                    String url = "android.resource://" + context.getPackageName() + "/" + getFileIconRes(item.getName());
                    Ion.with(holder.icon).centerCrop().load(url);
                }
            } else {
                // Categories other than type 2 always use the extension icon, even for files
                // ending in ".apk".
                String url = "android.resource://" + context.getPackageName() + "/" + getFileIconRes(item.getName());
                Ion.with(holder.icon).centerCrop().load(url);
            }
        }

        return view;
    }

    /**
     * Returns whether a header is checked.
     */
    public boolean isHeaderChecked(long id) {
        readLock.lock();
        boolean result = false;
        try {
            // True only when the list is non-empty and every entry is selected. An empty or
            // missing list gives false. The id is ignored because there is one header. Returning
            // inside the try still runs the finally block, so the read lock is always released.
            if (items != null && items.size() > 0) {
                result = true;
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).isSelected()) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return result;
    }

    /**
     * Sets the selection of all items in a group.
     */
    public void setHeaderChecked(long id, boolean checked) {
        // The id is ignored, since all items belong to the one header. Entries already in the
        // target state are left alone. There is no refresh here: the header listener calls
        // notifyDataSetChanged afterwards.
        writeLock.lock();
        try {
            if (items != null) {

                for (int i = 0; i < items.size(); i++) {
                    MediaEntry entry = items.get(i);
                    if (entry.isSelected() != checked) {
                        entry.setSelected(checked);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void clearSelectedItems() {
        writeLock.lock();
        try {
            if (items != null) {

                for (MediaEntry entry : items) {
                    entry.setSelected(false);
                }
            }
            // Refreshes even when items is null, and does so while still holding the write lock.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int getSelectedItemsCount() {
        int count = 0;
        readLock.lock();
        try {
            // Counts by scanning every entry on each call: ten entries with three flagged give 3.
            if (items != null) {
                for (MediaEntry entry : items) {
                    if (entry.isSelected()) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return count;
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        List<PeerInfo> list = new ArrayList<>();
        readLock.lock();
        try {
            if (items != null) {
                for (MediaEntry entry : items) {
                    if (entry.isSelected()) {
                        // The entry's name is used as a file path, and the result follows the
                        // order of items.
                        list.add(FileTypes.getFileItem(entry.getName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return list;
    }

    /**
     * Lower-cases the path and matches its ending. "Book.EPUB" gives file_icon_epub. "a.ebk1"
     * gives file_icon_ebk1 because it does not end with ".ebk". Any ending not matched keeps the
     * default file icon. This list covers more types than the one in FileArrayAdapter.
     */
    private int getFileIconRes(String fullPath) {
        int iconRes = R.drawable.ic_easytransfer_file;
        String filename = fullPath.toLowerCase();

        if (filename.endsWith(".xls")) {
            iconRes = R.drawable.file_icon_xls;
        } else if (filename.endsWith(".xlsx")) {
            iconRes = R.drawable.file_icon_xlsx;
        } else if (filename.endsWith(".doc")) {
            iconRes = R.drawable.file_icon_doc;
        } else if (filename.endsWith(".docx")) {
            iconRes = R.drawable.file_icon_docx;
        } else if (filename.endsWith(".ppt")) {
            iconRes = R.drawable.file_icon_ppt;
        } else if (filename.endsWith(".pptx")) {
            iconRes = R.drawable.file_icon_pptx;
        } else if (filename.endsWith(".pdf")) {
            iconRes = R.drawable.file_icon_pdf;
        } else if (filename.endsWith(".chm")) {
            iconRes = R.drawable.file_icon_chm;
        } else if (filename.endsWith(".ebk")) {
            iconRes = R.drawable.file_icon_ebk;
        } else if (filename.endsWith(".ebk1")) {
            iconRes = R.drawable.file_icon_ebk1;
        } else if (filename.endsWith(".ebk2")) {
            iconRes = R.drawable.file_icon_ebk2;
        } else if (filename.endsWith(".epub")) {
            iconRes = R.drawable.file_icon_epub;
        } else if (filename.endsWith(".iso")) {
            iconRes = R.drawable.file_icon_iso;
        } else if (filename.endsWith(".rar")) {
            iconRes = R.drawable.file_icon_rar;
        } else if (filename.endsWith(".apk")) {
            iconRes = R.drawable.ic_easytransfer_apk;
        } else if (filename.endsWith(".umd")) {
            iconRes = R.drawable.file_icon_umd;
        } else if (filename.endsWith(".wps")) {
            iconRes = R.drawable.file_icon_wps;
        } else if (filename.endsWith(".txt")) {
            iconRes = R.drawable.file_icon_txt;
        } else if (filename.endsWith(".jpg")
                || filename.endsWith(".jpeg")
                || filename.endsWith(".png")) {
            // images keep the default icon
        } else if (filename.endsWith(".zip")) {
            iconRes = R.drawable.file_icon_zip;
        } else if (filename.endsWith(".7z")) {
            iconRes = R.drawable.file_icon_7z;
        } else if (filename.endsWith(".rtf")) {
            // rtf keeps the default icon
        } else if (filename.endsWith(".gif")) {
            // gif keeps the default icon
        }

        return iconRes;
    }

    /**
     * Kept in the row's tag so child views are looked up only once per inflated row.
     */
    private class DetailHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public TextView date;
        public CheckBox checkBox;
        public TextView sendButton;
    }
}
