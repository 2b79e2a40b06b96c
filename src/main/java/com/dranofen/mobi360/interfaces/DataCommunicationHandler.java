package com.dranofen.mobi360.interfaces;

import com.dranofen.mobi360.data.SendItem;

import java.util.List;

public interface DataCommunicationHandler {
    int getSelectedItemsCount();
    List<SendItem> getSelectedItems();
    void clearSelectedItems();
}
