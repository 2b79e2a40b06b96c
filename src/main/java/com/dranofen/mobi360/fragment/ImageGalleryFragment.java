/*
 * Shows device images in a grid with sticky per-folder headers and an alternate folder list,
 * narrowed by a storage spinner, with tap-to-toggle selection. The create* overrides build a
 * NoGifGalleryCollector, the grid's SelectableStickyAdapter and a FolderListAdapter, and
 * onViewCreated binds both adapters to their views. A refresh starts the collector's query, polls
 * on a background thread until it finishes, then refreshData posts the items and folders for the
 * current storageType on the handler. Tapping a header swaps the grid for the folder list. Tapping
 * a folder swaps back and scrolls the grid to that folder's header, and a DataSetObserver keeps
 * the select-all checkbox and selectionListener in step with the grid adapter.
 */
package com.dranofen.mobi360.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendatro.data.collector.GalleryCollector;
import com.fendatro.data.collector.NoGifGalleryCollector;
import com.fendatro.data.model.Counter;
import com.fendatro.data.model.ToggleEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.FolderListAdapter;
import com.dranofen.mobi360.adapter.SelectableStickyAdapter;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class ImageGalleryFragment extends BaseListFragment<ToggleEntry> {

	private CheckBox selectAllCheck;
	private GridView imageGrid;
	private ListView bucketList; // folder list
	private LinearLayout waitLayout;
	private LinearLayout gridLayout;
	private TextView nullText;

	private FolderListAdapter folderAdapter;

	private Spinner storageSpinner;
	/**
	 * Spinner position, which picks both the image list and the folder list in refreshData: 0 is
	 * all, 1 internal, 2 external. It starts at 0.
	 */
	private int storageType;

	private View storageLayout;

	private int savedListPosition;

	public static ImageGalleryFragment newInstance(int sectionNumber) {
		ImageGalleryFragment fragment = new ImageGalleryFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ImageGalleryFragment() {
	}

	@Override
	public void collectData() {
		Logger.debug("Gallery fragment, refresh media task called");
		// Returns at once; the query runs while refreshWhenQueryFinished polls for its end on
		// another thread.
		dataCollector.query();
		refreshWhenQueryFinished();
	}

	private int selectedIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates; every view and listener is bound in onViewCreated.
		return inflater.inflate(R.layout.image_gallery, container,
				false);
	}

	@Override
	protected void createReceiver() {
		autoRefreshEnabled = true;
	}

	@Override
	protected void createMediaUri() {
		mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected void createDataSetObserver() {
		// Watches the grid adapter. Each change re-syncs the select-all checkbox from
		// areAllItemsEnabled and reports the adapter's selected count, read through its
		// DataCommunicationHandler type, to selectionListener.
		adapterObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if (adapter != null) {
					updateSelectAllCheck(((SelectableStickyAdapter) adapter)
							.areAllItemsEnabled());
				}
				selectionListener
						.onItemSelectionChanged(
								((DataCommunicationHandler) adapter)
										.getSelectedItemsCount(),
								ImageGalleryFragment.this);
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		};
	}

	/**
	 * Detaches the listener around setChecked, so syncing the checkbox from the adapter does not
	 * call setAllSelected and select or clear every image.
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
							if (adapter != null) {
								((SelectableStickyAdapter) adapter)
										.setAllSelected(isChecked);
							}
						}
					});
		}
	}

	@Override
	protected void createDataCollector() {
		// refreshData casts this to GalleryCollector, so the collector must stay a
		// GalleryCollector.
		dataCollector = new NoGifGalleryCollector(getActivity()
				.getApplicationContext());
	}

	@Override
	protected void createAdapter() {
		// Both adapters start with null data; refreshData supplies the items and folders later.
		adapter = new SelectableStickyAdapter(getActivity()
				.getApplicationContext(), null,
				R.layout.grid_header, R.layout.image_grid_item);
		folderAdapter = new FolderListAdapter(getActivity()
				.getApplicationContext(), null,
				R.layout.image_folder_list_item);
	}

	@Override
	protected void createIntentFilter() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the loading state and waits for the current query without starting a new one.
		showLoadingState();
		refreshWhenQueryFinished();
	}

	private void bindSelectAllCheck() {
		selectAllCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (adapter != null) {
							((SelectableStickyAdapter) adapter)
									.setAllSelected(isChecked);
						}
					}
				});
	}

	/**
	 * Switches to the loading state on the handler. showContentState switches back.
	 */
	private void showLoadingState() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				gridLayout.setVisibility(View.GONE);
				showLoading();
				waitLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void showContentState() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				waitLayout.setVisibility(View.GONE);
				gridLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void refreshData() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// headerPosition assumes the folder list matches the grid's sections in order
					// and count, so both are set here from the same storage scope.
					switch (storageType) {
					case 0: {
						((SelectableStickyAdapter) adapter)
								.setItems(((GalleryCollector) dataCollector)
										.getItems());
						folderAdapter
								.setFolders(((GalleryCollector) dataCollector)
										.getAlbums());
						break;
					}
					case 1: {
						((SelectableStickyAdapter) adapter)
								.setItems(((GalleryCollector) dataCollector)
										.getInternalItems());
						folderAdapter
								.setFolders(((GalleryCollector) dataCollector)
										.getInternalAlbums());
						break;
					}
					case 2: {
						((SelectableStickyAdapter) adapter)
								.setItems(((GalleryCollector) dataCollector)
										.getExternalItems());
						folderAdapter
								.setFolders(((GalleryCollector) dataCollector)
										.getExternalAlbums());
						break;
					}
					}
					adapter.notifyDataSetChanged();
					folderAdapter.notifyDataSetChanged();
					// The empty text is hidden even when the lists are empty. A storageType
					// outside 0 to 2 keeps the previous data but still shows the content.
					nullText.setVisibility(View.GONE);
					showContentState();
				}
			});
		}
	}

	/**
	 * Polls isQueryFinished once a second on a new thread, then calls refreshData, which does the
	 * view work on the handler. Interrupts are swallowed.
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imageGrid = (GridView) view.findViewById(R.id.image_gallery_grid);
		waitLayout = (LinearLayout) view.findViewById(R.id.image_wait_layout);
		gridLayout = (LinearLayout) view.findViewById(R.id.image_grid_layout);
		nullText = (TextView) view.findViewById(R.id.image_null);
		loadingIcon = (ImageView) view.findViewById(R.id.loading_image);
		bucketList = (ListView) view.findViewById(R.id.image_bucket_list);
		// Columns are 80 dp wide, and AUTO_FIT fits as many as the width allows; headerPosition
		// reads the resulting count.
		imageGrid.setColumnWidth((int) StorageUtils.dpToPx(getActivity()
				.getApplicationContext(), 80.0F));
		imageGrid.setNumColumns(GridView.AUTO_FIT);
		if (savedInstanceState != null) {
			savedListPosition = savedInstanceState
					.getInt("key_list_position");
		}
		// The grid view must be a StickyGridHeadersGridView for the casts below; this fragment
		// handles item clicks, header clicks and header long clicks.
		imageGrid.setOnItemClickListener(this);
		((StickyGridHeadersGridView) imageGrid).setOnHeaderClickListener(this);
		((StickyGridHeadersGridView) imageGrid)
				.setOnHeaderLongClickListener(this);
		bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				waitLayout.setVisibility(View.GONE);
				gridLayout.setVisibility(View.VISIBLE);
				nullText.setVisibility(View.GONE);
				imageGrid.setVisibility(View.VISIBLE);
				// Turns the folder index into the grid position of its header and scrolls there,
				// then hides the folder list.
				imageGrid.setSelection(headerPosition(position));
				bucketList.setVisibility(View.GONE);
			}
		});
		imageGrid.setAdapter(adapter);
		bucketList.setAdapter(folderAdapter);

		selectAllCheck = (CheckBox) view.findViewById(R.id.header_check);
		bindSelectAllCheck();

		storageLayout = view.findViewById(R.id.layout_storage_type);
		storageLayout.setVisibility(View.VISIBLE);
		storageSpinner = (Spinner) view
				.findViewById(R.id.spinner_storage_type);
		setupStorageSpinner();
	}

	/**
	 * Grid position of the given folder's header. The sticky grid gives each header a whole row
	 * and pads each folder's last row to full width, so every folder before it takes that many
	 * cells.
	 */
	private int headerPosition(int folderIndex) {
		// A column count below one is treated as one, so the modulo never divides by zero.
		int columns = Math.max(imageGrid.getNumColumns(), 1);
		int position = 0;
		for (int i = 0; i < folderIndex; i++) {
			// Each folder entry must be a Counter that carries its image count.
			int count = ((Counter) folderAdapter.getItem(i)).getCount();
			// Each earlier folder adds a header row plus its images rounded up to whole rows. With
			// 4 columns and folders of 5 and 3 images, folder 1 starts at 4 + 5 + 3 = 12 and
			// folder 2 at 12 + 4 + 3 + 1 = 20; a folder of 8 adds no padding.
			position += columns + count + (columns - count % columns) % columns;
		}
		return position;
	}

	private void setupStorageSpinner() {
		ArrayAdapter<CharSequence> storageAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.storage_array_all,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		storageSpinner.setAdapter(storageAdapter);
		storageSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						Logger.debug(
								"On gallery storage type selected, position? "
										+ pos);
						// Only a new position re-queries, so a callback for the current position
						// does nothing.
						if (storageType != pos) {
							// different choice
							storageType = pos;
							showLoadingState();
							collectData();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public void onHeaderClick(AdapterView<?> adapterView, View view, long id) {
		// Maps the header id to a folder index, then swaps the grid for the folder list scrolled
		// to that folder; the list's item click swaps back.
		int position = folderAdapter.indexOfFolder(id);
		waitLayout.setVisibility(View.GONE);
		gridLayout.setVisibility(View.VISIBLE);
		nullText.setVisibility(View.GONE);
		imageGrid.setVisibility(View.GONE);
		bucketList.setVisibility(View.VISIBLE);
		bucketList.setSelection(position);
	}

	@Override
	public boolean onHeaderLongClick(AdapterView<?> adapterView, View view,
			long id) {
		// Returns false, leaving the long click unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Tapping an image flips its enabled flag, the flag the select-all check is synced from.
		// Notifying lets the adapter observer re-sync the checkbox and report the new count.
		ToggleEntry entry = (ToggleEntry) adapter.getItem(position);
		if (entry != null) {
			entry.setEnabled(!entry.isEnabled());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The collector callbacks are left empty; the grid is filled by refreshData after polling.
	 */
	@Override
	public void onCompleted(List<ToggleEntry> result) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError() {
	}
}
