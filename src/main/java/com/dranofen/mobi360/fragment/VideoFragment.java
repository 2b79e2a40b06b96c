/*
 * Shows the device's videos in a RecyclerView, with a storage filter spinner, a select-all
 * checkbox and an action dialog for each item. The create* overrides fill the base class fields:
 * the VideoCollector, the MediaStore video URI, the adapter and the selection observer.
 * collectData starts a query on the collector, and refreshWhenQueryFinished waits on a background
 * thread until that query ends. refreshData then posts to the handler and loads the adapter with
 * the list picked by storageTypeIndex. SelectionObserver keeps the select-all checkbox and
 * selectionListener in step with every change to the adapter's data.
 */
package com.dranofen.mobi360.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendatro.data.collector.VideoCollector;
import com.fendatro.data.model.DurationEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.VideoAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileOpener;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;

import java.util.List;

public class VideoFragment extends BaseListFragment<DurationEntry> implements
        VideoAdapter.VideoAdapterClickListener {

    private RecyclerView recyclerView;
    private LinearLayout contentLayout;
    private TextView emptyView;

    private View storageLayout;
    private Spinner storageSpinner;

    private VideoAdapter videoAdapter;
    private CheckBox selectAllCheckBox;
    private SelectionObserver observer;
    /**
     * Spinner position that refreshData maps to a list: 0 is all videos, 1 is internal and 2 is
     * external. It starts at 0, so when the spinner first reports position 0 it matches and no
     * extra query runs.
     */
    private int storageTypeIndex;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static VideoFragment newInstance(int index) {
        // The index goes into the arguments bundle under "section_number", which Android keeps
        // when it recreates the fragment.
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_video,
                container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.video_listview);
        contentLayout = (LinearLayout) view.findViewById(R.id.video_content_layout);
        waitingView = view.findViewById(R.id.video_wait_layout);
        emptyView = (TextView) view.findViewById(R.id.media_null);
        loadingIcon = (ImageView) view.findViewById(R.id.loading_image);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // videoAdapter is set in createAdapter. If it is still null when the view is built, the
        // list has no adapter and shows no rows.
        recyclerView.setAdapter(videoAdapter);

        selectAllCheckBox = (CheckBox) view.findViewById(R.id.header_check);
        // Ticking the header box selects or clears every row through the adapter. The adapter
        // change then reaches SelectionObserver.
        bindSelectAllCheck();

        storageLayout = view.findViewById(R.id.layout_storage_type);
        storageLayout.setVisibility(View.VISIBLE);
        storageSpinner = (Spinner) view.findViewById(R.id.spinner_storage_type);

        setupStorageSpinner();

        return view;
    }

    private void bindSelectAllCheck() {

        selectAllCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.debug("Video on select all check changed? " + isChecked);
                        // Changing the adapter's selection fires the observer, which calls
                        // updateSelectAllCheck. That method detaches this listener before it
                        // touches the box.
                        videoAdapter.selectAll(isChecked);
                    }
                });
    }

    private void setupStorageSpinner() {
        ArrayAdapter<CharSequence> storageAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.storage_array_all,
                android.R.layout.simple_spinner_item);

        storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storageSpinner.setAdapter(storageAdapter);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Logger.debug("On video storage type selected, position? " + position);
                // A query runs only when the position really changes. Picking the current storage
                // type again does nothing.
                if (storageTypeIndex != position) {
                    storageTypeIndex = position;
                    // The loading view appears first, so it stays up during both the query and the
                    // wait thread.
                    showLoadingState();
                    collectData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    @Override
    public void collectData() {
        Logger.debug("Video fragment, refresh media task called");
        dataCollector.query();
        // The query runs first, then a thread polls for its end. Calling them in the other order
        // would still work, because the poll loop only exits once isQueryFinished is true.
        refreshWhenQueryFinished();
    }

    @Override
    protected void createReceiver() {
        // Only turns on the base class's autoRefreshEnabled flag. No receiver object is built
        // here.
        autoRefreshEnabled = true;
    }

    @Override
    protected void createMediaUri() {
        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected void createDataCollector() {
        // It uses the application context, so the collector does not keep a reference to the
        // activity.
        dataCollector = new VideoCollector(getActivity().getApplicationContext());
    }

    @Override
    protected void createAdapter() {
        videoAdapter = new VideoAdapter(getActivity().getApplicationContext());
        // The adapter's item taps come back to onVideoItemClick, which opens the same action
        // dialog as onItemClick.
        videoAdapter.setClickListener(this);
    }

    @Override
    protected void createDataSetObserver() {
        observer = new SelectionObserver();
    }

    /**
     * Puts the header checkbox in step with the adapter without sending a new select-all. If the
     * listener were still attached, setChecked would call selectAll, change the adapter and fire
     * the observer again in a loop. Does nothing before onCreateView has found the checkbox.
     */
    private void updateSelectAllCheck(boolean allSelected) {
        if (selectAllCheckBox != null) {
            // Remove listener before change status of checkbox to avoid event loop
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(allSelected);

            // Register listener again
            selectAllCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // This replacement listener checks for a null adapter, while the first
                            // one set in bindSelectAllCheck does not.
                            if (videoAdapter != null) {
                                videoAdapter.selectAll(isChecked);
                            }
                        }
                    });
        }
    }

    @Override
    protected void registerAdapterObserver() {
        // This must be the same observer object that unregisterAdapterObserver removes, or the old
        // registration would stay.
        videoAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    protected void unregisterAdapterObserver() {
        videoAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    protected void createIntentFilter() {
    }

    @Override
    public void onResume() {
        super.onResume();
        showLoadingState();
        // Starts no new query. It only waits for the collector's current query, so if that query
        // has already finished, the thread exits on its first check and the list refreshes at
        // once.
        refreshWhenQueryFinished();
    }

    private void showLoadingState() {
        // It posts to the handler because callers may be on a background thread, and views may
        // only be touched on the thread that created them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
                waitingView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showContentState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                waitingView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void refreshWhenQueryFinished() {
        Runnable waitTask = new Runnable() {
            @Override
            public void run() {
                // Checks once a second, so the list refreshes up to about a second after the query
                // ends. An interrupt is ignored and the loop keeps polling.
                while (!dataCollector.isQueryFinished()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                refreshData();
            }
        };
        
        new Thread(waitTask).start();
    }
    
    @Override
    protected void refreshData() {
        // Returns without action when the base class has no handler, for example before it is set
        // up.
        if (handler == null) {
            return;
        }
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cast relies on createDataCollector having stored a VideoCollector. For an
                // index other than 0, 1 or 2, no items are set, but the adapter is still notified
                // and the content view is shown.
                switch (storageTypeIndex) {
                    case 0:
                        videoAdapter.setItems(((VideoCollector) dataCollector).getVideos());
                        break;
                    case 1:
                        videoAdapter.setItems(((VideoCollector) dataCollector).getInternalVideos());
                        break;
                    case 2:
                        videoAdapter.setItems(((VideoCollector) dataCollector).getExternalVideos());
                        break;
                }
                videoAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                showContentState();
            }
        });
    }

    /**
     * This reads the row from the base class's adapter field, not from videoAdapter. If there is
     * no entry at that position, no dialog opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the video
        DurationEntry videoEntry = (DurationEntry) adapter.getItem(position);
        if (videoEntry == null) {
            return;
        }

        showActionDialog(videoEntry);
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> parent, View view, long id) {
        return true;
    }

    @Override
    public void onCompleted(List<DurationEntry> collectedData) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onVideoItemClick(DurationEntry videoEntry) {
        showActionDialog(videoEntry);
    }

    /**
     * Builds an action dialog for one video. The entry's name is used as the file path. FileTypes
     * picks the option array for that path, and the tapped index is read as 0 to open, 1 to send
     * to peers and 2 to delete. Any other index does nothing.
     */
    private void showActionDialog(final DurationEntry videoEntry) {
        final String path = videoEntry.getName();
        Logger.info("Selected video: " + path);
        int optionRes = FileTypes.getOptionArray(path);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dlg_title_choose_action)
                .setItems(optionRes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            // Open file
                            FileOpener.openFile(path, getActivity());
                        } else if (which == 2) {
                            if (FileTypes.deleteFilePath(path)) {
                                Logger.info("Delete file " + path + " succeeded.");
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.delete_succeeded),
                                        Toast.LENGTH_SHORT).show();
                                // Removing the entry from the adapter keeps the list in step with
                                // the file that was deleted.
                                videoAdapter.removeItem(videoEntry);
                            } else {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.cannot_delete_file),
                                        Toast.LENGTH_SHORT).show();
                                Logger.info("Delete file " + path + " failed");
                            }
                        } else if (which == 1) {
                            // Sending file
                            PeerInfo peerInfo = new PeerInfo(path, "video");
                            // The file is tagged with the type "video" when it is handed to
                            // PeerManager for sending to the connected peers.
                            PeerManager.getInstance().sendFilesToPeers(peerInfo);
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        dialogBuilder.create().show();
    }

    @Override
    public void clearSelectedItems() {
        if (videoAdapter != null) {
            videoAdapter.clearSelectedItems();
            // The notify call lets SelectionObserver clear the header checkbox and report a count
            // of zero to selectionListener.
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        // Returns null when no adapter exists yet, and getSelectedItemsCount returns 0 in that
        // case, so callers must handle null.
        return videoAdapter != null ? videoAdapter.getSelectedItems() : null;
    }

    @Override
    public int getSelectedItemsCount() {
        return videoAdapter != null ? videoAdapter.getSelectedItemsCount() : 0;
    }

    /**
     * Each of the three callbacks does the same two steps after any data change: it recomputes the
     * select-all box from areAllItemsSelected, then reports the current selected count, with this
     * fragment, to selectionListener.
     */
    private class SelectionObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            if (videoAdapter != null) {
                updateSelectAllCheck(videoAdapter.areAllItemsSelected());
            }
            selectionListener.onItemSelectionChanged(videoAdapter.getSelectedItemsCount(), VideoFragment.this);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            if (videoAdapter != null) {
                updateSelectAllCheck(videoAdapter.areAllItemsSelected());
            }
            selectionListener.onItemSelectionChanged(videoAdapter.getSelectedItemsCount(), VideoFragment.this);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            if (videoAdapter != null) {
                updateSelectAllCheck(videoAdapter.areAllItemsSelected());
            }
            selectionListener.onItemSelectionChanged(videoAdapter.getSelectedItemsCount(), VideoFragment.this);
        }
    }

}
