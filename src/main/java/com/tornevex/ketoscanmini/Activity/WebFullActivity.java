/*
 * Posts one of three forms, built from the stored user profile, to a server page and shows the
 * server's reply in a WebView. onCreate picks the form by the api_num extra and calls the matching
 * req method. Each of these fills a request model, serialises it with Gson, Base64-encodes and
 * then URL-encodes it into a single data field, and sends it with WebView.postUrl. The chrome and
 * web clients drive the shared progressDialog field the same way as in the other web screens, and
 * the back image simply finishes the activity.
 */
package com.tornevex.ketoscanmini.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.Request.EnASRequest;
import com.tornevex.ketoscanmini.Model.Request.EnCheckExactRequest;
import com.tornevex.ketoscanmini.Model.Request.EnSensorRefillRequest;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.Base64Util;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebFullActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = WebFullActivity.class.getSimpleName();
    Context mContext;
    private ProgressDialog progressDialog;

    /**
     * api_num selects the form onCreate posts. Any other api_num, including the default 0, leaves
     * the WebView with no content.
     */
    public static final int API_SENSOR_REFILL = 27;
    public static final int API_REQUEST_AS = 28;
    public static final int API_CHECK_EXACT = 29;

    ImageView ivBack;
    TextView tvMidText;

    WebView mWebView;
    boolean isMenu = true;
    int apiNum = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws otherwise.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_web_full);
        mContext = this;

        ivBack = findViewById(R.id.ivBack);
        tvMidText = findViewById(R.id.tvMidText);

        // from_menu defaults to true, so a caller that omits it gets an empty err text in the
        // service request form.
        isMenu = getIntent().getBooleanExtra("from_menu", true);
        apiNum = getIntent().getIntExtra("api_num", 0);
        MyLog.log(TAG, "onCreate:isMenu: "+isMenu);
        MyLog.log(TAG, "onCreate:apiNum: "+apiNum);

        mWebView = findViewById(R.id.wvContent);

        // Only the service request branch sets the title text; the other two keep whatever the
        // layout shows.
        if(apiNum == API_REQUEST_AS){
            tvMidText.setText(this.getString(R.string.nav_item_service_center_as));
            reqASRequest(isMenu);
        } else if(apiNum == API_SENSOR_REFILL){
            reqSensorRefill();
        } else if(apiNum == API_CHECK_EXACT){
            reqCheckExact();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Progress 0 to 100 is scaled to the window's 0 to 10000 range: 60 becomes
                    // 6000. At 100 the page-start dialog is dismissed.
                    activity.setProgress(progress * 100);
                    if(progress == 100) ProgressDissMiss();

                }catch (Exception e){

                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                try{
                    // A load error only shows a short toast; the activity stays open.
                    Toast.makeText(activity, "Loading error: " + description, Toast.LENGTH_SHORT).show();
                }catch (Exception e){

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Each page start, including the reply page of the post, shows the wait dialog
                    // until progress reaches 100.
                    ProgressShow();
                } catch (Exception e) {

                }
            }
        });


        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void ProgressDissMiss(){
        try{
            // The reference is kept after dismiss so ProgressShow can tell by isShowing that it
            // needs a new dialog.
            if(progressDialog!=null) progressDialog.dismiss();
        }catch (Exception e){

        }
    }
    public void ProgressShow(){
        try{
            // A null field gets one new non-cancelable dialog, which the next check sees as
            // showing and so does not replace.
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

    private void reqSensorRefill(){
        EnSensorRefillRequest request = new EnSensorRefillRequest();
        // Sends the user id, the nickname as name, the telephone and the email from the stored
        // user record.
        request.setUser_id(SharedPreferenceHelper.getUserData(mContext).getUser_id());
        request.setName(SharedPreferenceHelper.getUserData(mContext).getNickname());
        request.setTel(SharedPreferenceHelper.getUserData(mContext).getTelephone());
        request.setEmail(SharedPreferenceHelper.getUserData(mContext).getEmail());

        MyLog.log(TAG, "reqSensorRefill:request:EnSensorRefillRequest: "+request.toString());

        Gson gson = new Gson();
        String strData = gson.toJson(request);
        MyLog.log(TAG, "reqSensorRefill:request:strData: "+strData);

        try {
            // URL-encoding escapes characters such as '+', '/' and '=' so the form body splits
            // only at its own separators; '=' becomes '%3D' and '+' becomes '%2B'.
            String postData = "data="+ URLEncoder.encode(Base64Util.encode(strData),"UTF-8");
            MyLog.log(TAG, "reqSensorRefill:request:postUrl:encode: "+postData);
            // Logs a decode of the same encoding, a check that Base64Util.decode gives back the
            // JSON.
            MyLog.log(TAG, "reqSensorRefill:request:postUrl:decode: "+Base64Util.decode(Base64Util.encode(strData)));
            // After URL encoding the body is plain ASCII, so the default charset of getBytes does
            // not change its bytes; postUrl sends it as a form POST.
            mWebView.postUrl("https://app.vendor.example/kmini/api/v3.0/sensorrefill/index.php", postData.getBytes());

        } catch (UnsupportedEncodingException e) {
            MyLog.log(TAG, "reqSensorRefill:UnsupportedEncodingException: " + e.toString());
        }
    }

    /**
     * Builds the service request form; isMenu picks the err text, empty from the menu and the
     * sensor-error string otherwise.
     */
    private void reqASRequest(boolean isMenu){
        EnASRequest request = new EnASRequest();
        request.setUser_id(SharedPreferenceHelper.getUserData(mContext).getUser_id());
        request.setName(SharedPreferenceHelper.getUserData(mContext).getNickname());
        request.setTel(SharedPreferenceHelper.getUserData(mContext).getTelephone());

        if(isMenu){
            request.setErr("");
        }else{
            request.setErr(getString(R.string.api_from_sensor_error));
        }
        // remainUseCount is a string: '12' is sent as '12', while null, 'abc' or '12 ' with a
        // space fail and send '-'.
        if(BaseApplication.remainUseCount!=null) {
            try {
                // Only a numeric count is sent as is
                Integer.parseInt(BaseApplication.remainUseCount);
                request.setRemain(BaseApplication.remainUseCount + "");
            } catch (Exception e) {
                request.setRemain("-");
            }
        }else {
            request.setRemain("-");
        }
        String strLastDeviceType = SharedPreferenceHelper.getLastDeviceType(mContext);
        // Device type is set only when one is stored; if the field stays null, Gson's default
        // settings leave it out of the JSON.
        if(strLastDeviceType!=null) request.setDevice_type(strLastDeviceType);
        MyLog.log(TAG, "reqASRequest:request:EnASRequest: "+request.toString());

        Gson gson = new Gson();
        String strData = gson.toJson(request);
        MyLog.log(TAG, "reqASRequest:request:strData: "+strData);

        try {
            String postData = "data="+ URLEncoder.encode(Base64Util.encode(strData),"UTF-8");
            MyLog.log(TAG, "reqASRequest:request:postUrl:encode: "+postData);
            MyLog.log(TAG, "reqASRequest:request:postUrl:decode: "+Base64Util.decode(Base64Util.encode(strData)));
            // Same encoding as the refill form, posted to the service request page.
            mWebView.postUrl("https://app.vendor.example/kmini/api/v3.0/as/index.php", postData.getBytes());

        } catch (UnsupportedEncodingException e) {
            MyLog.log(TAG, "reqASRequest:UnsupportedEncodingException: " + e.toString());
        }

    }

    /**
     * Builds the check form: the refill fields plus remain and device type, without the err field.
     */
    private void reqCheckExact(){
        EnCheckExactRequest request = new EnCheckExactRequest();
        request.setUser_id(SharedPreferenceHelper.getUserData(mContext).getUser_id());
        request.setName(SharedPreferenceHelper.getUserData(mContext).getNickname());
        request.setTel(SharedPreferenceHelper.getUserData(mContext).getTelephone());
        request.setEmail(SharedPreferenceHelper.getUserData(mContext).getEmail());

        // Same rule as the service request form: only a count that parses as an int is sent,
        // anything else as '-'.
        if(BaseApplication.remainUseCount!=null) {
            try {
                // Only a numeric count is sent as is
                Integer.parseInt(BaseApplication.remainUseCount);
                request.setRemain(BaseApplication.remainUseCount + "");
            } catch (Exception e) {
                request.setRemain("-");
            }
        }else {
            request.setRemain("-");
        }
        // The log runs before the device type is set, so the logged model never shows it even when
        // it is posted.
        MyLog.log(TAG, "reqCheckExact:request:EnCheckExactRequest: "+request.toString());
        String strLastDeviceType = SharedPreferenceHelper.getLastDeviceType(mContext);
        if(strLastDeviceType!=null) request.setDevice_type(strLastDeviceType);

        Gson gson = new Gson();
        String strData = gson.toJson(request);
        MyLog.log(TAG, "reqCheckExact:request:strData: "+strData);

        try {
            String postData = "data="+ URLEncoder.encode(Base64Util.encode(strData),"UTF-8");
            MyLog.log(TAG, "reqCheckExact:request:postUrl:encode: "+postData);
            MyLog.log(TAG, "reqCheckExact:request:postUrl:decode: "+Base64Util.decode(Base64Util.encode(strData)));
            // Same encoding as the other forms, posted to the check page.
            mWebView.postUrl("https://app.vendor.example/kmini/api/v3.0/acc/index.php", postData.getBytes());

        } catch (UnsupportedEncodingException e) {
            MyLog.log(TAG, "reqCheckExact:UnsupportedEncodingException: " + e.toString());
        }
    }

}
