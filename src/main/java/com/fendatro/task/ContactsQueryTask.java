/*
 * Lists contacts that have a phone number by querying only the phone rows of the contacts data
 * table, sorted by display name, and builds a ContactInfo for each. Only the first phone row met
 * for a given lookup key is kept, so a contact with several numbers appears once. Each number is
 * also reduced to a normalized form, so that different contacts sharing a number can be spotted,
 * and the later one is marked as duplicated with the earlier one's name. Totals are logged before
 * the list is returned to BaseQueryTask.
 */
package com.fendatro.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.fendatro.data.model.ContactInfo;
import com.dranofen.mobi360.util.ContactExporter;
import com.dranofen.mobi360.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsQueryTask extends BaseQueryTask<ContactInfo> {
    private ContentResolver resolver;
    /**
     * Maps each normalized number to the last contact seen with it; configureQuery clears it at
     * the start of each run.
     */
    private Map<String, ContactInfo> contactsByNumber = new HashMap<>();
    private static final Uri vcardUri = ContactsContract.Contacts.CONTENT_VCARD_URI;
    // Lookup keys already collected, so that each contact is added only once
    private Map<String, Boolean> seenLookups;

    public ContactsQueryTask(Context context, DataCollectorTaskListener<ContactInfo> listener) {
        super(context, listener);
        resolver = context.getContentResolver();
        seenLookups = new HashMap<>();
    }

    @Override
    protected void configureQuery() {
        queryUri = ContactsContract.Data.CONTENT_URI;
        projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        // Restricting rows to the phone MIME type means every row carries exactly one phone
        // number.
        selection = ContactsContract.Contacts.Data.MIMETYPE + " = ?";
        selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
        // Names are ordered ignoring case and following the device's locale rules.
        sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE COLLATE LOCALIZED ASC";
        contactsByNumber.clear();
    }

    @Override
    protected List<ContactInfo> parseCursor(Cursor cursor) {
        List<ContactInfo> result = new ArrayList<>();

        int totalDuplicated = 0;
        int totalNoTelephoneNumber = 0;
        if (cursor.moveToFirst()) {
            do {
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                // Rows without a number are counted as having no telephone; rows with a number but
                // an empty lookup key are dropped and not counted.
                if (!TextUtils.isEmpty(number)) {
                    if (!TextUtils.isEmpty(lookupKey)) {
                        if (!seenLookups.containsKey(lookupKey)) {
                            seenLookups.put(lookupKey, true);
                            ContactInfo info = new ContactInfo();
                            info.contactId = contactId;
                            info.lookupKey = lookupKey;
                            info.rawContactId = rawContactId;
                            info.dataId = dataId;
                            info.displayName = name;
                            if (!TextUtils.isEmpty(photoUri)) {
                                info.photoUri = Uri.parse(photoUri);
                            }
                            info.hasPhoneNumber = true;
                            // Spaces and dashes are removed, so "555 123-4567" becomes
                            // "5551234567"; this form is what is stored as phoneNumber, while the
                            // formatted and normalized copy is only used as the map key.
                            String refinedNumber = number.replace(" ", "").replace("-", "");
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(refinedNumber);
                            PhoneNumberUtils.formatNumber(builder, PhoneNumberUtils.FORMAT_NANP);
                            String phone = ContactExporter.normalizePhone(builder.toString());
                            // When the number is already mapped, the new contact is marked
                            // duplicated with the earlier contact's name and replaces it in the
                            // map, so a third contact with that number is compared with the
                            // second; the first contact stays unmarked.
                            ContactInfo duplicate = contactsByNumber.get(phone);
                            if (duplicate != null) {
                                totalDuplicated++;
                                info.isDuplicated = true;
                                info.duplicatedName = duplicate.displayName;
                                contactsByNumber.put(phone, info);
                            } else {
                                contactsByNumber.put(phone, info);
                            }
                            info.phoneNumber = refinedNumber;
                            result.add(info);
                        } else {
                            if (seenLookups.get(lookupKey) != null) {
                            }
                        }
                    }
                } else {
                    totalNoTelephoneNumber++;
                }
            } while (cursor.moveToNext());
        }
        Logger.debug("Collecting contacts DONE, total: " + result.size() + ", duplicated: " + totalDuplicated + ", noTelephone: " + totalNoTelephoneNumber);
        return result;
    }
}
