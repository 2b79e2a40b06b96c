/*
 * Exposes the count and list of selected PeerInfo items, and a way to clear them.
 */
package com.dranofen.mobi360.interfaces;

import com.dranofen.mobi360.data.PeerInfo;

import java.util.List;

public interface DataCommunicationHandler {
    int getSelectedItemsCount();
    List<PeerInfo> getSelectedItems();
    void clearSelectedItems();
}
