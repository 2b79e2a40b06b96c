/*
 * Callbacks through which query tasks report progress, cancellation, failure, or the collected
 * list.
 */
package com.fendatro.task;

import java.util.List;

public interface DataCollectorTaskListener<T> {
    void onProgress(int progress);
    void onCancelled();
    void onError();
    void onCompleted(List<T> result);
}
