/*
 * Single-method callback receiving an integer data type and a path.
 */
package com.fendatro.data.observer;

public interface OnDataChangedListener {

    void onChanged(int dataType, String path);
}
