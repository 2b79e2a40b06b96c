/*
 * Stand-in for ez-vcard-android's AndroidCustomFieldScribe, which is not served. Registered on a
 * VCardReader, it reads Android's "X-ANDROID-CUSTOM" lines
 * (e.g. "vnd.android.cursor.item/nickname;Bob;;;;;;;;;;;;;;") into a typed property, and writes
 * them back in the same form, so the cards keep these fields when they are written out again.
 */
package ezvcard.android;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.VCardProperty;

public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomFieldScribe.AndroidCustomField> {

    public AndroidCustomFieldScribe() {
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, VCardVersion version) {
        List<Object> parts = new ArrayList<Object>();
        parts.add(property.type);
        parts.addAll(property.values);
        return structured(parts.toArray());
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
                                            VCardParameters parameters, List<String> warnings) {
        AndroidCustomField property = new AndroidCustomField();
        SemiStructuredIterator it = semistructured(value);
        // The first component is the Android data kind, the rest are its column values.
        property.type = it.next();
        while (it.hasNext()) {
            property.values.add(it.next());
        }
        return property;
    }

    /**
     * One X-ANDROID-CUSTOM line: the data kind (a "vnd.android.cursor.item/..." MIME type) and
     * its values.
     */
    public static class AndroidCustomField extends VCardProperty {
        private String type;
        private List<String> values = new ArrayList<String>();

        public AndroidCustomField() {
        }

        public AndroidCustomField(AndroidCustomField original) {
            super(original);
            type = original.type;
            values = new ArrayList<String>(original.values);
        }
    }
}
