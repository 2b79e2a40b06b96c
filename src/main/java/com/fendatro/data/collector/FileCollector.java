/*
 * Builds and keeps five file categories in one list at fixed positions, 0 to 4, each filled from
 * its own sub-collector: the first four match the extension maps (documents, ebooks, apk files,
 * archives) and the last holds large files. query must run first, because it rebuilds the whole
 * list in that order. updateFile and removeFile then patch single positions by index: position 4
 * for large files and the position getCategoryIndex picks from the path's extension. Each writer
 * clears mIsQueryFinished at its start, changes the list under the write lock and sets the flag
 * again at its end.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.database.ContentObserver;

import com.fendatro.data.model.MediaEntry;
import com.fendatro.data.model.TransferCategory;
import com.dranofen.mobi360.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileCollector implements IDataCollector {
    /**
     * Position i holds the category whose type is i; query fills positions 0 to 4 in order, and
     * updateFile and removeFile read positions by these same numbers, so the two must stay
     * aligned.
     */
    private List<TransferCategory> mItems;
    /**
     * False while query, updateFile or removeFile is running and true after; it is written outside
     * the lock and only read by isQueryFinished.
     */
    private boolean mIsQueryFinished;

    protected DocumentFileCollector mDocumentCollector;
    protected EbookFileCollector mEbookCollector;
    protected ApkFileCollector mApkCollector;
    protected ArchiveFileCollector mArchiveCollector;
    protected LargeFileCollector mLargeFileCollector;
    private Context mContext;
    /**
     * Only stored and cleared by registerDataObserver and unregisterDataObserver; nothing in this
     * class registers it with a content resolver or notifies it.
     */
    protected ContentObserver mObserver;
    /**
     * Keys are extensions without the dot, in lower case; only containsKey is used, so the Boolean
     * values carry nothing, and the match is case-sensitive.
     */
    private static final Map<String, Boolean> documentExtensions;
    private static final Map<String, Boolean> ebookExtensions;
    private static final Map<String, Boolean> apkExtensions;
    private static final Map<String, Boolean> archiveExtensions;

    /**
     * Guards mItems; the sub-collectors are changed under this lock in updateFile and removeFile
     * but outside it in query.
     */
    protected ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock mReadLock = mRWLock.readLock();
    protected ReentrantReadWriteLock.WriteLock mWriteLock = mRWLock.writeLock();

    static {
        // The four maps share no key, so getCategoryIndex gives each extension one category; txt
        // and pdf count as ebooks, not documents.
        documentExtensions = new HashMap<String, Boolean>();
        documentExtensions.put("doc", true);
        documentExtensions.put("docx", true);
        documentExtensions.put("ppt", true);
        documentExtensions.put("pptx", true);
        documentExtensions.put("xls", true);
        documentExtensions.put("xlsx", true);
        documentExtensions.put("wps", true);
        ebookExtensions = new HashMap<String, Boolean>();
        ebookExtensions.put("umd", true);
        ebookExtensions.put("ebk", true);
        ebookExtensions.put("ebk1", true);
        ebookExtensions.put("ebk2", true);
        ebookExtensions.put("txt", true);
        ebookExtensions.put("epub", true);
        ebookExtensions.put("chm", true);
        ebookExtensions.put("pdf", true);
        apkExtensions = new HashMap<String, Boolean>();
        apkExtensions.put("apk", true);
        archiveExtensions = new HashMap<String, Boolean>();
        archiveExtensions.put("7z", true);
        archiveExtensions.put("rar", true);
        archiveExtensions.put("zip", true);
        archiveExtensions.put("iso", true);
    }

    /**
     * Capacity 5 matches the five categories; the list stays empty until query, so an updateFile
     * or removeFile before it finds no position to read.
     */
    public FileCollector(Context context) {
        mContext = context;
        mItems = new ArrayList<TransferCategory>(5);
        mIsQueryFinished = false;
        mObserver = null;
        mDocumentCollector = new DocumentFileCollector(context);
        mEbookCollector = new EbookFileCollector(context);
        mApkCollector = new ApkFileCollector(context);
        mArchiveCollector = new ArchiveFileCollector(context);
        mLargeFileCollector = new LargeFileCollector(context);
    }

    @Override
    public void query() {
        // Clearing first makes each add below insert at the end; without it, add(0, ...) would
        // push the previous categories to positions 5 and up and leave ten entries.
        mItems.clear();
        mIsQueryFinished = false;

        // 更新文档集合
        TransferCategory documentCategory = new TransferCategory();
        // The type number equals the list position and the value getCategoryIndex returns for
        // documents.
        documentCategory.setType(0);
        // The sub-collector is queried before its items are read, and loadResources runs after
        // setItems; all of this happens without the lock, so only the insert below blocks readers.
        mDocumentCollector.query();
        documentCategory.setItems(mDocumentCollector.getItems());
        documentCategory.loadResources();
        // Readers that take the read lock between these inserts see a list with fewer than five
        // categories.
        mWriteLock.lock();
        try {
            // Index 0 equals the list size here, as do 1 to 4 below; if a block ran before an
            // earlier one, for example add at 3 when the size is 2, add would throw
            // IndexOutOfBoundsException, the catch would print it and that category would be
            // missing.
            mItems.add(0, documentCategory);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        // 更新电子书集合
        TransferCategory ebookCategory = new TransferCategory();
        ebookCategory.setType(1);
        mEbookCollector.query();
        ebookCategory.setItems(mEbookCollector.getItems());
        ebookCategory.loadResources();
        mWriteLock.lock();
        try {
            mItems.add(1, ebookCategory);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        // 更新安装包集合
        TransferCategory apkFileCategory = new TransferCategory();
        apkFileCategory.setType(2);
        mApkCollector.query();
        apkFileCategory.setItems(mApkCollector.getItems());
        apkFileCategory.loadResources();
        mWriteLock.lock();
        try {
            mItems.add(2, apkFileCategory);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        // 更新压缩包集合
        TransferCategory archiveCategory = new TransferCategory();
        archiveCategory.setType(3);
        mArchiveCollector.query();
        archiveCategory.setItems(mArchiveCollector.getItems());
        archiveCategory.loadResources();
        mWriteLock.lock();
        try {
            mItems.add(3, archiveCategory);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        // 更新大文件集合
        TransferCategory largeFileCategory = new TransferCategory();
        // Large files come last at position 4, the slot updateFile and removeFile read by a fixed
        // index.
        largeFileCategory.setType(4);
        mLargeFileCollector.query();
        largeFileCategory.setItems(mLargeFileCollector.getItems());
        largeFileCategory.loadResources();
        mWriteLock.lock();
        try {
            mItems.add(4, largeFileCategory);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }

        // Set even when an insert above failed, so a finished query does not by itself mean all
        // five positions are filled.
        mIsQueryFinished = true;
    }

    /**
     * The whole update runs under the write lock, including the sub-collectors' addFile calls. One
     * path can update two positions: a 60 MB zip goes to the large-file category at 4 and the
     * archive category at 3. If query has not run, mItems.get throws, the catch prints it and the
     * remaining steps are skipped.
     */
    public void updateFile(String path) {
        mIsQueryFinished = false;

        File file = new File(path);
        mWriteLock.lock();
        try {
            // 大文件
            if (file.length() >= 50 * 1024 * 1024) {
                mLargeFileCollector.addFile(path);

                // setItems changes this category object in place; set then stores the same object
                // back at position 4.
                TransferCategory largeFileCategory = mItems.get(4);
                largeFileCategory.setItems(mLargeFileCollector.getItems());
                mItems.set(4, largeFileCategory);
            }
            // A -1 result, for an extension found in no map, reaches the default branch, so such a
            // path updates at most the large-file category.
            int index = getCategoryIndex(path);
            switch (index) {
                case 0:
                    // 更新文档集合
                    mDocumentCollector.addFile(path);
                    TransferCategory documentCategory = mItems.get(index);
                    documentCategory.setItems(mDocumentCollector.getItems());
                    mItems.set(index, documentCategory);
                    break;

                case 1:
                    // 更新电子书集合
                    mEbookCollector.addFile(path);
                    TransferCategory ebookCategory = mItems.get(index);
                    ebookCategory.setItems(mEbookCollector.getItems());
                    mItems.set(index, ebookCategory);
                    break;

                case 2:
                    // 更新安装包集合
                    mApkCollector.addFile(path);
                    TransferCategory apkFileCategory = mItems.get(index);
                    apkFileCategory.setItems(mApkCollector.getItems());
                    mItems.set(index, apkFileCategory);
                    break;

                case 3:
                    // 更新压缩包集合
                    mArchiveCollector.addFile(path);
                    TransferCategory archiveCategory = mItems.get(index);
                    archiveCategory.setItems(mArchiveCollector.getItems());
                    mItems.set(index, archiveCategory);
                    break;

                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    /**
     * Unlike updateFile, no size check is made: every path is removed from the large-file
     * collector and position 4 is refreshed, then the category chosen by extension; the same lock
     * and failure rules as in updateFile apply.
     */
    public void removeFile(String path) {
        mIsQueryFinished = false;

        mWriteLock.lock();
        try {
            // 查找大文件集合
            mLargeFileCollector.removeFile(path);
            TransferCategory largeFileCategory = mItems.get(4);
            largeFileCategory.setItems(mLargeFileCollector.getItems());
            mItems.set(4, largeFileCategory);

            int index = getCategoryIndex(path);
            switch (index) {
                case 0:
                    // 更新文档集合
                    mDocumentCollector.removeFile(path);
                    TransferCategory documentCategory = mItems.get(index);
                    documentCategory.setItems(mDocumentCollector.getItems());
                    mItems.set(index, documentCategory);
                    break;

                case 1:
                    // 更新电子书集合
                    mEbookCollector.removeFile(path);
                    TransferCategory ebookCategory = mItems.get(index);
                    ebookCategory.setItems(mEbookCollector.getItems());
                    mItems.set(index, ebookCategory);
                    break;

                case 2:
                    // 更新安装包集合
                    mApkCollector.removeFile(path);
                    TransferCategory apkFileCategory = mItems.get(index);
                    apkFileCategory.setItems(mApkCollector.getItems());
                    mItems.set(index, apkFileCategory);
                    break;

                case 3:
                    // 更新压缩包集合
                    mArchiveCollector.removeFile(path);
                    TransferCategory archiveCategory = mItems.get(index);
                    archiveCategory.setItems(mArchiveCollector.getItems());
                    mItems.set(index, archiveCategory);
                    break;

                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    /**
     * Reports the flag shared by all three writers; as it is set without the lock, true means only
     * that the last writer to finish has ended, even if another one is still running.
     */
    @Override
    public boolean isQueryFinished() {
        return mIsQueryFinished;
    }

    @Override
    public long getTotalSize() {
        long size = 0;
        mReadLock.lock();
        try {
            if (mItems != null) {
                for (TransferCategory category : mItems) {
                    List<MediaEntry> items = category.getItems();
                    if (items != null) {
                        for (MediaEntry item : items) {
                            size += item.getSize();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return size;
    }

    /**
     * Nothing is held here to release, and the sub-collectors are not asked to clean up from this
     * call.
     */
    @Override
    public void cleanup() {
    }

    @Override
    public void registerDataObserver(ContentObserver observer) {
        Logger.info("FileCollector, registerContentObserver");
        mObserver = observer;
    }

    @Override
    public void unregisterDataObserver() {
        Logger.info("FileCollector, unregisterContentObserver");
        mObserver = null;
    }

    /**
     * Returns the live list, not a copy; the read lock covers only taking the reference, so
     * callers that iterate it later are not shielded from query, updateFile or removeFile.
     */
    public List<TransferCategory> getItems() {
        List<TransferCategory> result = null;
        mReadLock.lock();
        try {
            result = mItems;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * Takes the text after the last dot as the extension and returns 0 to 3 for the first map that
     * contains it, else -1. Examples: "/a/b.txt" gives 1; "/a/B.DOCX" gives -1 because the match
     * is case-sensitive; "/a.dir/readme" has its last dot in a folder name, tests "dir/readme" and
     * gives -1; a path with no dot tests the whole path.
     */
    public int getCategoryIndex(String path) {
        if (path != null) {
            String extension = "";
            try {
                extension = path.substring(path.lastIndexOf(".") + 1);
            } catch(Exception e) {
                e.printStackTrace();
            }
            Logger.info("getFileItemLocation, extension:" + extension);
            if (documentExtensions.containsKey(extension)) {
                return 0;
            } else if (ebookExtensions.containsKey(extension)) {
                return 1;
            } else if (apkExtensions.containsKey(extension)) {
                return 2;
            } else if (archiveExtensions.containsKey(extension)) {
                return 3;
            }
        }
        return -1;
    }
}
