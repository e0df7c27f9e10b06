/*
 * Stand-in for PRDownloader's Error (library not served here): why a download failed, as the
 * exception the stand-in caught or an HTTP status outside 2xx.
 */
package com.downloader;

public class Error {
    private final Exception mCause;

    public Error(Exception cause) {
        mCause = cause;
    }
}
