/*
 * Keeps the signed-in user's UserData in a process-wide static cache backed by SharedPreferences,
 * and wraps the account API calls made through ApiClient. Callers reach it through a lazily
 * created singleton. Sign-in sends the request and, before caching the server's UserData,
 * overwrites profile fields with locally stored values whenever the matching consent flag is off,
 * so those fields keep their on-device values. Sign-up, email check and password lookup pass their
 * Retrofit callbacks straight through.
 */
package com.tornevex.ketoscanmini.Manager;

import android.content.Context;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.FindStatusData;
import com.tornevex.ketoscanmini.Model.Request.EmailCheckRequest;
import com.tornevex.ketoscanmini.Model.Request.FindPasswordRequest;
import com.tornevex.ketoscanmini.Model.Request.SignInRequest;
import com.tornevex.ketoscanmini.Model.Request.SignUpRequest;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();
    private static UserManager instance;
    /**
     * Shared by every caller, including the sign-in callback; it stays null until it is loaded
     * from preferences, set directly, or filled by a sign-in response that carries data.
     */
    private static UserData userData;


    int mCurChartMenu = 0;
    int mCurMenu = 0;
    int mCurChartType = 0;

    public static UserManager getInstance() {
        // Created on first use and reused after that.
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }


    public UserData getUserData(Context context) {
        // Loads from preferences only while the cache is empty; if nothing is stored, null is
        // returned and the next call tries again.
        if (userData == null) {
            userData = SharedPreferenceHelper.getUserData(context);
            if (userData == null) {
                MyLog.log(TAG , "userData: null");
            }
        }
        return userData;
    }

    public void setUserData(Context context , UserData receiveUserData) {
        // Replaces the cache first, then stores the same object as Gson JSON, so a later
        // getUserData in a fresh process can read it back.
        userData = receiveUserData;

        Gson gson = new Gson();
        String userDataString = gson.toJson(userData);
        MyLog.log("SignIn", "signIn userDataString :  "+userDataString);
        SharedPreferenceHelper.setUserData(context,userDataString);
    }

    public void signInNew(Context context, String email, String password, ProviderType providerType, String model, String version, Callback<ApiModel<UserData>> apiCallback) {
        SignInRequest request = new SignInRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setProvider_type(providerType.getProviderString());
        request.setModel(model);
        request.setVersion(version);

        String api = "/v3.5/login";
        request.setApiuri(api);

        // The timestamp uses the device's default time zone; Locale.KOREA only sets the formatting
        // symbols.
        Date nowDate = new Date();
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.KOREA);
        String sendTime = simpleDateFormat.format(nowDate);
        String lan = getLan(context);

        request.setDatetime(sendTime);
        request.setLan(lan);
        MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] signInNew");
        ApiClient.instance().signInNew(request).enqueue(new Callback<ApiModel<UserData>>() {
            @Override
            public void onResponse(Call<ApiModel<UserData>> call, Response<ApiModel<UserData>> response) {
                // Reads the previously stored user rather than the static cache, so the merge
                // works from what was last persisted.
                UserData userData = SharedPreferenceHelper.getUserData(context);

                if(userData != null) {
                    boolean isAgreee_name = SharedPreferenceHelper.isAgreePublicNameInfo(context);
                    boolean isAgreee_privateInfo = SharedPreferenceHelper.isAgreePublicPrivateInfo(context);

                    if(response.body() != null && response.body().data != null) {
                        // Without name consent, the image URL, nickname and status message come
                        // from the stored user, with null turned into an empty string.
                        if (isAgreee_name != true) {
                            //비동의시

                            MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] " + userData.getImage_url());
                            response.body().data.setImage_url(userData.getImage_url() == null ? "" : userData.getImage_url());
                            response.body().data.setNickname(userData.getNickname() == null ? "" : userData.getNickname());
                            response.body().data.setStatemsg(userData.getStatemsg() == null ? "" : userData.getStatemsg());
                        }

                        // Without private-info consent, birthday, telephone, height, weight, their
                        // units, gender and body fat come from the stored user as they are, nulls
                        // included.
                        if(isAgreee_privateInfo != true){
                            response.body().data.setBirthday(userData.getBirthday());
                            response.body().data.setTelephone(userData.getTelephone());
                            response.body().data.setHeight(userData.getHeight());
                            response.body().data.setHeight_unit(userData.getHeight_unit());
                            response.body().data.setWeight(userData.getWeight());
                            response.body().data.setWeight_unit(userData.getWeight_unit());
                            response.body().data.setGender(userData.getGender());
                            response.body().data.setBodyfat(userData.getBodyfat());
                        }

                    }
                }


                // Only a response carrying data replaces the cache and the stored JSON; an empty
                // body or missing data leaves both unchanged.
                if(response.body() != null && response.body().data != null) {
                    UserManager.userData = response.body().data;
                    Gson gson = new Gson();
                    String userDataString = gson.toJson(UserManager.userData);
                    SharedPreferenceHelper.setUserData(context,userDataString);
                    MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] signInNew userData :  "+UserManager.userData.toString());
                }

                // Runs for every response, successful or not, before the caller is told.
                SharedPreferenceHelper.signInNew(context,email,password,providerType,model,version);

                // The caller gets the response after the merge, so its body holds the local values
                // chosen above.
                apiCallback.onResponse(call,response);
            }

            @Override
            public void onFailure(Call<ApiModel<UserData>> call, Throwable t) {
                // Failures skip all caching and go straight to the caller.
                apiCallback.onFailure(call,t);
            }
        });
    }

    public String getLan(Context context){
        // Example: a French device gives fr, which is not in the list, so en is sent; a Korean
        // device keeps ko.
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String lan = systemLocale.getLanguage();

        //지원하는 언어가 아니면 en 사용
        if(!(lan.equals("cs") || lan.equals("de") || lan.equals("it") || lan.equals("ja") || lan.equals("ko")
                || lan.equals("es") || lan.equals("ru") || lan.equals("sv"))){
            lan = "en";
        }

        return lan;
    }

    public void signUpNew(String email, String password, ProviderType type, Callback<ApiModel<Void>> apiCallback) {
        SignUpRequest request = new SignUpRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setProvider_type(type.getProviderString());

        String api = "/v2.0/register";
        request.setApiuri(api);

        // All result handling is left to the caller's callback.
        ApiClient.instance().signUpNew(request).enqueue(apiCallback);
    }


    public void emailCheckNew(EmailCheckRequest request, Callback<ApiModel<Void>>  apiCallback) {
        ApiClient.instance().checkedEmailNew(request).enqueue(apiCallback);
    }


    public void findPassword(String mEmail, Callback<ApiModel<FindStatusData>>  apiCallback) {
        FindPasswordRequest request = new FindPasswordRequest();
        request.setEmail(mEmail);

        // The endpoint path travels inside the request object as apiuri, as in sign-in and
        // sign-up.
        String api = "/findpassword";
        request.setApiuri(api);

        ApiClient.instance().findPassword(request).enqueue(apiCallback);
    }





}
