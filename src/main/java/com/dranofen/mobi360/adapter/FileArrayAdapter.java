/*
 * Binds AppEntry rows of a file browser list and sends the tapped file or folder to peers. getView
 * reuses or inflates a row, picks an icon from the entry's description or from its name's
 * extension, loads that icon through Ion as an android.resource URL, and attaches a send handler
 * tied to the row's current entry. A folder is expanded into the files found beneath it, and they
 * all go out in one sendFilesToPeers call. A plain file goes out as a single PeerInfo.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.data.model.AppEntry;
import com.koushikdutta.ion.Ion;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResource;
    /**
     * Positions from the list view index straight into this list, in getItem as well as in
     * getView.
     */
    private List<AppEntry> fileItems;

    @Override
    public Object getItem(int position) {
        return getFileItem(position);
    }

    public FileArrayAdapter(Context context, int layoutResource, List fileItems) {
        super(context, layoutResource, fileItems);
        this.context = context;
        this.layoutResource = layoutResource;
        this.fileItems = fileItems;
    }

    public AppEntry getFileItem(int index) {
        return this.fileItems.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's XML layout params are not applied. The list
            // view supplies its own.
            view = inflater.inflate(layoutResource, null);
        }

        final AppEntry entry = fileItems.get(position);
        if (entry != null) {
            ImageView iconIv = (ImageView) view.findViewById(R.id.cata_file_icon);
            TextView nameTv = (TextView) view
                    .findViewById(R.id.cata_file_name);
            TextView descriptionTv = (TextView) view
                    .findViewById(R.id.cata_file_date);
            FrameLayout sendFl = (FrameLayout) view.findViewById(R.id.cata_send_frame);

            // The default icon stays for any extension not matched below.
            int iconRes = R.drawable.ic_easytransfer_file;
            // The description text decides the kind of row. A case-insensitive match with the
            // localized "folder" string marks a folder. A match with "parentDirectory" marks the
            // navigate-up row, whose send frame is hidden because there is nothing to send.
            if (entry.getDescription().equalsIgnoreCase(
                    context.getString(R.string.folder))) {
                iconRes = R.drawable.ic_easytransfer_folder;
                sendFl.setVisibility(View.VISIBLE);
            } else if (entry.getDescription().equalsIgnoreCase(
                    context.getString(R.string.parentDirectory))) {
                iconRes = R.drawable.aui_actionbar_back;
                sendFl.setVisibility(View.INVISIBLE);
            } else {
                sendFl.setVisibility(View.VISIBLE);
                // Lower-cased so "Report.PDF" matches ".pdf". The checks run in order, and ".xls"
                // cannot catch "a.xlsx" because the name must end with the whole suffix.
                String filename = entry.getName().toLowerCase();
                if (filename.endsWith(".xls")) {
                    iconRes = R.drawable.file_icon_xls;
                } else if (filename.endsWith(".xlsx")) {
                    iconRes = R.drawable.file_icon_xlsx;
                } else if (filename.endsWith(".doc")) {
                    iconRes = R.drawable.file_icon_doc;
                } else if (filename.endsWith(".docx")) {
                    iconRes = R.drawable.file_icon_docx;
                } else if (filename.endsWith(".ppt")) {
                    iconRes = R.drawable.file_icon_ppt;
                } else if (filename.endsWith(".pptx")) {
                    iconRes = R.drawable.file_icon_pptx;
                } else if (filename.endsWith(".pdf")) {
                    iconRes = R.drawable.file_icon_pdf;
                } else if (filename.endsWith(".apk")) {
                    iconRes = R.drawable.ic_easytransfer_apk;
                } else if (filename.endsWith(".txt")) {
                    iconRes = R.drawable.file_icon_txt;
                } else if (filename.endsWith(".jpg")
                        || filename.endsWith(".jpeg")
                        || filename.endsWith(".png")) {
                    // images keep the default icon
                } else if (filename.endsWith(".zip")) {
                    iconRes = R.drawable.file_icon_zip;
                } else if (filename.endsWith(".rtf")) {
                    // rtf keeps the default icon
                } else if (filename.endsWith(".gif")) {
                    // gif keeps the default icon
                }
            }

            if (iconRes != -1) {
                // The resource id becomes a URL string so Ion can load the bundled drawable like
                // any other image, scaled with centerCrop.
                String url = "android.resource://" + context.getPackageName() + "/" + iconRes;
                Ion.with(iconIv).centerCrop().load(url);
            }


            // Set on every bind, so a recycled row's frame always sends the entry the row
            // currently shows, not the one it showed before.
            sendFl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry's name is used as the full path here, while the row displays
                    // getFileName.
                    String fullPath = entry.getName();

                    // Whether this is a folder comes from entry.isDirectory(), not from the
                    // description check above.
                    if (entry.isDirectory()) {
                        Logger.info("StorageFragment: User want to send folder: " + fullPath);
                        Logger.info("StorageFragment: Folder name: " + getFileName(fullPath));

                        ArrayList<File> fileList = new ArrayList<>();
                        // Fills fileList with the files under the folder. Each one becomes one
                        // PeerInfo in the same order, so folderItems has exactly fileList.size()
                        // slots, all filled by the loop.
                        StorageUtils.listFilesRecursive(fullPath, fileList);
                        PeerInfo[] folderItems = new PeerInfo[fileList.size()];
                        long totalLength = 0;

                        int index = 0;
                        for (File f : fileList) {
                            Logger.info("FileArrayAdapter: " + f.getAbsolutePath());
                            // The sum is only logged. The send call does not receive it.
                            totalLength += f.length();
                            folderItems[index] = FileTypes.getFileItem(f.getAbsolutePath());
                            index++;
                        }

                        Logger.info("FileArrayAdapter: folder total length " + totalLength + " bytes");
                        PeerManager.getInstance().sendFilesToPeers(folderItems);
                    } else {
                        Logger.info("StorageFragment: User want to send file: " + fullPath);
                        PeerInfo fileItem = FileTypes.getFileItem(fullPath);
                        PeerManager.getInstance().sendFilesToPeers(fileItem);
                    }
                }
            });

            if (nameTv != null) {
                nameTv.setText(entry.getFileName());
            }
            if (descriptionTv != null) {
                descriptionTv.setText(entry.getDescription());
            }
        }

        return view;

    }

    /**
     * Returns the text after the last separator, so "/sdcard/Music/a.mp3" gives "a.mp3". With no
     * separator, lastIndexOf returns -1 and the whole string comes back.
     */
    public String getFileName(String filepath) {
        return filepath.substring(filepath.lastIndexOf(File.separator) + 1);
    }
}
