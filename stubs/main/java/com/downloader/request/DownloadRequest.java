/*
 * Stand-in for PRDownloader's DownloadRequest (library not served here): start(listener) fetches
 * the url with HttpURLConnection on its own thread into dirPath/fileName (replacing any file
 * there), and reports on the main thread: onStartOrResume, onProgress after each chunk, then
 * onDownloadComplete, or onError on an exception or an HTTP status outside 2xx. There is no pause
 * or cancel, so those listeners are kept but never called.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mUrl;
    private final String mDirPath;
    private final String mFileName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener mOnStartOrResumeListener;
    private OnPauseListener mOnPauseListener;
    private OnCancelListener mOnCancelListener;
    private OnProgressListener mOnProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        mUrl = url;
        mDirPath = dirPath;
        mFileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        mOnStartOrResumeListener = listener;
        return this;
    }

    /**
     * The pause listener is only stored: this stub has no pause, so it is never called, whereas
     * PRDownloader calls it after PRDownloader.pause(id).
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        mOnPauseListener = listener;
        return this;
    }

    /**
     * Likewise never called here; PRDownloader calls the cancel listener after
     * PRDownloader.cancel(id).
     */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
        return this;
    }

    /** Starts the download and returns its id. */
    public int start(OnDownloadListener listener) {
        int id = sNextId.getAndIncrement();
        new Thread(() -> run(listener), "PRDownloader-" + id).start();
        return id;
    }

    private void run(OnDownloadListener listener) {
        if (mOnStartOrResumeListener != null) {
            mMainHandler.post(mOnStartOrResumeListener::onStartOrResume);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + mUrl);
            }
            long total = connection.getContentLengthLong();
            File dir = new File(mDirPath);
            dir.mkdirs();
            byte[] buffer = new byte[8192];
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, mFileName))) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (mOnProgressListener != null) {
                        Progress progress = new Progress(received, total);
                        mMainHandler.post(() -> mOnProgressListener.onProgress(progress));
                    }
                }
            }
            mMainHandler.post(listener::onDownloadComplete);
        } catch (Exception e) {
            Error error = new Error(e);
            mMainHandler.post(() -> listener.onError(error));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
