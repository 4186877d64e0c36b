/*
 * Declares three no-argument hooks for the start, progress and end of work.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

public interface WorkCallback {

    void onStart();

    void onProgress();

    void onFinish();
}
