/*
 * Base for list screens that load items of type T, track a selection and refresh after media
 * changes. onCreate resets shared state and calls the subclass hooks in a fixed order: receiver,
 * media Uri, data collector, adapter, data-set observer, intent filter. It then registers the
 * content observer, adapter observer and broadcast receiver those hooks produced, and onDestroy
 * unregisters them. While the fragment is resumed, an optional timer polls a refreshPending flag
 * that media changes set, and runs collectData off the main thread when the flag is set. Selection
 * queries go to the adapter, which must implement DataCommunicationHandler.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendatro.data.collector.IDataCollector;
import com.fendatro.data.observer.MediaChangeObserver;
import com.fendatro.listener.IMediaChangeListener;
import com.fendatro.task.BaseQueryTask;
import com.fendatro.task.DataCollectorTaskListener;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseListFragment<T> extends Fragment implements AdapterView.OnItemClickListener, IMediaChangeListener, DataCollectorTaskListener<T>, DataCommunicationHandler, StickyGridHeadersGridView.OnHeaderClickListener, StickyGridHeadersGridView.OnHeaderLongClickListener {
    protected BaseAdapter adapter;
    protected DataSetObserver adapterObserver;
    protected ItemSelectionListener selectionListener;
    protected BaseQueryTask<T> dataTask;

    protected Handler handler;

    protected BroadcastReceiver changeReceiver;
    protected IntentFilter intentFilter;

    protected ContentResolver contentResolver;
    protected MediaChangeObserver mediaObserver;
    protected IDataCollector dataCollector;
    protected boolean autoRefreshEnabled;
    /**
     * Milliseconds between timer ticks.
     */
    protected long refreshInterval;
    /**
     * Set by onMediaChanged and read and cleared on the Timer thread, hence volatile; it starts
     * true, so the first tick loads data.
     */
    protected volatile boolean refreshPending;
    protected Timer refreshTimer;
    protected TimerTask refreshTask;
    protected Uri mediaUri;
    protected View waitingView;
    protected ImageView loadingIcon;


    abstract protected void createReceiver();

    abstract protected void createMediaUri();

    abstract protected void createDataCollector();

    abstract protected void createAdapter();

    abstract protected void createIntentFilter();

    abstract protected void collectData();

    abstract protected void refreshData();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ItemSelectionListener, or attaching fails with a
            // ClassCastException naming the activity.
            selectionListener = (ItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initState must run first, because each register call below acts only if a hook set its
        // field; for example, registerMediaObserver does nothing when createMediaUri left mediaUri
        // null.
        initState();
        registerMediaObserver();
        registerAdapterObserver();
        registerChangeReceiver();
    }

    private void initState() {
        refreshTimer = null;
        refreshTask = null;
        autoRefreshEnabled = false;
        refreshPending = true;
        refreshInterval = 5000; // 5 seconds

        contentResolver = getActivity().getContentResolver();
        handler = new Handler();
        mediaUri = null;
        mediaObserver = null;
        adapter = null;
        adapterObserver = null;
        changeReceiver = null;
        intentFilter = null;
        dataCollector = null;
        loadingIcon = null;

        // The hooks run after the defaults above, so whatever a subclass assigns here survives,
        // including autoRefreshEnabled and refreshInterval. createAdapter runs before
        // createDataSetObserver, and registerAdapterObserver attaches only if both are set.
        createReceiver();
        createMediaUri();
        createDataCollector();
        createAdapter();
        createDataSetObserver();
        createIntentFilter();
    }

    protected void createDataSetObserver() {
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Reports the adapter's current selection count to the host whenever the adapter
                // signals a change, such as from clearSelectedItems.
                selectionListener.onItemSelectionChanged(((DataCommunicationHandler) adapter).getSelectedItemsCount(), BaseListFragment.this);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMediaObserver();
        unregisterAdapterObserver();
        unregisterChangeReceiver();
    }

    private void registerMediaObserver() {
        if (contentResolver != null && mediaUri != null) {
            mediaObserver = new MediaChangeObserver(handler, this);
            contentResolver.registerContentObserver(mediaUri, false, mediaObserver);
        }
    }

    private void unregisterMediaObserver() {
        if (contentResolver != null && mediaObserver != null)
            contentResolver.unregisterContentObserver(mediaObserver);
    }

    protected void registerAdapterObserver() {
        if (adapter != null && adapterObserver != null)
            adapter.registerDataSetObserver(adapterObserver);
    }

    protected void unregisterAdapterObserver() {
        if (adapter != null && adapterObserver != null)
            adapter.unregisterDataSetObserver(adapterObserver);
    }

    private void registerChangeReceiver() {
        if (getActivity() != null && changeReceiver != null && intentFilter != null)
            getActivity().registerReceiver(changeReceiver, intentFilter);
    }

    private void unregisterChangeReceiver() {
        if (getActivity() != null && changeReceiver != null)
            getActivity().unregisterReceiver(changeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view; subclasses supply their own layout.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Does nothing unless a subclass enabled auto refresh. Each resume builds a new Timer, because
     * a cancelled Timer cannot schedule again. The first tick runs at once, then one every
     * refreshInterval ms, and a tick loads only when refreshPending is set. Several changes
     * between ticks therefore cause one collectData: with 5000 ms, changes at 1 s and 3 s give a
     * single load at the 5 s tick.
     */
    private void startAutoRefresh() {
        if (!autoRefreshEnabled)
            return;

        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (refreshPending) {
                    // Cleared before loading, so a change that arrives during collectData sets the
                    // flag again and a later tick picks it up.
                    refreshPending = false;
                    showLoading();
                    // collectData runs on AsyncTask's background executor rather than on the Timer
                    // thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            collectData();
                        }
                    });
                }
            }
        };

        refreshTimer.schedule(refreshTask, 0, refreshInterval);
    }

    private void stopAutoRefresh() {
        // Cancelling discards the timer but keeps refreshPending, so a change seen while paused is
        // loaded after the next resume.
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    @Override
    public void onMediaChanged() {
        // Only marks the change; loading waits for the next timer tick and happens only while auto
        // refresh is running.
        refreshPending = true;
    }

    /**
     * Posted through handler because it is called from the Timer thread and animations must start
     * on the main thread; does nothing until a subclass assigns loadingIcon.
     */
    protected void showLoading(){
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingIcon != null) {
                        try {
                            Animation rotation = AnimationUtils.loadAnimation(BaseListFragment.this.getActivity(), R.anim.wait_loading_rotate);
                            loadingIcon.startAnimation(rotation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    /**
     * Posts the work, so it may be called from a background thread; clearing the animation stops
     * the rotation that showLoading started.
     */
    protected void hideLoading(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(loadingIcon != null){
                    loadingIcon.clearAnimation();
                }
            }
        });
    }

    @Override
    public void clearSelectedItems() {
        if (adapter != null) {
            ((DataCommunicationHandler) adapter).clearSelectedItems();
            // Notifying the adapter fires adapterObserver, which reports the new count to
            // selectionListener.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        // Returns null rather than an empty list when there is no adapter; the count method
        // reports 0 in that case.
        return adapter != null ? ((DataCommunicationHandler) adapter).getSelectedItems() : null;
    }

    @Override
    public int getSelectedItemsCount() {
        return adapter != null ? ((DataCommunicationHandler) adapter).getSelectedItemsCount() : 0;
    }
}
