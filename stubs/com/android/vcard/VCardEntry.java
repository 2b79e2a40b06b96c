// Stand-in for the AOSP vCard library's com.android.vcard.VCardEntry (with its NameData and
// PhoneData), which is not served. Only the members BluetoothContactFragment calls; an entry is
// filled from a card that ez-vcard parsed (see BluetoothPbapClient).
package com.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class VCardEntry {

    public static class NameData {
        private String family;
        private String given;
        private String middle;
        private String prefix;

        public String getFamily() {
            return family;
        }

        public String getGiven() {
            return given;
        }

        public String getMiddle() {
            return middle;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    public static class PhoneData {
        private final String number;
        private final int type;

        PhoneData(String number, int type) {
            this.number = number;
            this.type = type;
        }

        public String getNumber() {
            return number;
        }

        /** A ContactsContract Phone type: TYPE_MOBILE, TYPE_HOME, TYPE_WORK or TYPE_OTHER. */
        public int getType() {
            return type;
        }
    }

    private final NameData nameData = new NameData();
    /** Null while the card has no number, as in the AOSP class. */
    private List<PhoneData> phoneList;
    private String displayName;

    public VCardEntry(VCard card) {
        StructuredName name = card.getStructuredName();
        if (name != null) {
            nameData.family = name.getFamily();
            nameData.given = name.getGiven();
            nameData.middle = TextUtils.join(" ", name.getAdditionalNames());
            nameData.prefix = TextUtils.join(" ", name.getPrefixes());
        }
        for (Telephone telephone : card.getTelephoneNumbers()) {
            if (phoneList == null) {
                phoneList = new ArrayList<>();
            }
            phoneList.add(new PhoneData(telephone.getText(), toPhoneType(telephone.getTypes())));
        }
        if (card.getFormattedName() != null) {
            displayName = card.getFormattedName().getValue();
        }
    }

    /** An untyped or voice number counts as a home number, as in the AOSP parser. */
    private static int toPhoneType(List<TelephoneType> types) {
        if (types.contains(TelephoneType.CELL)) {
            return Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.WORK)) {
            return Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.FAX) || types.contains(TelephoneType.PAGER)) {
            return Phone.TYPE_OTHER;
        }
        return Phone.TYPE_HOME;
    }

    public NameData getNameData() {
        return nameData;
    }

    public List<PhoneData> getPhoneList() {
        return phoneList;
    }

    /**
     * The card's formatted name; without one, the given, middle and family names, and without
     * those the first number, as the AOSP class builds it.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            List<String> parts = new ArrayList<>();
            for (String part : new String[] {nameData.given, nameData.middle, nameData.family}) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            if (!parts.isEmpty()) {
                displayName = TextUtils.join(" ", parts);
            } else if (phoneList != null) {
                displayName = phoneList.get(0).getNumber();
            }
        }
        return displayName;
    }
}
