/*
 * Shows the device's files as a list of categories that opens into a grid of one category's
 * entries, and lets the user open, send or delete an entry. onCreate builds the collector and both
 * adapters and starts the file query on a worker thread. onStart shows a spinning wait layout and
 * starts a second thread that polls once a second until the query finishes, then binds the
 * category list on the main thread. Change callbacks update the collector off the main thread and
 * rebind both adapters through the handler, while selection changes in the detail adapter are
 * reported to the host activity.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fendatro.data.collector.FileCollector;
import com.fendatro.data.model.MediaEntry;
import com.fendatro.data.model.TransferCategory;
import com.fendatro.data.observer.OnDataChangedListener;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.FileCatalogAdapter;
import com.dranofen.mobi360.adapter.FileDetailListAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.interfaces.ItemSelectionListener;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileOpener;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class FileFragment extends Fragment implements AdapterView.OnItemClickListener,
        OnDataChangedListener, DataCommunicationHandler,
        StickyGridHeadersGridView.OnHeaderClickListener,
        StickyGridHeadersGridView.OnHeaderLongClickListener
{
    /**
     * Bundle key under which newInstance stores the section number.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private ListView categoryList;
    private StickyGridHeadersGridView detailGrid;
    private LinearLayout waitLayout;
    private LinearLayout backLayout;
    private LinearLayout listLayout;
    private ImageView loadingImage;

    private Handler handler;
    private FileCollector fileCollector;
    private FileCatalogAdapter categoryAdapter;
    private FileDetailListAdapter detailAdapter;

    /**
     * Adapter position of the category last tapped, or -1 before the first tap; refreshAdapters
     * uses it to rebind the detail grid. The back button does not reset it.
     */
    private int selectedCategory = -1;
    /**
     * Host activity, cast in onAttach; it receives selection-count changes from SelectionObserver
     * and reads or clears the selection through the DataCommunicationHandler methods.
     */
    private ItemSelectionListener selectionListener;
    /**
     * Registered on the detail adapter in onCreate, so every notify of that adapter pushes the
     * current selected count to the host.
     */
    private DataSetObserver selectionObserver = new SelectionObserver();

    public FileFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber Parameter 1.
     * @return A new instance of fragment FileFragment.
     */
    public static FileFragment newInstance(int sectionNumber) {
        FileFragment fragment = new FileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the interface fail at attach time, with a
            // rethrown exception that names the activity, rather than later when the observer
            // first fires.
            selectionListener = (ItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ItemSelectionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here rather than in onCreateView; onStart uses waitLayout,
        // listLayout and loadingImage, which relies on onStart running after this method.
        categoryList = (ListView) view.findViewById(R.id.fileCataListView);
        detailGrid = (StickyGridHeadersGridView) view.findViewById(R.id.fileDetailListView);
        waitLayout = (LinearLayout) view.findViewById(R.id.file_wait_layout);
        backLayout = (LinearLayout) view.findViewById(R.id.back_btn_layout);
        loadingImage = (ImageView) view.findViewById(R.id.loading_image);
        listLayout = (LinearLayout) view.findViewById(R.id.file_cata_list_layout);

        categoryList.setOnItemClickListener(this);
        detailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The grid entry's name is treated as its full path, and every action in the
                // dialog below works on that string.
                MediaEntry item = (MediaEntry) detailAdapter.getItem(position);
                final String path = item.getName();
                Logger.info("Selected file: " + path);

                // The menu entries come from a resource array chosen by file type; the branches
                // below act on index 0 as open, 1 as send and 2 as delete, as their comments say.
                int arrayId = FileTypes.getOptionArray(path);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dlg_title_choose_action).setItems(arrayId,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {   //open
                                    FileOpener.open(path, getActivity());
                                } else if (which == 2) {    //delete
                                    if (FileTypes.deleteFilePath(path)) {
                                        Logger.info("Delete file " + path + " succeeded.");
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.delete_succeeded),
                                                Toast.LENGTH_SHORT).show();
                                        // position is the one captured from the grid click when
                                        // the dialog was built; the category list is then notified
                                        // so it redraws after the removal.
                                        detailAdapter.removeItem(position);
                                        categoryAdapter.notifyDataSetChanged();
                                    } else {
                                        Logger.info("Delete file " + path + " failed");
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_delete_file),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else if (which == 1) {    //send to peer
                                    // A single path becomes one PeerInfo, which is handed to the
                                    // shared PeerManager instance to send.
                                    PeerInfo fileItem = FileTypes.getFileItem(path);
                                    PeerManager.getInstance().sendFilesToPeers(fileItem);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        detailGrid.setOnHeaderClickListener(this);
        detailGrid.setOnHeaderLongClickListener(this);

        setupBackButton();
    }

    private void setupBackButton() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden category list means the detail grid is on screen; pressing back while
                // the category list is already shown does nothing.
                if (!categoryList.isShown()) {  //state = detail list
                    backLayout.setVisibility(View.GONE);
                    categoryList.setVisibility(View.VISIBLE);
                    detailGrid.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread during onCreate, so runnables posted to it from the worker
        // threads run on the main thread.
        handler = new Handler();

        fileCollector = new FileCollector(getActivity().getApplicationContext());

        categoryAdapter = new FileCatalogAdapter(getActivity().getApplicationContext());
        detailAdapter = new FileDetailListAdapter(getActivity().getApplicationContext(), null,
                R.layout.list_header, R.layout.file_cata_list_item);
        detailAdapter.registerDataSetObserver(selectionObserver);
        // Fragments are attached before they are created, so selectionListener is already set by
        // onAttach when it is handed to the adapter here.
        detailAdapter.setSelectionListener(selectionListener);

        // The query is started once per fragment instance here, while onStart only waits for it; a
        // later onStart finds the query finished and shows the list at once.
        queryInBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start hides the list and shows the wait layout until showFileList swaps them back.
        listLayout.setVisibility(View.GONE);
        waitLayout.setVisibility(View.VISIBLE);

        startLoadingAnimation();

        waitAndShowFiles();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void waitAndShowFiles() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // If the query has already finished, the loop body never runs and the list is
                // posted immediately; otherwise the thread sleeps in one-second steps until it
                // has.
                while (!fileCollector.isQueryFinished()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // keep polling until the query is done
                    }
                }

                showFileList();
            }
        };
        new Thread(runner).start();
    }

    private void queryInBackground() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                fileCollector.query();
            }
        };
        new Thread(runner).start();
    }

    private void showFileList() {
        // Called from the polling thread, so view changes, and the items of the adapter the list
        // may already hold, go through the main-thread handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The items are replaced before the adapter is bound, so the list draws the full
                // query result on its first layout.
                categoryAdapter.setItems(fileCollector.getItems());
                waitLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                stopLoadingAnimation();
                categoryList.setAdapter(categoryAdapter);
            }
        });
    }

    private void startLoadingAnimation() {
        Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.wait_loading_rotate);
        loadingImage.startAnimation(rotateAnim);
    }

    private void stopLoadingAnimation() {
        loadingImage.clearAnimation();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Recorded even when the category turns out to be empty and is not opened, so a later
        // refresh still rebinds the grid with the category at this position.
        selectedCategory = position;
        TransferCategory item = (TransferCategory) categoryAdapter.getItem(position);
        // Categories with no entries stay on the category list; only a non-empty one switches the
        // view to the detail grid.
        if (item.getCount() > 0) {
            detailAdapter.setCategory(item);
            backLayout.setVisibility(View.VISIBLE);
            categoryList.setVisibility(View.GONE);
            detailGrid.setVisibility(View.VISIBLE);
            detailGrid.setAdapter(detailAdapter);
        }
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> parent, View view, long id) {
        return true;
    }

    @Override
    public int getSelectedItemsCount() {
        // Before onCreate has built the adapter this reports 0, and getSelectedItems below reports
        // null.
        return detailAdapter != null ? detailAdapter.getSelectedItemsCount() : 0;
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        return detailAdapter != null ? detailAdapter.getSelectedItems() : null;
    }

    @Override
    public void clearSelectedItems() {
        if (detailAdapter != null) {
            detailAdapter.clearSelectedItems();
            // The notify fires SelectionObserver, so the host is told the new selected count right
            // after clearing.
            detailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from worker threads, so all reading of the collector and all view work is posted to
     * the main thread.
     */
    private void refreshAdapters() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                categoryAdapter.setItems(fileCollector.getItems());
                // The category adapter is rebound with the collector's current items each time.
                categoryList.setSelection(categoryList.getFirstVisiblePosition());
                categoryList.setAdapter(categoryAdapter);

                if (selectedCategory != -1) {
                    // The category is looked up by the stored index in the newly set items, so the
                    // grid shows whichever category now sits at that position.
                    TransferCategory item = (TransferCategory) categoryAdapter.getItem(selectedCategory);
                    detailAdapter.setCategory(item);
                    detailGrid.setSelection(detailGrid.getFirstVisiblePosition());
                    detailGrid.setAdapter(detailAdapter);
                }
            }
        });
    }

    /**
     * The worker thread only posts refreshAdapters; the refresh itself runs on the main thread.
     */
    private void refreshInBackground() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                refreshAdapters();
            }
        };
        new Thread(runner).start();
    }

    /**
     * The collector is updated on its own thread, and refreshAdapters is posted only after
     * updateFile returns, so the rebind sees the new file.
     */
    private void addFileAsync(final String path) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (fileCollector != null) {
                    fileCollector.updateFile(path);
                } else {
                    Logger.debug("File collector is null, dont add item: " + path);
                }
                refreshAdapters();
            }
        };
        new Thread(runner).start();
    }

    private void removeFileAsync(final String path) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // No null check here; fileCollector is assigned in onCreate before any change
                // callback can reach this method.
                fileCollector.removeFile(path);
                refreshAdapters();
            }
        };
        new Thread(runner).start();
    }

    @Override
    public void onChanged(int action, final String path) {
        Logger.info("FileFragment, onContentChanged, requery file data");

        // Action 1 adds and 2 removes, each refreshing once its collector update is done. Any
        // other code skips the collector update but still refreshes.
        if (action == 1) {          // item added
            addFileAsync(path);
        } else if (action == 2) {   // item removed
            removeFileAsync(path);
        } else {
            refreshInBackground();
        }
    }

    private class SelectionObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Runs on every notify of the detail adapter, including after a delete removes an item
            // and after clearSelectedItems.
            selectionListener.onItemSelectionChanged(detailAdapter.getSelectedItemsCount(),
                    FileFragment.this);
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }
}
