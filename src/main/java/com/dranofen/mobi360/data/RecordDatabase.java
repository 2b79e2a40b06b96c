/*
 * Stores TransferRecord objects in a SnappyDB database named "recorddb", each under its "record:"
 * key, behind a lazily created singleton. getInstance opens the database once; saveRecord inserts
 * or overwrites, updateRecord only overwrites, and deleteRecord and listRecords remove and read.
 * Storage errors are caught and printed in all of these except getRecord, which passes
 * SnappydbException on to the caller. reset destroys the whole store and reopens an empty one
 * under the same name.
 */
package com.dranofen.mobi360.data;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecordDatabase {

    /**
     * Stays null if opening the database fails, so getInstance can return null.
     */
    private static RecordDatabase instance = null;

    private DB db;

    private RecordDatabase() throws SnappydbException {
        db = DBFactory.open(AppController.instance.getApplicationContext(), "recorddb");
    }

    public void reset() {
        try {
            db.destroy();
            // Reopening right after destroy keeps db usable; without it, later calls would hit the
            // destroyed handle.
            db = DBFactory.open(AppController.instance.getApplicationContext(), "recorddb");
        }
        catch (SnappydbException ex) {
            ex.printStackTrace();
        }
    }

    public void deleteRecord(TransferRecord record) {
        try {
            db.del(record.getKey());
            Logger.info("Item " + record.getKey() + " removed");
        }
        catch (SnappydbException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized so two threads cannot both see null and open the database twice.
     */
    public static synchronized RecordDatabase getInstance() {
        if(instance == null) {
            try {
                instance = new RecordDatabase();
            }
            catch(SnappydbException ex) {
                ex.printStackTrace();
            }
        }

        return instance;
    }

    public List<TransferRecord> listRecords() {
        List<TransferRecord> list = new ArrayList<TransferRecord>();

        try {
            // The prefix lookup returns only keys built by TransferRecord.getKey; a record that
            // fails to load is skipped, so the list can be shorter than the key count.
            String[] keys = db.findKeys("record:");
            for(int i = 0; i < keys.length; i++) {
                try {
                    TransferRecord record = db.getObject(keys[i], TransferRecord.class);
                    list.add(record);
                }
                catch(SnappydbException ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Only overwrites a record that is already stored, and then returns true. An unknown key is
     * logged, not inserted, and gives false; use saveRecord to insert.
     */
    public boolean updateRecord(TransferRecord record) {
        try {
            if(db.exists(record.getKey())) {
                db.put(record.getKey(), record);
                if(record.status == 2) {
                    Logger.info("Update downloading item");
                }
                return true;
            }
            else {
                Logger.info("Record item " + record.getKey() + " is not existed.");
            }
        }
        catch(Exception ex) {
            Logger.info("Error when update record item");
        }

        return false;
    }

    public void saveRecord(TransferRecord record) {
        try {
            db.put(record.getKey(), record);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TransferRecord getRecord(String recordKey) throws SnappydbException {
        return db.getObject(recordKey, TransferRecord.class);
    }

}
