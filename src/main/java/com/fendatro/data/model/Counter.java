/*
 * Counts occurrences for a key/value pair: the count starts at zero and, with no setter, only
 * grows, by one per increment call.
 */
package com.fendatro.data.model;

public class Counter {

    private String key;
    private String value;
    private int count = 0;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
