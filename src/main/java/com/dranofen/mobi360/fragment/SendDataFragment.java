/*
 * Offers one-tap sending of a whole kind of data (apps, photos, music, videos, files, or all of
 * them) to connected peers. A tap on a feature row checks that at least one peer exists, asks for
 * confirmation, shows a non-cancelable progress dialog and queues a background task. That task
 * queries the matching collector, turns each result into a PeerInfo via FileTypes and passes the
 * array to PeerManager. sendData then posts back to the main thread to hide the progress and, when
 * nothing was found, show a notice. Collectors, handler and dialog are created in onCreate, so
 * every send path needs onCreate to have run.
 */
package com.dranofen.mobi360.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.fendatro.data.collector.AudioCollector;
import com.fendatro.data.collector.FileCollector;
import com.fendatro.data.collector.InstalledAppCollector;
import com.fendatro.data.collector.NoGifGalleryCollector;
import com.fendatro.data.collector.VideoCollector;
import com.fendatro.data.model.DurationEntry;
import com.fendatro.data.model.MediaEntry;
import com.fendatro.data.model.StorageInfo;
import com.fendatro.data.model.TransferCategory;
import com.fendatro.data.model.TransferGroup;
import com.fendatro.data.model.ToggleEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.adapter.AppFeatureAdapter;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.TransferType;
import com.dranofen.mobi360.interfaces.OnAppFeatureItemClickListener;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class SendDataFragment extends Fragment implements OnAppFeatureItemClickListener {

    private RecyclerView featureList;
    private AppFeatureAdapter adapter;
    /**
     * The rows shown, in the order built by createFeatureList.
     */
    private List<TransferType> featureItems;
    private InstalledAppCollector appCollector;
    private NoGifGalleryCollector pictureCollector;
    private AudioCollector musicCollector;
    private VideoCollector videoCollector;
    private FileCollector fileCollector;
    private Handler handler;

    private boolean paused;
    /**
     * Built once in onCreate and reused for every send; shown by showProgress and removed only by
     * hideProgress.
     */
    private ProgressDialog progressDialog;

    public SendDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so sendData can post dialog work to it from the executor
        // thread.
        handler = new Handler();
        adapter = new AppFeatureAdapter(getActivity().getApplicationContext());

        // The adapter gets its rows before any view exists; onCreateView only attaches it to the
        // RecyclerView.
        featureItems = createFeatureList();
        adapter.setItems(featureItems);
        adapter.setListener(this);

        initProgressDialog();

        musicCollector = new AudioCollector(getActivity());
        appCollector = new InstalledAppCollector(getActivity());
        pictureCollector = new NoGifGalleryCollector(getActivity());
        videoCollector = new VideoCollector(getActivity());
        fileCollector = new FileCollector(getActivity());
    }

    /**
     * Builds the rows in screen order apps, photos, music, videos, files, all; the numbers are the
     * type codes that confirmSend and sendFeature switch on, not positions.
     */
    private List<TransferType> createFeatureList()
    {
        List<TransferType> items = new ArrayList<>();

        TransferType apps = new TransferType(5);
        items.add(apps);

        TransferType photo = new TransferType(1);
        items.add(photo);

        TransferType music = new TransferType(2);
        items.add(music);

        TransferType video = new TransferType(3);
        items.add(video);

        TransferType file = new TransferType(4);
        items.add(file);

        TransferType all = new TransferType(6);
        items.add(all);

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature, container, false);

        featureList = (RecyclerView) view.findViewById(R.id.list_feature);
        featureList.setLayoutManager(new LinearLayoutManager(getActivity()));
        featureList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    private void initProgressDialog() {
        // Not cancelable, so the user cannot back out of it; only hideProgress takes it away once
        // sendData has run.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
    }

    private void showProgress(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            // Any exception from show is printed and swallowed, so the send still goes ahead
            // without a visible dialog.
            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void hideProgress() {
        // Dismiss is only attempted on a dialog that is showing, and its exceptions are swallowed
        // as in showProgress.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(TransferType item) {
        if (item != null) {
            Logger.debug("On app feature click, type? " + item);

            // The peer count is read at tap time; with none connected the user is told to connect
            // and nothing is queued.
            int peerCount = PeerManager.getInstance().getPeers().size();
            if (peerCount == 0) {
                showConnectPeerRequired();
            } else {
                confirmSend(item);
            }
        } else {
            Logger.debug("On app feature click, feature item is null");
        }
    }

    private void confirmSend(final TransferType item) {
        String itemTypeName = null;

        // Only picks the label for the question; an unknown code falls back to the all-data label,
        // while sendFeature treats the same code as nothing to send.
        switch (item.getType()) {
            case 6:     // all data
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.all_data);
                break;

            case 5:     // apps
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.data_app);
                break;

            case 2:     // music
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.data_audios);
                break;

            case 3:     // videos
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.data_videos);
                break;

            case 4:     // files
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.data_files);
                break;

            case 1:     // pictures
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.data_photos);
                break;

            default:
                Logger.debug("Unknown feature item type: " + item.getType());
                itemTypeName = ResourceUtil.getString(getActivity(), R.string.all_data);
                break;
        }

        // The chosen label fills the argument of the confirmation string, e.g. the music label for
        // type 2.
        String msg = ResourceUtil.getStringWithArgs(getActivity(), R.string.sending_data_confirm,
                itemTypeName);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only Yes or No closes it; Yes dismisses it first and then starts the
        // send.
        alert.setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        sendFeature(item);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = alert.create();
        try {
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendFeature(TransferType item) {
        // Progress is shown on the main thread before the task is queued; each known branch later
        // hides it through sendData.
        showProgress(ResourceUtil.getString(getActivity(), R.string.sending_data));

        switch (item.getType()) {
            case 6:     // all data
                sendAllData();
                break;

            case 5:     // apps
                sendAllApps();
                break;

            case 2:     // music
                sendAllMusic();
                break;

            case 3:     // videos
                sendAllVideos();
                break;

            case 4:     // files
                sendAllFiles();
                break;

            case 1:     // pictures
                sendAllPictures();
                break;

            default:
                Logger.debug("Unknown feature item type: " + item.getType());
                // No background task is queued for an unknown code, so nothing would call
                // sendData; the progress is hidden here instead.
                hideProgress();
                break;
        }
    }

    private void sendAllData() {
        Logger.debug("Sending all data...");
        // AsyncTask.execute queues the runnable on AsyncTask's default serial executor, so sends
        // run one after another off the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<PeerInfo> allDatas = collectAllData();
                sendData(allDatas);
            }
        });
    }

    /**
     * Each collect method queries its own collector, so this call runs five queries in turn.
     * Results are appended in the order apps, music, pictures, videos, files; for example two apps
     * with one item each give four entries, and three songs then make a list of seven.
     */
    private List<PeerInfo> collectAllData() {
        Logger.debug("Collecting all datas...");
        List<PeerInfo> items = new ArrayList<PeerInfo>();

        List<PeerInfo> apps = collectApps();
        if (apps != null) {
            Logger.debug("App data size? " + apps.size());
            items.addAll(apps);
        }

        List<PeerInfo> musics = collectMusic();
        if (musics != null) {
            Logger.debug("Music data size? " + musics.size());
            items.addAll(musics);
        }

        List<PeerInfo> pictures = collectPictures();
        if (pictures != null) {
            Logger.debug("Picture data size? " + pictures.size());
            items.addAll(pictures);
        }

        List<PeerInfo> videos = collectVideos();
        if (videos != null) {
            Logger.debug("Video data size? " + videos.size());
            items.addAll(videos);
        }

        List<PeerInfo> files = collectFiles();
        if (files != null) {
            Logger.debug("File data size? " + files.size());
            items.addAll(files);
        }

        return items;
    }

    private void sendAllFiles() {
        Logger.debug("Sending all files...");
        if (fileCollector != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // collectFiles runs query again itself, so it can also be used alone by
                    // collectAllData.
                    fileCollector.query();
                    List<PeerInfo> items = collectFiles();
                    sendData(items);
                }
            });
        }
    }

    /**
     * Flattens the entries of every category into one list, category by category, using each
     * entry's name as its path.
     */
    private List<PeerInfo> collectFiles() {
        fileCollector.query();
        List<PeerInfo> items = new ArrayList<PeerInfo>();
        List<TransferCategory> folders = fileCollector.getItems();
        if (folders != null) {
            for (TransferCategory folder : folders) {
                List<MediaEntry> detailItems = folder.getItems();
                Logger.debug("Collect file data, detail file type? " + folder.getType() + ", size? " + detailItems.size());

                for (MediaEntry item : detailItems) {
                    PeerInfo fileItem = FileTypes.getFileItem(item.getName());
                    items.add(fileItem);
                }
            }
        }
        return items;
    }

    private void sendAllVideos() {
        Logger.debug("Sending all videos...");
        if (videoCollector != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    videoCollector.query();
                    List<PeerInfo> items = collectVideos();
                    sendData(items);
                }
            });
        }
    }

    private List<PeerInfo> collectVideos() {
        // Queries here too, like the other collect methods, so each one stands alone when
        // collectAllData calls it.
        videoCollector.query();
        List<PeerInfo> items = new ArrayList<PeerInfo>();
        List<DurationEntry> videos = videoCollector.getVideos();
        if (videos != null) {
            for (DurationEntry video : videos) {
                PeerInfo item = FileTypes.getFileItem(video.getName());
                items.add(item);
            }
        }
        return items;
    }

    private void sendAllPictures() {
        Logger.debug("Sending all pictures...");
        if (pictureCollector != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    pictureCollector.query();
                    List<PeerInfo> items = collectPictures();
                    sendData(items);
                }
            });
        }
    }

    /**
     * Each picture keeps its album name as the item album.
     */
    private List<PeerInfo> collectPictures() {
        pictureCollector.query();
        List<PeerInfo> items = new ArrayList<PeerInfo>();
        List<ToggleEntry> pictures = pictureCollector.getItems();
        if (pictures != null) {
            for (ToggleEntry pic : pictures) {
                PeerInfo item = FileTypes.getFileItem(pic.getFilePath());
                item.setAlbum(pic.getAlbumName());
                items.add(item);
            }
        }
        return items;
    }

    private void sendAllApps() {
        Logger.debug("Sending all apps...");
        if (appCollector != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    appCollector.query();
                    List<PeerInfo> items = collectApps();
                    sendData(items);
                }
            });
        }
    }

    /**
     * Each app adds its own entry, with its package name in extra, followed by its own items. An
     * app with two items therefore contributes three entries in a row.
     */
    private List<PeerInfo> collectApps() {
        // The package name is stored in extra so the entry for the app can be told apart from the
        // plain file items that follow it.
        appCollector.query();
        List<PeerInfo> items = new ArrayList<PeerInfo>();
        List<TransferGroup> apps = appCollector.getApps();
        if (apps != null) {
            for (TransferGroup app : apps) {
                PeerInfo item = FileTypes.getFileItem(app.getFilePath());
                item.setExtra(app.getPackageName());
                items.add(item);

                if (app.getItems() != null) {
                    items.addAll(app.getItems());
                }
            }
        }
        return items;
    }

    private void sendAllMusic() {
        Logger.debug("Sending all musics...");
        if (musicCollector != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    musicCollector.query();
                    List<PeerInfo> items = collectMusic();
                    sendData(items);
                }
            });
        }
    }

    private List<PeerInfo> collectMusic() {
        // Each audio item's file path becomes one PeerInfo, in the collector's order.
        musicCollector.query();
        List<PeerInfo> items = new ArrayList<PeerInfo>();
        List<StorageInfo> musics = musicCollector.getAudioItems();
        if (musics != null) {
            for (StorageInfo music : musics) {
                PeerInfo item = FileTypes.getFileItem(music.getFilePath());
                items.add(item);
            }
        }
        return items;
    }

    private void sendData(List<PeerInfo> items) {
        // A null list and an empty one both take the no-data branch.
        if (items != null && items.size() > 0) {
            Logger.debug("Sending data to peer, item count? " + items.size());

            // The array is sized exactly to the list, so toArray fills it without allocating
            // another.
            PeerInfo[] itemArray = items.toArray(new PeerInfo[items.size()]);
            PeerManager.getInstance().sendFilesToPeers(itemArray);

            // This runs on the executor thread, so the dialog is hidden through the main-thread
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        } else {
            Logger.debug("Sending data to peer failed, empty data item");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // A screen left while collecting has no window for the dialog.
                    if (getActivity() != null) {
                        showNoDataFound();
                    }
                }
            });
        }
    }

    /**
     * A single-button notice that cannot be cancelled; OK only closes it, and nothing is sent.
     */
    private void showConnectPeerRequired() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.connect_peer_required).setCancelable(false)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = alert.create();
        try {
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown by sendData when a collection came back empty; like the other dialogs, a failing show
     * is printed and ignored.
     */
    private void showNoDataFound() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.no_data_found).setCancelable(false)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = alert.create();
        try {
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
