package com.fendatro.data.model;

import android.net.Uri;

/**
 * Mutable contact holder; entries start enabled and unselected, with no label or photo.
 */
public class ContactInfo {
    public boolean selected = false;
    public boolean enabled = true;
    public long dataId;
    public long rawContactId;
    public int contactId;
    public String lookupKey;
    public String label = null;
    public String phoneNumber;
    public boolean hasPhoneNumber;
    public boolean isDuplicated;
    public String duplicatedName;
    public String displayName;
    public String mimeType;
    public Uri photoUri = null;
    public long size;
}
