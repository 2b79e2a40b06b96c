/*
 * Base for grid adapters that group items under sticky headers. It holds the item list, both
 * layout ids and an inflater, while subclasses supply header ids and build the header and item
 * views. A read-write lock guards the list reference: setItems swaps it under the write lock, and
 * counts and lookups read it under the read lock. The lock is reentrant, so a subclass that
 * already holds the read lock can still call getItem.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseStickyAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;
    protected int headerLayoutId;
    protected int itemLayoutId;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    public BaseStickyAdapter(Context context, List<T> items, int headerLayoutId, int itemLayoutId) {
        init(context, items, headerLayoutId, itemLayoutId);
    }

    /**
     * Protected, so a subclass can call it again to rebind context, list and layouts; the inflater
     * is rebuilt from the given context.
     */
    protected void init(Context context, List<T> items, int headerLayoutId, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<T> items) {
        writeLock.lock();
        try {
            this.items = items;
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            writeLock.unlock();
        }
    }

    @Override
    public int getCount() {
        readLock.lock();
        try {
            return items != null ? items.size() : 0;
        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public T getItem(int position) {
        readLock.lock();
        try {
            // A position out of range throws inside the try, is printed, and turns into a null
            // result.
            return items != null ? items.get(position) : null;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Caches a header row's label and checkbox in the row's tag, for subclasses that bind header
     * views.
     */
    protected class HeaderViewHolder {
        public TextView label;
        public CheckBox checkBox;
    }
}
