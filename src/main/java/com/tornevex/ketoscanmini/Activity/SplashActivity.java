/*
 * Launch screen that prepares local state and then routes the user to the intro or the main
 * screen. It stores a device UUID if none exists and starts TaskFinishService. On first run it
 * fetches default units, and in parallel it sends the installed versionName to the server's
 * latest-version request. The version reply shows an update prompt or goes on to autoLogin.
 * autoLogin signs in with stored credentials, or falls back to cached user data or the intro
 * screen. If the intro returns RESULT_OK, the main screen opens.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.CommonUtils;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.AppVersionData;
import com.tornevex.ketoscanmini.Model.DefaultUnitData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.Service.TaskFinishService;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_re);

        mContext = this;

        // A new UUID is made only when CommonUtils.IsNullOrWhiteSpace reports the stored value
        // missing; otherwise later launches reuse the stored one.
        if(CommonUtils.IsNullOrWhiteSpace(SharedPreferenceHelper.getUuid(getApplicationContext()))){
            String uuid = UUID.randomUUID().toString();
            SharedPreferenceHelper.setUuid(getApplicationContext(), uuid);
        }

        // A failure to start TaskFinishService is logged and swallowed so the launch continues.
        try {
            Intent srv = new Intent(this, TaskFinishService.class);
            startService(srv);
        }
        catch (Exception e){
            MyLog.e("["+ this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]" + e);
        }

        // A true flag means units have not been fetched yet. reqDefaultunit clears it only on a
        // successful reply, so a failed fetch is retried on the next launch; the fetch does not
        // hold up navigation.
        final boolean isFirst = SharedPreferenceHelper.getDefaultUnit(mContext);
        MyLog.log(TAG, "onCreate:isFirst: " + isFirst);

        if(isFirst){
            reqDefaultunit();
        }

        try {
            MyLog.log(TAG, "getPackageName: " + getPackageName());

            // The installed package's versionName is the value compared as a string with the
            // server's latest version.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String nowver = pi.versionName;
            MyLog.log(TAG, "onCreate:nowVer: " + nowver);
            reqApplatestver(nowver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map carries the platform code, current version and an apiuri entry to ApiClient. Every
     * outcome except choosing to update ends in autoLogin, so a server error or no network does
     * not stop the launch here.
     */
    private void reqApplatestver(final String nowver){
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("os", "a");
        hashMap.put("nowver", nowver);
        hashMap.put("apiuri", "/api/v2.0/applatestver");

        MyLog.log(TAG, "reqAppLatestVer:nowver: " + nowver);

        ApiClient.instance().reqApplatestver(hashMap).enqueue(new Callback<ApiModel<AppVersionData>>() {
            @Override
            public void onResponse(Call<ApiModel<AppVersionData>> call, Response<ApiModel<AppVersionData>> response) {
                if (response.body() != null) {
                    if (response.body().success) {
                        String ver = response.body().data.getVer();
                        MyLog.log(TAG, "reqAppLatestVer:nowVer: " + nowver + ", latestVer: " + ver);

                        // Plain string equality: any difference, e.g. installed "1.2.0" against
                        // server "1.2.1", shows the update dialog, whichever side is higher.
                        if(ver.equals(nowver))
                        {
                            autoLogin();
                        }
                        else {
                            // Confirm opens the store listing for this package through a market:
                            // URI and closes the splash; cancel dismisses the dialog and continues
                            // to autoLogin.
                            BaseApplication.showDialog(SplashActivity.this.mContext, null, getString(R.string.msg_app_update), getString(R.string.dialog_confirm), getString(R.string.cancel), (dialog, isConfirm) -> {
                                if (isConfirm) {
                                    MyLog.log(TAG, " market://details?id=" + mContext.getPackageName());
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                                    finish();
                                } else {
                                    dialog.dismiss();
                                    autoLogin();
                                }
                            });
                        }
                    }
                    else{
                        autoLogin();
                    }
                }
                else {
                    autoLogin();
                }
            }

            @Override
            public void onFailure(Call<ApiModel<AppVersionData>> call, Throwable t) {
                MyLog.log(TAG, "Failure:error: " + t.getMessage());
                autoLogin();
            }
        });
    }

    private void autoLogin() {
        String email = SharedPreferenceHelper.getEmail(getApplicationContext());
        String password = SharedPreferenceHelper.getPassword(getApplicationContext());
        ProviderType type = SharedPreferenceHelper.getProviderType(getApplicationContext());

        // Auto sign-in runs only with a stored non-empty email and the auto-login setting on; the
        // stored password and provider type are sent as read.
        if (!CommonUtils.IsNullOrEmpty(email) && SharedPreferenceHelper.getAutoLogin(mContext)) {

            UserManager userManager = UserManager.getInstance();
            userManager.signInNew(getApplicationContext(),
                    email,
                    password,
                    type,
                    Build.MODEL,
                    Build.VERSION.RELEASE, new Callback<ApiModel<UserData>>() {
                        @Override
                        public void onResponse(Call<ApiModel<UserData>> call, Response<ApiModel<UserData>> response) {
                            // A successful sign-in opens the main screen with IS_NETWORK_ON true.
                            // A refusal, null body or network failure falls back to cached data:
                            // the main screen with IS_NETWORK_ON false if getUserData returns an
                            // object, the intro if it returns null.
                            if(response.body()!=null) {
                                if (response.body().success) {
                                    moveMainActivity(true);
                                }
                                else
                                {
                                    if (userManager.getUserData(mContext) == null) {
                                        moveIntroActivity();
                                    } else {
                                        moveMainActivity(false);
                                    }
                                }
                            }
                            else
                            {
                                if (userManager.getUserData(mContext) == null) {
                                    moveIntroActivity();
                                } else {
                                    moveMainActivity(false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiModel<UserData>> call, Throwable t) {
                            if (userManager.getUserData(mContext) == null) {
                                moveIntroActivity();
                            } else {
                                moveMainActivity(false);
                            }
                        }
                    });

        } else {
            // Without stored credentials the intro opens after a 200 ms delay, posted on a Handler
            // bound to this thread's looper.
            Handler h=new Handler();
            h.postDelayed(() -> {
                moveIntroActivity();
            }, 200);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Started for a result under Intro's request code, so onActivityResult can tell the intro's
     * reply apart and open the main screen on RESULT_OK.
     */
    void moveIntroActivity(){
        startActivityForResult(new Intent(SplashActivity.this, IntroActivity.class), ActivityType.Intro.getValue());
    }

    /**
     * The splash is not finished here. IS_LOGIN is always true; IS_NETWORK_ON is true after a
     * successful sign-in or intro, and false when cached user data was used after a failed
     * sign-in.
     */
    void moveMainActivity(boolean isNetworkOn){
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        i.putExtra("IS_LOGIN", true);
        i.putExtra("IS_NETWORK_ON", isNetworkOn);

        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ActivityType.Intro.getValue()) {
            if (resultCode == RESULT_OK) {
                moveMainActivity(true);
            }
        }
    }

    /**
     * Saves the server's weight and height units and clears the first-run flag, only in the
     * success branch. A refusal shows the server error as a toast and a failure is only logged,
     * both leaving the flag set.
     */
    private void reqDefaultunit() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("apiuri", "/v2.0/defaultunit");

        MyLog.log(TAG, "reqDefaultunit:hashMap: " + hashMap.toString());

        ApiClient.instance().reqDefaultunit(hashMap).enqueue(new Callback<ApiModel<DefaultUnitData>>() {
            @Override
            public void onResponse(Call<ApiModel<DefaultUnitData>> call, Response<ApiModel<DefaultUnitData>> response) {
                if (response.body() != null) {
                    if (response.body().success) {
                        SharedPreferenceHelper.setDefaultUnit(mContext, false);
                        SharedPreferenceHelper.setWeightUnit(mContext, response.body().data.getWeight());
                        SharedPreferenceHelper.setHeightUnit(mContext, response.body().data.getHeight());
                    } else {
                        Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<DefaultUnitData>> call, Throwable t) {
                MyLog.log(TAG, "reqDefaultunit:Failure: " + t.getMessage());
            }
        });
    }
}
