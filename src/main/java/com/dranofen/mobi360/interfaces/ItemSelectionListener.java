/*
 * Reports a new selection count together with the handler that holds the selection.
 */
package com.dranofen.mobi360.interfaces;

public interface ItemSelectionListener {
    void onItemSelectionChanged(int selectedCount, DataCommunicationHandler handler);
}
