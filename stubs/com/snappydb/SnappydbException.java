// Stand-in for SnappyDB's com.snappydb.SnappydbException (snappydb-lib): the checked error every store call throws.
// The real SnappyDB runs on native LevelDB libraries built for Android only, which cannot load on this JVM.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
