/*
 * Shows the terms page in a WebView with JavaScript and file access turned off. The WebViewClient
 * opens a blocking progress dialog when each page starts, and the chrome client closes it once
 * progress reaches 100 while also driving the window progress bar. Load errors only raise a toast,
 * and every callback swallows and logs its own exceptions.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

public class WebActivity extends BaseActivity {

    private static final String TAG = "WebActivity";
    String url_terms_policy;
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";

    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        // Window features must be requested before setContentView, or the call throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_re);
        url_terms_policy = getString(R.string.terms_policy);

        WebView mWebview = findViewById(R.id.wvContent);
        mWebview.loadUrl(getString(R.string.terms_url));
        initTopNaviBasic(true, true, true, getString(R.string.label_terms));
        mWebview.getSettings().setJavaScriptEnabled(false);
        mWebview.getSettings().setAllowFileAccess(false);

        mWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // WebView reports 0 to 100, while the window bar runs 0 to 10000. For example,
                    // 50 becomes 5000.
                    activity.setProgress(progress * 100);
                    if (progress == 100) {
                        ProgressDissMiss();
                    }
                } catch (Exception e) {
                    MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            // Only a toast with the description is shown; no retry is made.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    Toast.makeText(activity, "Loading error: " + description, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    ProgressShow();
                } catch (Exception e) {
                    MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }
            }
        });
    }

    @Override
    public void ProgressDissMiss() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    @Override
    public void ProgressShow() {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            }
        } catch (Exception e) {
            MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }
}
