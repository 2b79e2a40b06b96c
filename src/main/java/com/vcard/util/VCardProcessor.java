package com.vcard.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ezvcard.VCard;
import ezvcard.property.StructuredName;

/**
 * Readies a card built from a pulled phone book entry for writing as vCard 3.0: name parts that
 * the entry left empty are dropped, and a card without a formatted name (FN, required in 3.0)
 * gets one made of its given and family names.
 */
public class VCardProcessor {

    public static void process(VCard card) {
        StructuredName name = card.getStructuredName();
        if (name == null) {
            return;
        }
        removeEmpty(name.getAdditionalNames());
        removeEmpty(name.getPrefixes());
        removeEmpty(name.getSuffixes());

        if (card.getFormattedName() == null || TextUtils.isEmpty(card.getFormattedName().getValue())) {
            List<String> parts = new ArrayList<>();
            if (!TextUtils.isEmpty(name.getGiven())) {
                parts.add(name.getGiven());
            }
            if (!TextUtils.isEmpty(name.getFamily())) {
                parts.add(name.getFamily());
            }
            if (!parts.isEmpty()) {
                card.setFormattedName(TextUtils.join(" ", parts));
            }
        }
    }

    private static void removeEmpty(List<String> values) {
        Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            if (TextUtils.isEmpty(it.next())) {
                it.remove();
            }
        }
    }
}
