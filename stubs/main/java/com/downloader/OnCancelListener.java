/*
 * Stand-in for PRDownloader's OnCancelListener (library not served here): a cancelled download (the stand-in has no cancel, so never calls it).
 */
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
