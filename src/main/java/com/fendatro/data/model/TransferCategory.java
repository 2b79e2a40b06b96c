/*
 * Describes one category of files to transfer: an int type picks the icon, title and subtitle
 * resources, and a list of entries supplies the count shown for it. Callers set the type and then
 * call loadResources, since the resource fields stay 0 until then. The count is fixed when
 * setItems runs and is refreshed only by onItemRemoved or another setItems call.
 */
package com.fendatro.data.model;

import com.mobitool.mobi360.R;

import java.util.List;

public class TransferCategory {

    private int type;
    private int iconRes;
    private int titleRes;
    private int subtitleRes;

    private int count;
    private List<MediaEntry> items;

    public List<MediaEntry> getItems() {
        return items;
    }

    /**
     * A null list gives a count of 0; the list is kept as passed, so adding to it later does not
     * change getCount until the count is refreshed.
     */
    public void setItems(List<MediaEntry> items) {
        this.items = items;
        if (items != null) {
            this.count = items.size();
        } else {
            this.count = 0;
        }
    }

    /**
     * Called after an entry was removed from the list that getItems returned; the count follows
     * that list's size again.
     */
    public void onItemRemoved() {
        this.count = items != null ? items.size() : 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getSubtitleRes() {
        return subtitleRes;
    }

    public int getCount() {
        return count;
    }

    public void loadResources() {
        // Types 0 to 4 map to documents, ebooks, APKs, archives and big files; any other type
        // leaves the three resource ids as they were.
        switch (this.type) {
            case 0:
                this.iconRes = R.drawable.ic_easytransfer_document;
                this.titleRes = R.string.documents;
                this.subtitleRes = R.string.documents_subtitle;
                break;
            case 1:
                this.iconRes = R.drawable.ic_easytransfer_txt;
                this.titleRes = R.string.ebooks;
                this.subtitleRes = R.string.ebooks_subtitle;
                break;
            case 2:
                this.iconRes = R.drawable.ic_easytransfer_apk;
                this.titleRes = R.string.apks;
                this.subtitleRes = R.string.apks_subtitle;
                break;
            case 3:
                this.iconRes = R.drawable.ic_easytransfer_zip;
                this.titleRes = R.string.archives;
                this.subtitleRes = R.string.archives_subtitle;
                break;
            case 4:
                this.iconRes = R.drawable.ic_easytransfer_bigfile;
                this.titleRes = R.string.big_files;
                this.subtitleRes = R.string.big_files_subtitle;
                break;
            default:
                break;
        }

    }
}
