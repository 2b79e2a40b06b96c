package com.dranofen.mobi360.interfaces;

public interface IDoneCallback {
    void onDone(Exception e, Object result);
}
