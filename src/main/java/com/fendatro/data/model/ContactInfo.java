package com.fendatro.data.model;

import android.net.Uri;

/**
 * Mutable contact holder; entries start enabled, unselected and unchecked, with no label or photo.
 */
public class ContactInfo {
    public boolean selected = false;
    public boolean checked = false;
    public boolean enabled = true;
    public long dataId;
    public int id;
    public String label = null;
    public String number;
    public String displayName;
    public String mimeType;
    public Uri photoUri = null;
    public long size;
}
