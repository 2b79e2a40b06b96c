/*
 * Holds one call-log record (number, contact name, duration, date and a CallLog.Calls type code)
 * on top of the shared entry fields, and orders records by date. The natural order from compareTo
 * defers to compareByDate, so sorting a list puts the oldest date first. typeName and toString
 * turn a record into readable text for logging.
 */
package com.fendatro.data.model;

import android.provider.CallLog;

public class CallRecord extends MediaEntry implements Comparable {

    private String number;
    private long date;
    private long duration;
    private int type;
    private String contactName;

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) {
        // The cast throws ClassCastException when the other object is not a CallRecord.
        return compareByDate((CallRecord) other);
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Compares with < and == so the long dates never have to be squeezed into an int difference:
     * dates 100 and 200 give -1, equal dates give 0, and a null other gives 1.
     */
    public int compareByDate(CallRecord other) {
        int compare = 1;
        if (other != null) {
            long thisDate = getDate();
            long thatDate = other.getDate();
            if (thisDate < thatDate) {
                compare = -1;
            } else if (thisDate == thatDate) {
                compare = 0;
            } else compare = 1;
        }

        return compare;
    }

    /**
     * Maps the three CallLog.Calls constants to their names; any other code, such as 0, becomes
     * "UNKNOWN_TYPE".
     */
    public static String typeName(int type) {
        String name;
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                name = "INCOMING_TYPE";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                name = "OUTGOING_TYPE";
                break;
            case CallLog.Calls.MISSED_TYPE:
                name = "MISSED_TYPE";
                break;
            default:
                name = "UNKNOWN_TYPE";
                break;
        }

        return name;
    }

    /**
     * A missing contact name prints as null, and the type prints by name rather than by number.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Number: ").append(getNumber());
        builder.append(", Name: ").append(getContactName());
        builder.append(", Duration: ").append(getDuration());
        builder.append(", Date: ").append(getDate());
        builder.append(", Type: ").append(typeName(getType()));

        return builder.toString();
    }
}
