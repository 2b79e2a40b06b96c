/*
 * Callback fired when contact data changes, with a flag for a full reset.
 */
package com.dranofen.mobi360.interfaces;

public interface IContactChangeListener {
    void onContactDataChanged(boolean resetAll);
}
