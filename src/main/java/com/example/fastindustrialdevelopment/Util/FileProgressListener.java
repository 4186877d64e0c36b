/*
 * Reports progress of a file operation and each file's success.
 */
package com.example.fastindustrialdevelopment.Util;

import java.io.File;

public interface FileProgressListener {
    public void onProgress(double progress);

    public void onFileComplete(File file, boolean success);
}
