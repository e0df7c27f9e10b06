/*
 * Stand-in for PRDownloader's OnProgressListener (library not served here): bytes received so far.
 */
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
