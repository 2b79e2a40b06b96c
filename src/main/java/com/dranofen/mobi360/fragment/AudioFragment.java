/*
 * Lists audio files from the device media store in a RecyclerView, narrowed by a storage spinner,
 * with a per-file action dialog and multi-selection. The create* overrides build the
 * AudioCollector, the MusicAdapter and the SelectionObserver. onCreateView hands the musicAdapter
 * field to the list, so the adapter must already exist by then. A refresh runs in three steps: the
 * collector's query starts, a background thread polls until it finishes, and refreshData posts the
 * chosen item list to the adapter on the handler. storageType is shared by the spinner listener
 * and refreshData, and SelectionObserver keeps the select-all checkbox and selectionListener in
 * step with the adapter.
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

import com.fendatro.data.collector.AudioCollector;
import com.fendatro.data.model.StorageInfo;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.MusicAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileOpener;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;

import java.util.List;

public class AudioFragment extends BaseListFragment<StorageInfo>
		implements MusicAdapter.MusicAdapterClickListener {

	private CheckBox selectAllCheck;

	private MusicAdapter musicAdapter;

	private RecyclerView recyclerView;
	private TextView nullText;
	private SelectionObserver selectionObserver;
	private LinearLayout contentLayout;

	private Spinner storageSpinner;
	/**
	 * Spinner position, which also picks the collector list that refreshData shows: 0 is all
	 * audio, 1 internal, 2 external. It starts at 0, so a spinner callback for position 0 before
	 * any change starts no query.
	 */
	private int storageType;

	private View storageLayout;

	public static AudioFragment newInstance(int sectionNumber) {
		AudioFragment fragment = new AudioFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public AudioFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.media_audio, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.audio_listview);
		contentLayout = (LinearLayout) view.findViewById(R.id.audio_content_layout);
		waitingView = view.findViewById(R.id.audio_wait_layout);
		nullText = (TextView) view.findViewById(R.id.media_null);
		loadingIcon = (ImageView) view.findViewById(R.id.loading_image);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The field is read as it stands here, so createAdapter must have run before the view is
		// created; otherwise the list is given a null adapter.
		recyclerView.setAdapter(musicAdapter);

		selectAllCheck = (CheckBox) view.findViewById(R.id.header_check);
		bindSelectAllCheck();

		storageLayout = view.findViewById(R.id.layout_storage_type);
		storageLayout.setVisibility(View.VISIBLE);
		storageSpinner = (Spinner) view
				.findViewById(R.id.spinner_storage_type);
		setupStorageSpinner();
		return view;
	}

	/**
	 * Ticking or unticking the header checkbox selects or clears every item in the adapter to
	 * match.
	 */
	private void bindSelectAllCheck() {
		selectAllCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Logger.debug("Music on select all check changed? "
								+ isChecked);
						musicAdapter.selectAll(isChecked);
					}
				});
	}

	private void setupStorageSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.storage_array_all,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		storageSpinner.setAdapter(adapter);
		storageSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Logger.debug("On music storage type selected, position? "
								+ pos);
						// Only a change of position re-queries; repeated callbacks for the current
						// position are ignored.
						if (storageType != pos) {
							// different choice
							storageType = pos;
							// The loading view is posted before the query starts, so the old list
							// is hidden while refreshWhenQueryFinished waits.
							showLoadingView();
							collectData();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public void collectData() {
		Logger.debug("Music fragment, refresh media task called");
		// query() starts first and refreshWhenQueryFinished then polls for its end on another
		// thread, so this method returns without waiting.
		dataCollector.query();
		refreshWhenQueryFinished();
	}

	@Override
	protected void createReceiver() {
		autoRefreshEnabled = true;
	}

	@Override
	protected void createMediaUri() {
		mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected void createDataCollector() {
		dataCollector = new AudioCollector(getActivity()
				.getApplicationContext());
	}

	@Override
	protected void createAdapter() {
		musicAdapter = new MusicAdapter(getActivity().getApplicationContext());
		musicAdapter.setClickListener(this);
	}

	@Override
	protected void createDataSetObserver() {
		selectionObserver = new SelectionObserver();
	}

	/**
	 * Syncs the checkbox to the adapter without calling selectAll. The listener is removed before
	 * setChecked and a new one attached afterwards, so a change made by code does not select or
	 * clear items and feed back into the observer that called this.
	 */
	private void updateSelectAllCheck(boolean isChecked) {
		if (selectAllCheck != null) {
			selectAllCheck.setOnCheckedChangeListener(null);
			selectAllCheck.setChecked(isChecked);
			selectAllCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (musicAdapter != null) {
								musicAdapter.selectAll(isChecked);
							}
						}
					});
		}
	}

	@Override
	protected void registerAdapterObserver() {
		musicAdapter.registerAdapterDataObserver(selectionObserver);
	}

	@Override
	protected void unregisterAdapterObserver() {
		musicAdapter.unregisterAdapterDataObserver(selectionObserver);
	}

	@Override
	protected void createIntentFilter() {
	}

	/**
	 * This shows the loading view and hides the list. showListView undoes it.
	 */
	private void showLoadingView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showLoading();
				waitingView.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
			}
		});
	}

	private void showListView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				waitingView.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Starts a new thread that sleeps in one-second steps until the collector reports its query
	 * finished, then calls refreshData, which moves the view work onto the handler. An interrupt
	 * is swallowed and polling continues.
	 */
	private void refreshWhenQueryFinished() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// wait until the collector's query has finished
				while (!dataCollector.isQueryFinished()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				refreshData();
			}
		};
		new Thread(task).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// No new query starts on resume; this only waits for the collector's current query to
		// finish and then redisplays its lists.
		showLoadingView();
		refreshWhenQueryFinished();
	}

	@Override
	protected void refreshData() {
		// With no handler nothing is posted, so the list is not refreshed and a loading view
		// already shown stays up.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Maps the spinner position to a collector list. A value outside 0 to 2 leaves
					// the adapter's items as they were but still notifies and shows the list.
					switch (storageType) {
					case 0: {
						musicAdapter
								.setItems(((AudioCollector) dataCollector)
										.getAudioItems());
						break;
					}
					case 1: {
						musicAdapter
								.setItems(((AudioCollector) dataCollector)
										.getInternalItems());
						break;
					}
					case 2: {
						musicAdapter
								.setItems(((AudioCollector) dataCollector)
										.getExternalItems());
						break;
					}
					}
					musicAdapter.notifyDataSetChanged();
					// The empty-state text is hidden whatever the number of items.
					nullText.setVisibility(View.GONE);
					showListView();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Looks the item up through the inherited adapter field; a null item opens no dialog.
		StorageInfo file = (StorageInfo) adapter.getItem(position);
		if (file != null) {
			showItemDialog(file);
		}
	}

	@Override
	public void onHeaderClick(AdapterView<?> adapterView, View view, long id) {
	}

	@Override
	public boolean onHeaderLongClick(AdapterView<?> adapterView, View view,
			long id) {
		// Returning true consumes the long click.
		return true;
	}

	/**
	 * The collector callbacks are left empty; the list is filled by refreshData after polling.
	 */
	@Override
	public void onCompleted(List<StorageInfo> result) {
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
	public void onMusicItemClick(StorageInfo file) {
		showItemDialog(file);
	}

	/**
	 * Handles full changes, range changes and removals in the adapter. Each one re-syncs the
	 * select-all checkbox from areAllItemsSelected and reports the selected count, with this
	 * fragment, to selectionListener. Insertions are not overridden, so they update neither.
	 */
	private class SelectionObserver extends RecyclerView.AdapterDataObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			if (musicAdapter != null) {
				updateSelectAllCheck(musicAdapter.areAllItemsSelected());
			}
			selectionListener.onItemSelectionChanged(
					musicAdapter.getSelectedItemsCount(), AudioFragment.this);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			super.onItemRangeChanged(positionStart, itemCount);
			if (musicAdapter != null) {
				updateSelectAllCheck(musicAdapter.areAllItemsSelected());
			}
			selectionListener.onItemSelectionChanged(
					musicAdapter.getSelectedItemsCount(), AudioFragment.this);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			super.onItemRangeRemoved(positionStart, itemCount);
			if (musicAdapter != null) {
				updateSelectAllCheck(musicAdapter.areAllItemsSelected());
			}
			selectionListener.onItemSelectionChanged(
					musicAdapter.getSelectedItemsCount(), AudioFragment.this);
		}
	}
	
	private void showItemDialog(final StorageInfo file) {
		// The file path is used for opening, deleting and sending.
		final String filePath = file.getFilePath();
		Logger.info("Selected audio: " + filePath);
		int arrayId = FileTypes.getOptionArray(filePath);
		AlertDialog.Builder dlg = new AlertDialog.Builder(
				getActivity());
		dlg.setTitle(R.string.dlg_title_choose_action)
				.setItems(
						arrayId,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								if (which == 0) {
									// open
									FileOpener.openFile(filePath, getActivity(), "audio/*");
								} else if (which == 2) {
									// delete file
									if (FileTypes.deleteFilePath(filePath)) {
										Logger.info("Delete file "
												+ filePath
												+ " succeeded.");
										Toast.makeText(
												getActivity(),
												getActivity()
														.getString(
																R.string.delete_succeeded),
												Toast.LENGTH_SHORT)
												.show();
										// After a successful delete the file is removed from both
										// the adapter and the collector, so the two stay in step.
										// A failed delete leaves both untouched and only shows a
										// message.
										musicAdapter.removeItem(file);
										((AudioCollector) dataCollector).removeItem(file);
									} else {
										Toast.makeText(
												getActivity(),
												getActivity()
														.getString(
																R.string.cannot_delete_file),
												Toast.LENGTH_SHORT)
												.show();
										Logger.info("Delete file "
												+ filePath
												+ " failed");
									}
								} else if (which == 1) {
									PeerInfo peerInfo = new PeerInfo(filePath, "music");
									PeerManager.getInstance().sendFilesToPeers(peerInfo);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		dlg.create().show();
	}

	@Override
	public void clearSelectedItems() {
		// Notifying after the clear redraws the rows and, through a registered SelectionObserver,
		// reports the new count.
		if (musicAdapter != null) {
			musicAdapter.clearSelectedItems();
			musicAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public List<PeerInfo> getSelectedItems() {
		if (musicAdapter != null) {
			return musicAdapter.getSelectedItems();
		} else {
			// Callers get null, not an empty list, when no adapter exists; getSelectedItemsCount
			// returns 0 in the same case.
			return null;
		}
	}

	@Override
	public int getSelectedItemsCount() {
		if (musicAdapter != null) {
			return musicAdapter.getSelectedItemsCount();
		} else {
			return 0;
		}
	}

}
