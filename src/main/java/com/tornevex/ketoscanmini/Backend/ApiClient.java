/*
 * Wraps a Retrofit proxy of IApi behind lazily created singletons. instance() targets the main API
 * address and instance2() targets a second address, both taken from ConfigHelper. Nearly every
 * method passes its request straight to the proxy and returns the unexecuted Call. Before sending,
 * insertAndUpdateAlco and reqSyncUpload replace the weight unit with its server code on a copy of
 * the test. Callbacks of enqueued calls are posted to the main thread, and dates are parsed and
 * written as "yyyy-MM-dd HH:mm:ss".
 */
package com.tornevex.ketoscanmini.Backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tornevex.ketoscanmini.Backend.Interface.IApi;
import com.tornevex.ketoscanmini.Helper.ConfigHelper;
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
import com.tornevex.ketoscanmini.util.TextUtil;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient implements IApi {
	private static final String TAG = "ApiClient";
	public static final String DEFAULT_IMG_URL_HEAD = "https://images.example/comment/";

	/**
	 * Created by the first call to instance(), including an indirect call through isInit or init,
	 * and dropped by clear().
	 */
	private static ApiClient instance;
	/**
	 * clear() does not touch this instance, so it lives for the rest of the process once created.
	 */
	private static ApiClient instance2;
	private Context mContext;
	private IApi api;
	private OkHttpClient client;

	public static boolean isInit(){
		// This calls instance(), so checking builds the Retrofit client if none exists yet.
		return instance().mContext != null;
	}

	public static void init(Context context){
		// The context is stored on the singleton; clear() discards it, and init must then be
		// called again.
		instance().mContext = context;
	}

	public static ApiClient instance(){
		if(instance == null){
			instance = new ApiClient();
		}

		return instance;
	}

	public static ApiClient instance2(){
		if(instance2 == null){
			instance2 = new ApiClient("a");
		}

		return instance2;
	}

	public static void clear(){
		if(instance != null){
			// Shutdown runs before the reference is dropped; the next instance() call builds a
			// fresh client with no context set.
			instance.cancelAll();
			instance = null;
		}
	}

	private ApiClient(){
		newAPI();
	}
	/**
	 * The argument only selects this constructor, and through it the second base address; its
	 * value is not used.
	 */
	private ApiClient(String a){
		newAPI2();
	}

	private void newAPI(){
		// Every Date in requests and responses uses this pattern, so the time zone is not sent and
		// milliseconds are dropped.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		api = new Retrofit.Builder()
				.baseUrl(ConfigHelper.getApiAddress())
				// Callbacks on the main thread, as Retrofit does by itself only on Android's VM.
				.callbackExecutor(new Handler(Looper.getMainLooper())::post)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build()
				.create(IApi.class);
	}

	private void newAPI2(){
		// The same date format and main-thread callbacks as newAPI, differing only in the base
		// URL.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		api = new Retrofit.Builder()
				.baseUrl(ConfigHelper.getApiAddress2())
				.callbackExecutor(new Handler(Looper.getMainLooper())::post)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build()
				.create(IApi.class);
	}

	/**
	 * 모든 리퀘스트를 취소한다.
	 */
	public void cancelAll(){
		if(client != null){
			client.getDispatcher().getExecutorService().shutdown();
		}
	}

	@Override
	public Call<ApiModel<Void>> deleteData(DeleteDataRequest req) {
		// Like the other delegates, this returns a Call that has not run yet; the caller must call
		// enqueue or execute, and enqueued callbacks arrive on the main thread.
		return api.deleteData(req);
	}

	@Override
	public Call<ApiModel<FindStatusData>> findPassword(FindPasswordRequest req) {
		return api.findPassword(req);
	}

	@Override
	public Call<ApiModel<FirmwareInfoData>> getFirmwareInfoNew(HashMap<String, String> req) {
		return api.getFirmwareInfoNew(req);
	}

	@Override
	public Call<ApiModel<TestData>> registerAndUpdateTrigger(TestData testData) {
		// This trigger upload sends the caller's TestData as it is, without the unit conversion
		// used by the two alcohol uploads.
		return api.registerAndUpdateTrigger(testData);
	}

	@Override
	public Call<ApiModel<TestData>> insertAndUpdateAlco(TestData testData) {
		// The server receives the converted copy, while the caller's object keeps its unit label.
		return api.insertAndUpdateAlco(withUnitCode(testData));
	}

	@Override
	public Call<ApiModel<List<FriendData>>> reqFriendList(HashMap<String, String> req) {
		return api.reqFriendList(req);
	}

	@Override
	public Call<ApiModel<List<FriendData>>> reqFriendRankList(HashMap<String, String> req) {
		return api.reqFriendRankList(req);
	}

	@Override
	public Call<ApiModel<Void>> reqFriendInvite(HashMap<String, String> req) {
		return api.reqFriendInvite(req);
	}

	@Override
	public Call<ApiModel<Void>> reqFriendRefuse(HashMap<String, String> req) {
		return api.reqFriendRefuse(req);
	}

	@Override
	public Call<ApiModel<Void>> reqFriendAccept(HashMap<String, String> req) {
		return api.reqFriendAccept(req);
	}

	@Override
	public Call<ApiModel<FriendSearchData>> reqFriendSearch(HashMap<String, String> req) {
		return api.reqFriendSearch(req);
	}

	@Override
	public Call<ApiModel<List<FriendMsqData>>> reqFriendMsqList(HashMap<String, String> req) {
		return api.reqFriendMsqList(req);
	}

	@Override
	public Call<ApiModel<Void>> reqFriendDel(HashMap<String, String> req) {
		return api.reqFriendDel(req);
	}

	@Override
	public Call<ApiModel<Void>> updateProfileNew(HashMap<String, String> req) {
		return api.updateProfileNew(req);
	}

	@Override
	public Call<ApiModel<Void>> sendEmail(HashMap<String, String> req) {
		return api.sendEmail(req);
	}

	@Override
	public Call<ApiModel<UrlData>> reqAsCenter(HashMap<String, String> req) {
		return api.reqAsCenter(req);
	}

	/**
	 * The three variants differ only in the IApi endpoint they call; the caller chooses one.
	 */
	@Override
	public Call<ApiModel<UrlData>> reqAsCenterKo(HashMap<String, String> req) {
		return api.reqAsCenterKo(req);
	}

	@Override
	public Call<ApiModel<UrlData>> reqAsCenterOther(HashMap<String, String> req) {
		return api.reqAsCenterOther(req);
	}

	@Override
	public Call<ApiModel<Void>> signUpNew(SignUpRequest req) {
		return api.signUpNew(req);
	}

	@Override
	public Call<ApiModel<UserData>> signInNew(SignInRequest req) {
		return api.signInNew(req);
	}

	@Override
	public Call<ApiModel<Void>> checkedEmailNew(EmailCheckRequest req) {
		return api.checkedEmailNew(req);
	}

	@Override
	public Call<ApiModel<Void>> reqWithdrawal(HashMap<String, String> req) {
		return api.reqWithdrawal(req);
	}

	@Override
	public Call<ApiModel<List<TestData>>> reqSyncCheck(HashMap<String, String> req) {
		return api.reqSyncCheck(req);
	}

	@Override
	public Call<ApiModel<TestData>> reqSyncUpload(TestData req) {
		// Like insertAndUpdateAlco, this sends a converted copy so that stored local data keeps
		// its label.
		return api.reqSyncUpload(withUnitCode(req));
	}

	/**
	 * A copy to send, with the weight unit as the server's code ("%BAC" as "unit2"). The caller's
	 * TestData keeps its label, since callers write it back to the local store.
	 */
	private static TestData withUnitCode(TestData testData) {
		// The same date format as the converter, so Date fields survive the round trip at
		// whole-second precision.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		// The JSON round trip builds a separate object, so changing the unit below leaves the
		// caller's instance unchanged.
		TestData copy = gson.fromJson(gson.toJson(testData), TestData.class);
		copy.setWeight_unit(TextUtil.alcounit_to_num(copy.getWeight_unit()));
		return copy;
	}

	@Override
	public Call<ApiModel<DefaultUnitData>> reqDefaultunit(HashMap<String, String> req) {
		return api.reqDefaultunit(req);
	}

	@Override
	public Call<ApiModel<AppVersionData>> reqApplatestver(HashMap<String, String> req) {
		return api.reqApplatestver(req);
	}

	@Override
	public Call<ApiModel<FatSecretUrlData>> reqGetFatSecretUrl(HashMap<String, String> req) {
		return api.reqGetFatSecretUrl(req);
	}

	@Override
	public Call<ApiModel<FatSecretWeightData>> reqGetFatSecretWeight(HashMap<String, String> req) {
		return api.reqGetFatSecretWeight(req);
	}

	/**
	 * The country list is returned as an ArrayList, following the IApi signature; the caller reads
	 * the data field and the countryversion field from ApiModel.
	 */
	@Override
	public Call<ApiModel<ArrayList<CountryData>>> reqCountryData(HashMap<String, String> req) {
		return api.reqCountryData(req);
	}

}
