/*
 * Lets the user email a locally stored image. It previews the file named by the IMAGE_FILE_URL
 * extra and prefills the last recipient saved in preferences. Send uploads the file to blob
 * storage on a background thread, then, back on the main thread, stores the returned URL in
 * mImage_url and calls the send-email API with it. A successful reply saves the recipient for next
 * time; any server reply closes the screen, while a network failure leaves it open.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Helper.BlobStorageHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailShareActivity extends BaseActivity {

    private static final String TAG = "EmailShareActivity";

    Context mContext;

    EditText et_email;

    ImageView iv_0;

    /**
     * mImage_url is written on the main thread just before sendEmail reads it, so sendEmail must
     * only run after an upload.
     */
    String mLocalFileUrl, mUserId, mImage_url;

    RelativeLayout rlSendBtn;

    UserData mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_email_re);
        mUser = UserManager.getInstance().getUserData(mContext);
        mUserId = mUser.getUser_id();

        initTopNaviBasic(true, true, true, getString(R.string.title_send_email));

        Intent intent = getIntent();
        mLocalFileUrl = intent.getStringExtra("IMAGE_FILE_URL");

        et_email = findViewById(R.id.et_email);
        iv_0 = findViewById(R.id.iv_0);
        //prefernce 에 사용자가 사용한 mail address 가 있는 경우, 해당 주소를 표시해 주도록 합니다.
        String emailAddress = SharedPreferenceHelper.getEmailReceiver(mContext);
        if (emailAddress != null && emailAddress.length() > 0) {
            et_email.setText(emailAddress);
        }

        final File imageFile = new File(mLocalFileUrl);

        // A missing file only skips the preview; sending still tries to open it and then fails in
        // localImageUpload's outer catch.
        if (imageFile.exists()) {

            //decoding to bitmap
            final Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            iv_0.setImageBitmap(myBitmap);

        }

        rlSendBtn = findViewById(R.id.rlSendBtn);
        rlSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text that is not blank after trimming is accepted as the address; blank
                // input shows a dialog instead.
                if (et_email.getText().length() != 0 && et_email.getText().toString().trim().length() != 0) {


                    File f = new File(mLocalFileUrl);
                    Date now = new Date();
                    // The upload name is the current time in milliseconds; for example, a
                    // getTime() of 123456 gives km_123456.jpg.
                    String filename = "km_" + now.getTime() + ".jpg";

                    localImageUpload(f, mUserId, filename);

                } else {// 이메일 주소를 입력해주세요.
                    BaseApplication.showDialog(mContext, null, getString(R.string.sign_in_find_pw_none_email_msg), getString(R.string.confirm), null, null);
                }
            }
        });

    }

    private void sendEmail() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", mUserId);
        hashMap.put("sendto", et_email.getText().toString().trim());
        hashMap.put("image_url", mImage_url);
        hashMap.put("apiuri", "/v2.0/sendemail");
        MyLog.log(TAG, "sendEmail:hashMap: " + hashMap.toString());
        Call<ApiModel<Void>> call = ApiClient.instance().sendEmail(hashMap);
        call.enqueue(new Callback<ApiModel<Void>>() {
            @Override
            public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                // A null body, which Retrofit gives for error status codes, or success false still
                // dismisses the progress and finishes, but saves no recipient.
                if (response.body() != null) {
                    if (response.body().success){
                        SharedPreferenceHelper.setEmailReceiver(mContext, et_email.getText().toString().trim());
                    }
                }
                ProgressDissMiss();
                finish();
            }

            @Override
            public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                // A network failure only removes the progress, leaving the screen and the typed
                // address in place for another try.
                ProgressDissMiss();
            }
        });
    }

    private void localImageUpload(final File f, final String userid, final String filename) {

        // sendEmail's callbacks dismiss this progress indicator, or a failure below does.
        ProgressShow();

        try {
            // Opened on the main thread, so a missing file fails at once in the outer catch; the
            // stream is then handed to the upload thread, which closes it.
            final InputStream inputStream = new FileInputStream(f);
            // The upload length is taken from available() before anything is read.
            final int length = inputStream.available();

            // Created on the main thread, since this runs from a click, so its posts put the email
            // call and the error toast back on the UI thread.
            final Handler handler = new Handler();
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // This call blocks, which is why it runs on this thread; the URL it
                        // returns is what sendEmail sends.
                        final String url = BlobStorageHelper.UploadImage("share", inputStream, length, userid, filename);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                mImage_url = url;

                                MyLog.log(TAG, "saveEventComment localImageUpload: " + mImage_url);

                                sendEmail();
                            }
                        });

                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                        // A failed upload sends no email: the progress goes and the message shows.
                        handler.post(() -> {
                            ProgressDissMiss();
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    } finally {
                        try {
                            // Closed whether the upload succeeded or failed; a failing close is
                            // only logged.
                            inputStream.close();
                        } catch (Exception e) {
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                        }
                    }
                }
            });
            th.start();


        } catch (Exception e) {
            // Reached when the file cannot be opened: the progress shown above is removed and the
            // message is toasted.
            ProgressDissMiss();
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
