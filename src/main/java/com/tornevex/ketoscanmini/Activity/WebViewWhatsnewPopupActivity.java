/*
 * Shows an HTML string, passed in the launching intent under the WHATS_NEW key, in a web view with
 * a checkbox row and a bottom button below it. Tapping the row flips isChecked and swaps the
 * checkbox image. The button stores the installed version name through SharedPreferenceHelper only
 * when the box is ticked, and it closes the screen either way. The view client shows the progress
 * dialog when a page starts, sends every link to an outside ACTION_VIEW intent and toasts load
 * errors, while the chrome client updates window progress and dismisses the dialog at 100.
 * ProgressShow and ProgressDissMiss share the one progressDialog field.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

public class WebViewWhatsnewPopupActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "WhatsnewActivity";
    Context mContext;
    public static final String WHATS_NEW = "WHATS_NEW";
    LinearLayout ll_agree_terms;
    TextView tv_bottom_btn;
    ImageView ivCheckBox;
    /**
     * Starts false, so the version is saved only after an odd number of taps on the checkbox row.
     */
    boolean isChecked;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        final Activity activity = this;
        // requestFeature has to run before setContentView, because Android rejects window features
        // once content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_lite_guide_re);
        final String data = getIntent().getStringExtra(WHATS_NEW);

        ivCheckBox = findViewById(R.id.ivCheckBox);
        ll_agree_terms = findViewById(R.id.ll_agree_terms);
        tv_bottom_btn = findViewById(R.id.tv_bottom_btn);

        WebView webView = findViewById(R.id.wvContent);

        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        tv_bottom_btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isChecked) {
                            // Stays empty if the package lookup throws, and that empty value is
                            // what gets stored.
                            String versionName = "";
                            try {
                                PackageInfo i = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                                versionName = i.versionName;

                            } catch (Exception e) {
                                // A fresh Exception's first stack frame is this line, so the log
                                // shows the class name and its own source line.
                                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                            }

                            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + versionName);
                            SharedPreferenceHelper.setWhatsnewversion(mContext, versionName);

                        }
                        // Runs whether or not the box is ticked, so the button always closes the
                        // popup.
                        finish();
                    }
                }
        );

        ll_agree_terms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isChecked = !isChecked;
                        MyLog.log(TAG, "ll_agree_terms click isChecked: " + isChecked);
                        if (isChecked) {
                            ivCheckBox.setImageResource(R.drawable.icn_checkbox_pressed);
                        } else {
                            ivCheckBox.setImageResource(R.drawable.icn_checkbox);
                        }
                    }
                }
        );


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Window progress runs from 0 to 10000 while WebView reports 0 to 100, so a
                    // progress of 37 becomes 3700.
                    activity.setProgress(progress * 100);

                    if (progress == 100) {
                        ProgressDissMiss();
                    }
                } catch (Exception e) {

                }

            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    BaseApplication.showDialog(mContext, null, getString(R.string.msg_error_no_browser), getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dialog, boolean ok) {

                        }
                    });

                }
                // Returning true stops the WebView from loading the link itself, so every link
                // leaves the app. If no app can open it, the no-browser dialog appears, and its
                // callback does nothing.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    Toast.makeText(activity, "Loading error: " + description, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Called for each page start, and ProgressShow reuses a dialog that is already
                    // on screen.
                    ProgressShow();
                } catch (Exception e) {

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

        }

    }

    @Override
    public void ProgressShow() {
        try {

            // The first call creates the dialog. After that, the second check skips while it is
            // visible and replaces it only once it has been dismissed. The final false makes it
            // non-cancelable.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            }
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            default:
                break;
        }

    }
}
