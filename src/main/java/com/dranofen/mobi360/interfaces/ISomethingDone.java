/*
 * Completion callback that carries an exception and a result object.
 */
package com.dranofen.mobi360.interfaces;

public interface ISomethingDone {
    void onDone(Exception e, Object result);
}
