/*
 * Tests how FileCollector sorts files into its five categories, without any UI. The test writes
 * files with known extensions and sizes and lists them in the MediaStore Files table through
 * MediaTabsTest.media. It runs the query synchronously and compares each category's sorted file
 * names by index.
 */
package com.dranofen.mobi360.content;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.TestSupport;
import com.fendatro.data.collector.FileCollector;
import com.fendatro.data.model.MediaEntry;
import com.fendatro.data.model.TransferCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the files tab rests on: which files each of its five categories lists. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Before
    public void setUp() {
        // Only the media provider is needed here: no activity is started.
        TestSupport.registerProvider();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Twenty-four files of 2 KB, plus two sparse files exactly at 50 MB and one byte over it.
     */
    @Test
    public void eachFileCategoryListsItsExtensionsAndBigFilesOverFiftyMegabytes() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        File root = Environment.getExternalStorageDirectory();
        // b.DOCX shows that extensions match without regard to case. u.jpg, v.doc.bak, w.apk.part
        // and xdoc must land in no category, since only the last extension counts.
        String[] names = {"a.doc", "b.DOCX", "c.ppt", "d.pptx", "e.xls", "f.xlsx", "g.wps",
                "h.umd", "i.ebk", "j.ebk1", "k.ebk2", "l.txt", "m.epub", "n.chm", "o.pdf", "p.apk",
                "q.7z", "r.rar", "s.zip", "t.iso", "u.jpg", "v.doc.bak", "w.apk.part", "xdoc"};
        for (String name : names) {
            MediaTabsTest.media(files, new File(root, "f/" + name), 0);
        }
        // A negative duration makes media() write a sparse file of that many bytes and store no
        // duration: here 52428800 bytes.
        MediaTabsTest.media(files, new File(root, "f/fifty.bin"), -50L * 1024 * 1024);
        MediaTabsTest.media(files, new File(root, "f/more.iso"), -(50L * 1024 * 1024 + 1));

        // query() runs on the calling thread, so getItems() is complete when it returns.
        FileCollector collector = new FileCollector(AppController.instance);
        collector.query();
        List<TransferCategory> categories = collector.getItems();
        assertEquals("[a.doc, b.DOCX, c.ppt, d.pptx, e.xls, f.xlsx, g.wps]", names(categories.get(0)));
        assertEquals("[h.umd, i.ebk, j.ebk1, k.ebk2, l.txt, m.epub, n.chm, o.pdf]", names(categories.get(1)));
        assertEquals("[p.apk]", names(categories.get(2)));
        // more.iso appears both as an archive and as a big file, while fifty.bin, at exactly 50
        // MB, is in neither.
        assertEquals("[more.iso, q.7z, r.rar, s.zip, t.iso]", names(categories.get(3)));
        assertEquals("[more.iso]", names(categories.get(4)));
        for (int i = 0; i < 5; i++) {
            // Each category's type equals its index, and its count equals the number of entries it
            // lists.
            assertEquals(i, categories.get(i).getType());
            assertEquals(categories.get(i).getItems().size(), categories.get(i).getCount());
        }
    }

    /** The file names a category lists, sorted. */
    private static String names(TransferCategory category) {
        List<String> names = new ArrayList<>();
        for (MediaEntry item : category.getItems()) {
            // The entry's name holds a full path, and File.getName keeps only its last segment.
            names.add(new File(item.getName()).getName());
        }
        // Sorting makes the comparison independent of the provider's row order.
        Collections.sort(names);
        return names.toString();
    }
}
