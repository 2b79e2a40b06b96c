/*
 * Builds an in-memory, name-sorted list of installed apps that StorageUtils does not mark as
 * system apps. Each app becomes one TransferGroup carrying its label, APK path and size, plus
 * every file found under its data path. query rebuilds the whole list under the write lock, while
 * addApp and removeApp edit it in place for one package, so query must run first. Readers take the
 * read lock, and queryFinished is false while any of the three writers runs. The size total counts
 * APK file lengths only.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;

import com.fendatro.data.model.TransferGroup;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InstalledAppCollector implements IDataCollector {
    private Context context;
    private List<TransferGroup> appList;
    private boolean queryFinished;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    private Collator collator = Collator.getInstance(Locale.getDefault());
    /**
     * Orders apps by label using a collator for the default locale, fixed when the collector is
     * created, so labels sort by language rules rather than by raw char codes. Equal labels
     * compare as 0 and keep their order, since Collections.sort is stable.
     */
    private Comparator<TransferGroup> appComparator = new Comparator<TransferGroup>() {
        @Override
        public int compare(TransferGroup o1, TransferGroup o2) {
            return compareApps(o1, o2);
        }

        public int compareApps(TransferGroup app1, TransferGroup app2) {
            return collator.compare(app1.getName(), app2.getName());
        }
    };

    public InstalledAppCollector(Context context) {
        this.context = context;
        appList = null;
        queryFinished = false;
    }

    public void query() {
        queryFinished = false;
        writeLock.lock();
        try {
            // A new list replaces the old one at the start. If a later step throws, the exception
            // is only printed and the list keeps the apps added so far, unsorted.
            appList = new ArrayList<TransferGroup>();
            final PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.queryIntentActivities(mainIntent, 0);
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : packages) {
                if (!StorageUtils.isSystemApp(info)) {
                    TransferGroup app = new TransferGroup();
                    app.setPackageName(info.packageName);
                    app.setName(pm.getApplicationLabel(info).toString());
                    String path = StorageUtils.getAppDataFilePath(info.packageName);
                    app.setPath(path);

                    ArrayList<File> fileList = new ArrayList<File>();
                    // Collects every file under the data path, each wrapped as a PeerInfo tagged
                    // "app_data". These files are carried as items but are not added to the app's
                    // size.
                    StorageUtils.listFilesRecursive(path, fileList);
                    List<PeerInfo> items = new ArrayList<PeerInfo>();
                    for (File file : fileList) {
                        items.add(new PeerInfo(file.getAbsolutePath(), "app_data"));
                    }
                    app.setItems(items);
                    // The size is the byte length of the APK at publicSourceDir. For example, a 12
                    // MB APK with 40 MB of data files still reports 12 MB.
                    File apkFile = new File(info.publicSourceDir);
                    app.setSize(apkFile.length());
                    app.setFilePath(apkFile.getAbsolutePath());
                    appList.add(app);
                }
            }

            // Sorts once after the loop rather than after each append.
            Collections.sort(appList, appComparator);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        queryFinished = true;
    }

    /**
     * Appends the installed package whose name matches exactly, then re-sorts. It runs no
     * system-app check and no duplicate check, so adding a package already in the list gives two
     * entries. An unknown package changes nothing. If query has not run, appList is null, the add
     * throws inside the try, and the exception is only printed.
     */
    public void addApp(String packageName) {
        queryFinished = false;
        writeLock.lock();
        try {
            final PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : packages) {
                if (info.packageName.equals(packageName)) {
                    TransferGroup app = new TransferGroup();
                    app.setPackageName(info.packageName);
                    app.setName(pm.getApplicationLabel(info).toString());
                    String path = StorageUtils.getAppDataFilePath(info.packageName);
                    app.setPath(path);

                    ArrayList<File> fileList = new ArrayList<File>();
                    StorageUtils.listFilesRecursive(path, fileList);
                    List<PeerInfo> items = new ArrayList<PeerInfo>();
                    for (File file : fileList) {
                        items.add(new PeerInfo(file.getAbsolutePath(), "app_data"));
                    }
                    app.setItems(items);
                    File apkFile = new File(info.publicSourceDir);
                    app.setSize(apkFile.length());
                    app.setFilePath(apkFile.getAbsolutePath());
                    appList.add(app);

                    // Re-sorts after the single append so readers keep seeing label order; break
                    // stops at the first matching package.
                    Collections.sort(appList, appComparator);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        queryFinished = true;
    }

    /**
     * Removes at most one entry, matching the package name without regard to case. A null list or
     * an unmatched name changes nothing.
     */
    public void removeApp(String packageName) {
        queryFinished = false;
        writeLock.lock();
        try {
            if (appList != null) {
                for (TransferGroup app : appList) {
                    if (app.getPackageName().equalsIgnoreCase(packageName)) {
                        appList.remove(app);
                        // The loop must end right after the removal, because continuing the
                        // for-each over a list it has just changed would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        queryFinished = true;
    }

    /**
     * Returns the live list; the lock does not cover the caller's use of it after return.
     */
    public List<TransferGroup> getApps() {
        readLock.lock();
        try {
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return null;
    }


    public boolean isQueryFinished() {
        return queryFinished;
    }

    /**
     * Sums each group's size, which is the APK length set in query or addApp. For example, 10 MB
     * and 20 MB give 30 MB. Returns 0 before the first query.
     */
    public long getTotalSize() {
        long totalSize = 0;
        readLock.lock();
        try {
            if (appList == null) {
                return totalSize;
            }

            totalSize = 0;
            for (int i = 0; i < appList.size(); i++) {
                TransferGroup group = appList.get(i);
                totalSize += group.getSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return totalSize;
    }

    /**
     * No cursor or other resource is held, so there is nothing to release.
     */
    public void cleanup() {

    }

    /**
     * Does nothing; the list changes only through query, addApp and removeApp.
     */
    @Override
    public void registerDataObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterDataObserver() {

    }
}
