package com.fendatro.data.model;

import com.dranofen.mobi360.data.PeerInfo;

import java.util.List;

/**
 * An installed app under its package name, with its data files as items to send; the items list
 * is stored as passed, not copied, so later changes to it show through.
 */
public class TransferGroup extends MediaEntry {

    private String packageName;
    private String path;
    private List<PeerInfo> items;
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public List<PeerInfo> getItems() {
        return items;
    }
    public void setItems(List<PeerInfo> items) {
        this.items = items;
    }

}
