/*
 * Stand-in for PRDownloader (library not served here): download(url, dirPath, fileName).build()
 * gives a DownloadRequest whose start(listener) fetches the url over HTTP on a background thread
 * into dirPath/fileName. Needs no initialize call; no pause, resume or cancel.
 */
package com.downloader;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
