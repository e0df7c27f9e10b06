/*
 * Shows a web page for an OAuth authorization in a WebView and closes once navigation reaches the
 * authorize callback page. onCreate reads the start address from the EXTRA_WEB_URL extra, then
 * configures and loads the WebView. The chrome and web clients share the progressDialog field:
 * each page start calls ProgressShow, and progress 100 calls ProgressDissMiss. On the callback
 * page it stores a sync value, sets RESULT_OK and finishes, so the caller learns of success
 * through its activity result.
 */
package com.tornevex.ketoscanmini.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

public class WebFatsecretActivity extends BaseActivity {
    private static final String TAG = WebFatsecretActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";

    String url_terms_policy = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if one is
        // requested after content is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_re);

        final Activity activity = this;
        url_terms_policy = getString(R.string.terms_policy);
        String strUrl = getIntent().getStringExtra(EXTRA_WEB_URL);
        // With no address, onCreate returns before the WebView is configured or loaded, so the
        // screen shows an empty WebView and no result is set here.
        if(strUrl == null){
            return;
        }

        WebView myWebView = findViewById(R.id.wvContent);
        initTopNaviBasic(true,true,true,this.getString(R.string.label_setting_select_fit_fatsecret));

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccess(false);
        // A scale of 1 with overview mode and a wide viewport opens the page zoomed out to its
        // full width.
        myWebView.setInitialScale(1);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        myWebView.loadUrl(strUrl);

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // WebChromeClient reports 0 to 100, while the window progress bar runs 0 to
                    // 10000, hence the factor: progress 45 becomes 4500.
                    activity.setProgress(progress * 100);
                    if(progress == 100) ProgressDissMiss();
                }catch (Exception e){
                    // The prefix is the anonymous client's class name plus the line number from a
                    // fresh exception's top stack frame, which is this catch block's own line.
                    MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            // A load error only shows a short toast with the platform's description and leaves the
            // activity open.
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                try{
                    Toast.makeText(activity, "Loading error: " + description, Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                }

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Each page start asks for the shared dialog; ProgressShow keeps an already
                    // visible one rather than stacking another.
                    ProgressShow();
                } catch (Exception e) {
                    MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                }
            }
            // The super call ends in the String overload below, whose own super returns false, so
            // the WebView keeps loading every address itself, the callback page included.
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

                String redirectUrl = request.getUrl().toString();
                MyLog.log(TAG, "redirectUrl: " + redirectUrl);
                try {
                    // Authorization finished: the OAuth callback page was reached
                    if (redirectUrl.contains("app.vendor.example/kmini/fatsecret/oauth/authorize/index.php")) {
                        // The sync setting is written before setResult and finish, so it is
                        // already stored when the caller handles RESULT_OK.
                        SharedPreferenceHelper.setSyncFitness(WebFatsecretActivity.this, 2);
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            // Devices below API 24 call only this overload, so it checks for the callback page
            // too. From API 24 the other overload's super call also reaches it; repeating the
            // check there changes nothing.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyLog.log(TAG, "redirectUrl: " + url);
                if (url.contains("app.vendor.example/kmini/fatsecret/oauth/authorize/index.php")) {
                    SharedPreferenceHelper.setSyncFitness(WebFatsecretActivity.this, 2);
                    setResult(RESULT_OK);
                    finish();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void ProgressDissMiss(){
        try{
            // The field keeps its reference after dismiss, so ProgressShow can tell a dismissed
            // dialog by isShowing and replace it.
            if(progressDialog!=null) progressDialog.dismiss();
        }catch (Exception e){
            MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
        }
    }
    public void ProgressShow(){
        try{
            // A null field gets a new non-cancelable dialog; the next check then sees it showing
            // and skips, so a first call creates exactly one.
            if(progressDialog==null)progressDialog=ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            // A dialog that was dismissed is replaced with a fresh one, while a visible dialog is
            // left as it is.
            if(progressDialog!=null&&!progressDialog.isShowing()){
                progressDialog=ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            }
        }catch (Exception e){
            MyLog.e("["+getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber()+"] "+e);
        }
    }
}
