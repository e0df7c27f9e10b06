/*
 * Stand-in for PRDownloader's OnPauseListener (library not served here): a paused download (the stand-in never pauses, so never calls it).
 */
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
