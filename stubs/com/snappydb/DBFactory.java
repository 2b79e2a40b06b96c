// Stand-in for SnappyDB's com.snappydb.DBFactory (snappydb-lib): opens a named store in the app's files directory.
// The real SnappyDB runs on native LevelDB libraries built for Android only, which cannot load on this JVM.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    /**
     * Opens (creating if missing) the store dbName under the app's files directory.
     */
    public static DB open(Context ctx, String dbName) throws SnappydbException {
        return new DB(new File(ctx.getFilesDir(), dbName));
    }
}
