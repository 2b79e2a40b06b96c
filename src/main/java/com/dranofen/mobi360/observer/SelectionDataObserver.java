/*
 * Turns adapter data-change events into selection-count updates. On a full change, a range change
 * or a removal, it asks the handler for the current selected count and passes that count, with the
 * handler, to the listener.
 */
package com.dranofen.mobi360.observer;

import android.support.v7.widget.RecyclerView;

import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.dranofen.mobi360.util.Logger;

public class SelectionDataObserver extends RecyclerView.AdapterDataObserver {
    private ItemSelectionListener listener;
    private DataCommunicationHandler handler;

    public SelectionDataObserver(ItemSelectionListener listener, DataCommunicationHandler handler){
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void onChanged() {
        super.onChanged();

        Logger.debug("Contact data observer, onChanged");
        // Insertions and moves are not overridden, so they reach the base class's empty methods
        // and the listener is not told about them.
        listener.onItemSelectionChanged(handler.getSelectedItemsCount(), handler);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        Logger.debug("Contact data observer, onItemRangeChanged");
        super.onItemRangeChanged(positionStart, itemCount);

        listener.onItemSelectionChanged(handler.getSelectedItemsCount(), handler);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        Logger.debug("Contact data observer, onItemRangeRemoved");
        super.onItemRangeRemoved(positionStart, itemCount);

        listener.onItemSelectionChanged(handler.getSelectedItemsCount(), handler);
    }
}
