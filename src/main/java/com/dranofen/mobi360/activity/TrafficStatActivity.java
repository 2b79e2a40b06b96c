/*
 * Shows how device storage is split across apps, images, music, video and other data, and how many
 * bytes have been received and sent. onCreate binds the views and starts a worker thread. That
 * thread measures phone and external card capacity and asks one collector per media type for its
 * total size. It then derives the remaining used space as other and posts the results to the UI
 * thread, which fills two category bars and their legends. Storage totals and the category list
 * are written on the worker thread and read on the UI thread only inside that posted runnable,
 * which is posted after they are complete.
 */
package com.dranofen.mobi360.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendatro.data.collector.AudioCollector;
import com.fendatro.data.collector.GalleryCollector;
import com.fendatro.data.collector.InstalledAppCollector;
import com.fendatro.data.collector.VideoCollector;
import com.fendatro.data.model.TransferProgress;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.view.CategoryBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrafficStatActivity extends BaseActivity {
    /**
     * These three arrays are parallel: index 0 is apps, 1 images, 2 music, 3 video and 4 other.
     * The indices match those filled in computeCategoryUsage and read in updateViews.
     */
    private static final int[] LEGEND_IDS = new int[]{
            R.id.category_legend_apk,
            R.id.category_legend_picture,
            R.id.category_legend_music,
            R.id.category_legend_video,
            R.id.category_legend_other
    };
    /**
     * One drawable per category. It is stored in each TransferProgress count field and later
     * passed to discBar.addCategory as that segment's background.
     */
    private static final int[] CATEGORY_BG_IDS = new int[]{
            R.drawable.statisticalbar_apk_bg,
            R.drawable.statisticalbar_img_bg,
            R.drawable.statisticalbar_music_bg,
            R.drawable.statisticalbar_video_bg,
            R.drawable.statisticalbar_other_bg
    };

    private static final int[] CATEGORY_TEXT_IDS = new int[]{
            R.string.traffic_view_app_text,
            R.string.traffic_view_image_text,
            R.string.traffic_view_music_text,
            R.string.traffic_view_movie_text,
            R.string.traffic_view_others_text
    };

    private CategoryBar discBar;
    private CategoryBar trafficBar;
    private LinearLayout storage1Layout;
    private LinearLayout storage2Layout;
    private TextView phoneTotalText;
    private TextView phoneAvailText;
    private TextView sdTotalText;
    private TextView sdAvailText;
    private TextView receiveText;
    private TextView sendText;

    /**
     * Byte counts from StatFs. The card values stay 0 when no secondary storage directory is
     * found.
     */
    private long phoneTotal;
    private long phoneAvail;
    private long sdTotal;
    private long sdAvail;

    /**
     * Five entries in category order. TransferProgress fields are reused here: state holds the
     * index, count the bar drawable and total the label string resource.
     */
    private List<TransferProgress> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.traffic_stat);
        bindBackButton();

        // Views must be bound before loadStatistics, because the worker ends by posting
        // updateViews, which dereferences them.
        bindViews();

        loadStatistics();
    }

    private void bindViews() {
        discBar = (CategoryBar) findViewById(R.id.category_bar_disc);
        trafficBar = (CategoryBar) findViewById(R.id.category_bar_traffic);

        storage1Layout = (LinearLayout)findViewById(R.id.storage1);
        phoneTotalText = (TextView)findViewById(R.id.storage1_total);
        phoneAvailText = (TextView)findViewById(R.id.storage1_avail);

        storage2Layout = (LinearLayout)findViewById(R.id.storage2);
        sdTotalText = (TextView)findViewById(R.id.storage2_total);
        sdAvailText = (TextView)findViewById(R.id.storage2_avail);

        receiveText = (TextView) findViewById(R.id.category_traffic_receive);
        sendText = (TextView) findViewById(R.id.category_traffic_send);
    }

    private void loadStatistics() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                collectData();
            }
        };

        // The StatFs calls and the four collector queries run off the main thread. The thread is
        // started and left to finish on its own, and its last step posts the view update.
        new Thread(task).start();
    }

    private void collectData() {
        categories = new ArrayList<>();

        // The loop bound of 5 equals the length of the three resource arrays.
        for (int i = 0; i < 5; i++) {
            TransferProgress progress = new TransferProgress();
            progress.setState(i);
            progress.setCount(CATEGORY_BG_IDS[i]);
            progress.setTotal(CATEGORY_TEXT_IDS[i]);

            categories.add(progress);
        }

        // Storage must be measured first, because the other category is computed from phoneTotal,
        // phoneAvail, sdTotal and sdAvail.
        measureStorage();

        computeCategoryUsage();

        onDataCollected();

        // Called from the worker thread; updateViews itself hands the view work to the UI thread.
        updateViews();
    }

    private void onDataCollected() {

    }

    private void computeCategoryUsage() {
        InstalledAppCollector installedAppCollector = new InstalledAppCollector(getApplicationContext());
        installedAppCollector.query();
        categories.get(0).setBytes(installedAppCollector.getTotalSize());
        Logger.info(String.format("Total app used %d", categories.get(0).getBytes()));

        GalleryCollector galleryCollector = new GalleryCollector(getApplicationContext());
        galleryCollector.query();
        categories.get(1).setBytes(galleryCollector.getTotalSize());
        Logger.info(String.format("Total image used %d", categories.get(1).getBytes()));

        AudioCollector audioCollector = new AudioCollector(getApplicationContext());
        audioCollector.query();
        categories.get(2).setBytes(audioCollector.getTotalSize());
        Logger.info(String.format("Total music used %d", categories.get(2).getBytes()));

        VideoCollector videoCollector = new VideoCollector(getApplicationContext());
        videoCollector.query();
        categories.get(3).setBytes(videoCollector.getTotalSize());
        Logger.info(String.format("Total video used %d", categories.get(3).getBytes()));

        // Used space not covered by the four media categories counts as "other"
        long totalUsed = phoneTotal + sdTotal - (phoneAvail + sdAvail);
        // Example: a phone with 32 GB total, 10 GB available and no card gives 22 GB used. If
        // apps, images, music and video add up to 15 GB, other is 7 GB.
        long totalOtherSize = totalUsed -
                (categories.get(0).getBytes() + categories.get(1).getBytes()+ categories.get(2).getBytes()+ categories.get(3).getBytes());

        categories.get(4).setBytes(totalOtherSize);
        Logger.info(String.format("TotalUsed %d, total other size %d", totalUsed, totalOtherSize));
    }

    private void measureStorage() {
        measurePhoneStorage();
        measureSdCardStorage();
    }

    private void measurePhoneStorage() {
        Logger.info("Phone storage path: " + StorageUtils.getStorageRoot().getPath());
        // The storage root, where the app's files go, is counted as phone storage here.
        StatFs statFs = new StatFs(StorageUtils.getStorageRoot().getPath());

        long totalSize = 0, availSize = 0, freeSize = 0;
        // The long block getters exist only from API 18, so older releases use the int getters.
        // blockSize is declared long, so each product is computed in long: 8,000,000 blocks of
        // 4096 bytes gives 32,768,000,000 bytes, beyond int range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = statFs.getBlockSize();
            totalSize = statFs.getBlockCount() * blockSize;
            availSize = statFs.getAvailableBlocks() * blockSize;
            freeSize = statFs.getFreeBlocks() * blockSize;
        } else {
            long blockSize = statFs.getBlockSizeLong();
            totalSize = statFs.getBlockCountLong() * blockSize;
            availSize = statFs.getAvailableBlocksLong() * blockSize;
            freeSize = statFs.getFreeBlocksLong() * blockSize;
        }

        Logger.info(String.format("Storage info: totalSize %d, availSize %d, freeSize %d",
                totalSize, availSize, freeSize));

        // Available blocks are those usable by apps, which can be fewer than free blocks. Only
        // available and total are kept; free is just logged.
        phoneAvail = availSize;
        phoneTotal = totalSize;
    }

    private void measureSdCardStorage() {
        String sdcardPath = null;
        String[] sdPaths = FileUtils.getSecondaryStorageDirs(getApplicationContext());
        // Only the first secondary storage directory is measured. A null or empty array leaves
        // sdcardPath null.
        if (sdPaths != null && sdPaths.length > 0) {
            sdcardPath = sdPaths[0];
        }

        Logger.info("External sdcard path: " + sdcardPath);

        // Without a card, sdTotal and sdAvail keep their default of 0, so they add nothing to the
        // disc bar total or to the used-space sum.
        if (sdcardPath != null) {
            StatFs statFs = new StatFs(sdcardPath);

            long totalSize = 0, availSize = 0, freeSize = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = statFs.getBlockSize();
                totalSize = statFs.getBlockCount() * blockSize;
                availSize = statFs.getAvailableBlocks() * blockSize;
                freeSize = statFs.getFreeBlocks() * blockSize;
            } else {
                long blockSize = statFs.getBlockSizeLong();
                totalSize = statFs.getBlockCountLong() * blockSize;
                availSize = statFs.getAvailableBlocksLong() * blockSize;
                freeSize = statFs.getFreeBlocksLong() * blockSize;
            }

            Logger.info(String.format(Locale.US, "External SDCard info: totalSize %d, availSize %d, freeSize %d",
                    totalSize, availSize, freeSize));

            sdAvail = availSize;
            sdTotal = totalSize;
        }
    }

    private void updateViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because other is derived as a remainder, the five category values set below add
                // up to exactly the totalUsed computed in computeCategoryUsage.
                discBar.setFullValue(phoneTotal + sdTotal);
                // The card row is made visible only when a card was measured; otherwise it keeps
                // its layout visibility.
                if (sdTotal > 0) {
                    storage2Layout.setVisibility(View.VISIBLE);
                }

                phoneTotalText.setText(String.format(getString(R.string.traffic_phone_storage_name),
                        StorageUtils.formatFileSize(phoneTotal)));
                phoneAvailText.setText(String.format(getString(R.string.traffic_sd_card_available),
                        StorageUtils.formatFileSize(phoneAvail)));

                sdTotalText.setText(String.format(getString(R.string.traffic_sd_card_name),
                        StorageUtils.formatFileSize(sdTotal)));
                sdAvailText.setText(String.format(getString(R.string.traffic_sd_card_available),
                        StorageUtils.formatFileSize(sdAvail)));

                // For each category i, the legend text, the segment drawable (kept in count) and
                // the segment value all use index i. setCategoryValue(i) is called right after the
                // i-th addCategory call.
                for (int i = 0; i < categories.size(); i++) {
                    TransferProgress transferProgress = categories.get(i);
                    TextView categoryText = (TextView) findViewById(LEGEND_IDS[i]);
                    categoryText.setText(String.format(getString(CATEGORY_TEXT_IDS[i]),
                            StorageUtils.formatFileSize(transferProgress.getBytes())));
                    discBar.addCategory(transferProgress.getCount());
                    discBar.setCategoryValue(i, transferProgress.getBytes());
                }

                // Traffic figures are read from TransferStats at display time. Segment 0 is
                // received and segment 1 is sent, in the order they are added, and the full value
                // is their sum.
                trafficBar.setFullValue(TransferStats.getSentBytes() + TransferStats.getReceivedBytes());
                trafficBar.addCategory(R.drawable.statisticalbar_receive_bg);
                trafficBar.setCategoryValue(0, TransferStats.getReceivedBytes());
                trafficBar.addCategory(R.drawable.statisticalbar_send_bg);
                trafficBar.setCategoryValue(1, TransferStats.getSentBytes());

                String sendTransferSize = StorageUtils.formatFileSize(TransferStats.getSentBytes());
                String receiveTransferSize = StorageUtils.formatFileSize(TransferStats.getReceivedBytes());

                // Each format string gets one argument: the human-readable size from
                // StorageUtils.formatFileSize.
                receiveText.setText(String.format(getString(R.string.traffic_view_reve_text), receiveTransferSize));
                sendText.setText(String.format(getString(R.string.traffic_view_send_text), sendTransferSize));
            }
        });
    }
}
