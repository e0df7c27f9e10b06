/*
 * Shows a notice, passed in as HTML markup, in a WebView with an agree checkbox and a bottom
 * button. Tapping the agree row flips isChecked and swaps the checkbox image. The bottom button
 * stores the current user's notice version when isChecked is true and finishes in either case.
 * Links tapped in the page are handed to another app through ACTION_VIEW, with a dialog when none
 * can open them. The progressDialog field is shared by the clients as in the other web screens.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

public class WebViewLoginPopupActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "WebLiteGuideActivity";
    private ProgressDialog progressDialog;
    Context mContext;
    public static final String EXTRA_WEB_URL = "EXTRA_WEB_URL";

    ImageView ivCheckBox;
    LinearLayout ll_agree_terms;
    TextView tv_bottom_btn;

    boolean isChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Window features must be requested before setContentView; Android throws otherwise.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_lite_guide_re);

        final Activity activity = this;
        // Despite the extra's name, this value is HTML markup, rendered as it is and not fetched
        // as an address.
        final String html = getIntent().getStringExtra(EXTRA_WEB_URL);

        ivCheckBox = findViewById(R.id.ivCheckBox);
        ll_agree_terms = findViewById(R.id.ll_agree_terms);
        tv_bottom_btn = findViewById(R.id.tv_bottom_btn);

        WebView myWebView = findViewById(R.id.wvContent);

        // With a null base URL the page gets 'about:blank' as its base, so relative links in the
        // markup have nothing to resolve against.
        myWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings(). setAllowFileAccess(false);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);

        tv_bottom_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with the box unchecked stores nothing, so the saved notice version stays
                // as it was.
                if(isChecked){
                    // The version saved comes from UserManager's user data, not from the page
                    // shown.
                    SharedPreferenceHelper.setNoticeVersion(mContext,UserManager.getInstance().getUserData(mContext).getNoticeversion());
                }
                finish();
            }
        });

        ll_agree_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and the image follows it, so the icon always matches
                // isChecked.
                isChecked = !isChecked;
                MyLog.log(TAG, "ll_agree_terms click isChecked: "+isChecked);
                if(isChecked){
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox_pressed);
                }else{
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox);
                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    activity.setProgress(progress * 100);
                    // Progress is scaled to the window's 0 to 10000 range, and at 100 the
                    // page-start dialog is dismissed.
                    if(progress == 100) ProgressDissMiss();

                }catch (Exception e){

                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {

            // The platform calls this overload from API 24; below that the String overload is
            // called, which is not overridden here and lets links load in this WebView.
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String url = request.getUrl().toString();
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } catch (Exception e) {
                    // When no app can open the address, the exception ends up here; the dialog has
                    // only a confirm button and its callback does nothing.
                    BaseApplication.showDialog(mContext, null, getString(R.string.msg_error_no_browser),
                            getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dialog, boolean isOk) {
                                }
                            });
                }
                // Returning true keeps this WebView from loading the address, whether or not
                // another app opened it.
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                try{
                    // A load error only shows a short toast and leaves the notice screen open.
                    Toast.makeText(activity, "Loading error: " + description, Toast.LENGTH_SHORT).show();
                }catch (Exception e){

                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Each page start shows the wait dialog until progress reaches 100.
                    ProgressShow();
                } catch (Exception e) {

                }
            }
        });
    }

    public void ProgressDissMiss(){
        try{
            if(progressDialog!=null) progressDialog.dismiss();
        }catch (Exception e){

        }
    }
    public void ProgressShow(){
        try{
            // A null field gets one new non-cancelable dialog, which the next check sees as
            // showing and does not replace.
            if(progressDialog==null)progressDialog=ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            if(progressDialog!=null&&!progressDialog.isShowing()){
                progressDialog=ProgressDialog.show(this, "", getString(R.string.wait_msg), false, false);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }
}
