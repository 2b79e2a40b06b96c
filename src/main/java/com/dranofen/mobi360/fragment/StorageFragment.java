package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendatro.data.model.AppEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.adapter.FileArrayAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileOpener;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists either the backup directory or the first secondary storage directory, loading each listing
 * on a background thread.
 */
public class StorageFragment extends Fragment implements AdapterView.OnItemClickListener {

	/* UI view variables */
	private FileArrayAdapter fileAdapter;
	private ListView fileList;
	private Spinner storageSpinner;

	/* directory currently shown */
	private File currentDir;

	/**
	 * Compared in onItemClick to stop '..' navigation at a storage root. sdcardRoot stays null
	 * when there is no secondary storage.
	 */
	private String sdcardRoot, phoneStorageRoot;
	/**
	 * Equals the spinner position.
	 */
	private int selectedStorage;  /* index of storage. 0: phone storage, otherwise external sd card */
	private int storageCount; /* count the number of storage */

	/* storage volumes */
	private Map<String, File> storageRoots;

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private FileFilter fileFilter;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static StorageFragment newInstance(int sectionNumber) {
		StorageFragment fragment = new StorageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Phone storage plus each secondary dir. For example, one SD card gives 2, and a null array
	 * gives 1.
	 */
	private int countStorages() {
		String[] dirs = FileUtils.getSecondaryStorageDirs(getActivity().getApplicationContext());
		return (dirs != null) ? dirs.length + 1 : 1;
	}

	public StorageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_storage, container, false);
		fileList = (ListView) rootView.findViewById(R.id.shared_file_brower);
		storageSpinner = (Spinner) rootView.findViewById(R.id.storage_spinner);

		// storageCount is set in onCreate, before this runs. With one storage, the array lacks the
		// SD card entry, so position 1 (which reads dirs[0]) cannot be chosen.
		int resId = (storageCount == 1) ? R.array.storage_array_without_sdcard : R.array.storage_array;
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), resId, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		storageSpinner.setAdapter(adapter);
		// The spinner may also fire this for its initial selection, loading the same directory a
		// second time.
		storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedStorage = position;
				currentDir = storageDir(selectedStorage);
				loadDirectory(currentDir);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing.
			}
		});

		currentDir = storageDir(selectedStorage);
		loadDirectory(currentDir);
		return rootView;
	}

	/**
	 * Position 0 is the backup directory, not the device root. Every non-zero position maps to
	 * dirs[0].
	 */
	public File storageDir(int position) {
		File dir;

		if (position == 0) {
			// the phone storage root
			dir = new File(FileUtils.getBackupDirPath());
		} else {
			String[] dirs = FileUtils.getSecondaryStorageDirs(getActivity().getApplicationContext());
			dir = new File(dirs[0]);  /* external sdcard uses the dir[0] */
		}
		return dir;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Roots are set before any click handling compares against them.
		loadStorageRoots();
		selectedStorage = 0;
		storageRoots = StorageUtils.getStorageVolumes();
		storageCount = countStorages();
	}

	private void loadStorageRoots() {
		phoneStorageRoot = FileUtils.getBackupDirPath();

		sdcardRoot = null;
		String[] dirs = FileUtils.getSecondaryStorageDirs(AppController.instance);
		if (dirs != null && dirs.length > 0) {
			sdcardRoot = dirs[0]; // external sdcard uses the dir[0]
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Set up current data
	private void loadDirectory(final File dir) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// create the necessary objects
				File[] entries = null;
				// When a directory cannot be listed, listFiles returns null. The loop then throws,
				// the catch below swallows it, and the listing shows only the '..' entry.
				if (fileFilter != null) {
					entries = dir.listFiles(fileFilter);
				} else {
					entries = dir.listFiles();
				}

				List<AppEntry> fileAppList = new ArrayList<>();
				List<AppEntry> dirAppList = new ArrayList<>();
				try {
					for (File file : entries) {
						// Hidden files and directories are never listed.
						if (file.isDirectory() && !file.isHidden()) {
							/*
							 * directories are listed before the files, each
							 * group in sorted order.
							 */
							dirAppList.add(new AppEntry(
									file.getName(),
									getString(R.string.folder),
									file.getAbsolutePath(), true, false));
						} else if (!file.isHidden()) {
							// show file's size
							fileAppList.add(new AppEntry(file.getName(),
									getString(R.string.fileSize) + ": " +
									StorageUtils.formatFileSize(file.length()),
									file.getAbsolutePath(), false, false));
						}
					}
				} catch (Exception e) {

				}

				// Directories come first and files after, each group sorted by AppEntry's own
				// ordering.
				Collections.sort(dirAppList);
				Collections.sort(fileAppList);
				dirAppList.addAll(fileAppList);

				/*
				 * This simply provide us the easy ability to get back to the
				 * sdcard without having to go up many file directories.
				 */
				if (!dir.getName().equalsIgnoreCase("sdcard")
						&& dir.getParentFile() != null) {
					dirAppList
					.add(0,
							new AppEntry(
									"..",
									AppController.instance.getString(R.string.parentDirectory),
									dir.getParent(),
									false,
									true));
				}

				// A detached fragment drops the result, since there is no activity to post to.
				final Activity activity = getActivity();
				if (activity != null) {
					// Built on the worker thread, and only attached and kept for clicks on the UI
					// thread.
					final FileArrayAdapter adapter = new FileArrayAdapter(
							activity, R.layout.file_cata_list_item, dirAppList);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fileAdapter = adapter;
							showFileList();
						}
					});
				}
			}
		};

		new Thread(show).start();
	}

	private void showFileList() {
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppEntry entry = fileAdapter.getFileItem(position);
		Logger.info(String.format(Locale.US, 
				"isParent? %d, path %s", entry.isParent() ? 1 : 0, currentDir.getAbsolutePath()));
		Logger.info("Phone storage root: " + this.phoneStorageRoot);
		Logger.info("External sdcard root: " + this.sdcardRoot);

		/*
		 * Directories, and the parent entry unless already at a storage
		 * root, switch the current dir
		 */
		if (entry.isDirectory()
				|| (entry.isParent()
						&& !currentDir.getAbsolutePath().equals(phoneStorageRoot)
						&& !currentDir.getAbsolutePath().equals(sdcardRoot))) {

			// change directory
			currentDir = new File(entry.getName());
			loadDirectory(currentDir);
		} else if (!entry.isParent()) {
			showFileActions(entry);
		}

	}

	public void showFileActions(final AppEntry entry) {
		final String path = entry.getName();
		Logger.info("Selected file: " +  path);
		// The branches below assume the array order: 0 opens, 1 sends to peers, 2 deletes.
		int optionArray = FileTypes.getOptionArray(path);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dlg_title_choose_action)
		.setItems(optionArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				if (which == 0) {
					FileOpener.openFile(path, getActivity());
				} else if (which == 2) {
					// This is a delete operation.
					File file = new File(path);
					if (file.delete()) {
						Logger.info("Delete file " + path + " succeeded.");
						Toast.makeText(getActivity(), getActivity().getString(R.string.delete_succeeded), Toast.LENGTH_SHORT).show();
						// Only the adapter entry is removed. The directory is not reloaded.
						fileAdapter.remove(entry);
						/** update the UI */
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT).show();
						Logger.info("Delete file " + path + " failed");
						/** The UI should keep the original UI */
					}
				} else if (which == 1) {
					/** send to peer device. */
					PeerInfo fileItem = FileTypes.getFileItem(path);
					PeerManager.getInstance().sendFilesToPeers(fileItem);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();
	}

}
