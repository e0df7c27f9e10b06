/*
 * Stand-in for PRDownloader's OnStartOrResumeListener (library not served here): the start of a download.
 */
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
