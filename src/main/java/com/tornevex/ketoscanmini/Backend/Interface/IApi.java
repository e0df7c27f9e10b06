/*
 * Declares the app's Retrofit backend calls, each a POST that returns a Call whose body is parsed
 * into an ApiModel wrapping the typed data. All but one go to the same "/kmini/api/v3.0/" path, so
 * the server tells operations apart by the request body; callers such as SyncUpDownLoadTask put an
 * "apiuri" entry in the params map or on the TestData. Nothing is sent until the caller runs the
 * returned Call, for example with enqueue.
 */
package com.tornevex.ketoscanmini.Backend.Interface;

import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Model.AppVersionData;
import com.tornevex.ketoscanmini.Model.CountryData;
import com.tornevex.ketoscanmini.Model.DefaultUnitData;
import com.tornevex.ketoscanmini.Model.FatSecretUrlData;
import com.tornevex.ketoscanmini.Model.FatSecretWeightData;
import com.tornevex.ketoscanmini.Model.FindStatusData;
import com.tornevex.ketoscanmini.Model.FirmwareInfoData;
import com.tornevex.ketoscanmini.Model.FriendData;
import com.tornevex.ketoscanmini.Model.FriendMsqData;
import com.tornevex.ketoscanmini.Model.FriendSearchData;
import com.tornevex.ketoscanmini.Model.Request.DeleteDataRequest;
import com.tornevex.ketoscanmini.Model.Request.EmailCheckRequest;
import com.tornevex.ketoscanmini.Model.Request.FindPasswordRequest;
import com.tornevex.ketoscanmini.Model.Request.SignInRequest;
import com.tornevex.ketoscanmini.Model.Request.SignUpRequest;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.Model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IApi {

    // SignIn using email
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<UserData>> signInNew(@Body SignInRequest model);

    // Check already exist email or not.
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> checkedEmailNew(@Body EmailCheckRequest model);

    /**
     * These three calls share path, body type and result type, so only the contents of the params
     * map distinguish them on the server.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<UrlData>> reqAsCenter(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<UrlData>> reqAsCenterKo(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<UrlData>> reqAsCenterOther(@Body HashMap<String, String> params);

    /**
     * The only call on the "/isober/api/v3.0/" path; the returned list is typed as ArrayList
     * rather than List.
     */
    @POST("/isober/api/v3.0/")
    Call<ApiModel<ArrayList<CountryData>>> reqCountryData(@Body HashMap<String, String> params);

    // SignUp using email
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> signUpNew(@Body SignUpRequest model);

    /**
     * Returns no data, so a caller can only check the ApiModel success flag and error.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> updateProfileNew(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<DefaultUnitData>> reqDefaultunit(@Body HashMap<String, String> params);

    /**
     * SyncUpDownLoadTask fills this map with "user_id", "latest_trigger_time" (empty when the
     * device has none) and "apiuri" set to "/v3.0/sync/check"; the response data holds records to
     * store locally.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<List<TestData>>> reqSyncCheck(@Body HashMap<String, String> params);

    /**
     * The TestData is the body itself, with its apiuri set to "/v3.0/sync/upload" by the caller;
     * the response data supplies the trigger id assigned on the server.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<TestData>> reqSyncUpload(@Body TestData data);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> sendEmail(@Body HashMap<String, String> model);

    /**
     * The only call that sets its Content-Type header explicitly, as JSON in UTF-8.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> deleteData(@Body DeleteDataRequest model);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<FindStatusData>> findPassword(@Body FindPasswordRequest model);

    /**
     * Returns a list of FriendMsqData, while the invite, accept, delete and refuse calls below
     * return only a success flag.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<List<FriendMsqData>>> reqFriendMsqList(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> reqFriendInvite(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> reqFriendAccept(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> reqFriendDel(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> reqFriendRefuse(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<List<FriendData>>> reqFriendList(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<FriendSearchData>> reqFriendSearch(@Body HashMap<String, String> params);

    /**
     * Uses the same FriendData list type as reqFriendList; only the params map makes this request
     * differ.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<List<FriendData>>> reqFriendRankList(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<FirmwareInfoData>> getFirmwareInfoNew(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<AppVersionData>> reqApplatestver(@Body HashMap<String, String> params);

    /**
     * Like reqSyncUpload, these two send a whole TestData as the body and get a TestData back.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<TestData>> insertAndUpdateAlco(@Body TestData data);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<TestData>> registerAndUpdateTrigger(@Body TestData data);

    /**
     * Returns no data; the outcome is read from the ApiModel success flag.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<Void>> reqWithdrawal(@Body HashMap<String, String> params);

    /**
     * The two FatSecret calls take a params map and return their own typed results.
     */
    @POST("/kmini/api/v3.0/")
    Call<ApiModel<FatSecretWeightData>> reqGetFatSecretWeight(@Body HashMap<String, String> params);

    @POST("/kmini/api/v3.0/")
    Call<ApiModel<FatSecretUrlData>> reqGetFatSecretUrl(@Body HashMap<String, String> params);
}
