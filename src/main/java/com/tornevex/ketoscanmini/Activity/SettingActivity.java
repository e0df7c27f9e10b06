/*
 * Settings screen that loads stored preferences into unit toggles and on/off switches, and writes
 * every change straight back through SharedPreferenceHelper. It also handles the connected
 * device's volume over BleHelper: one request goes out when the screen opens, the slider value
 * goes out when a drag ends, and the slider moves when a D19 or B19 broadcast reports a value. It
 * links a fitness source through a selection dialog, network calls and activity results that store
 * a fetched weight. It exports stored test data as a shared CSV file and deletes the user's data
 * locally and on the server. onCreate must find the views before any handler runs, and the
 * receiver registered there is removed in onDestroy.
 */
package com.tornevex.ketoscanmini.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.CSVCreateHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FatSecretUrlData;
import com.tornevex.ketoscanmini.Model.FatSecretWeightData;
import com.tornevex.ketoscanmini.Model.Request.DeleteDataRequest;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.GoogleFitApiUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Clicks on the four views registered in setFindViews go through onClick; every other control gets
 * its own listener.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = "SettingActivity";
    /**
     * Request code for WebFatsecretActivity; onActivityResult matches it to schedule the FatSecret
     * weight fetch.
     */
    private final static int REQ_CODE_GET_FAT_SECRET_ACCOUNT = 555;
    TextView tv_export_btn, tv_init_btn;
    LinearLayout llVolume;
    View v_volume_divider;

    SeekBar seekBar;      //볼륨 조절
    TextView tv_toggle_kg, tv_toggle_lb, tv_toggle_cm, tv_toggle_ft;
    Spinner spinner;
    /**
     * These two flags are kept in step with the stored units ("kg"/"lb", "cm"/"ft") by
     * setToggleTotal.
     */
    boolean isWeightUnitKg = true;// true: kg, false:lb
    boolean isHeightUnitCm = true;//true: cm, false:ft

    ImageView sc_weight_allow, sc_server_allow;
    /**
     * isWeightShow and isServerTransfer hold the values read in onCreate, while isWeightOn and
     * isServerOn are flipped by taps and persisted, so only the latter stay current after a click.
     */
    boolean isWeightShow = true;//true: 무게 보여주기, false: 보여주지 않기
    boolean isServerTransfer = false;// true: 서버 측정 데이터 전달 허가, false : 비허가
    boolean isWeightOn = false;
    boolean isServerOn = false;

    LinearLayout ll_alarm_btn, ll_health_app_sync_btn;
    ImageView sc_google_fitness, sc_samsung_health, iv_selected_sync_fitness_icon;
    TextView tv_app_version;

    Context mContext;
    String mUserId;
    UserData mUser;
    /**
     * True only when setActiveExportBtn found at least one stored test record; onClick checks it
     * before exporting.
     */
    boolean isExportable=false;
    float dayCal = 0;
    GoogleFitApiUtil mGoogleFitApiUtil;
    /**
     * Mirrors the stored sync choice (0 none, 1 Google Fit, 2 FatSecret); changeViewSyncFitness
     * refreshes it and the selection dialog uses it to pre-check a radio button.
     */
    int mSelectedSyncAppPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_re);
        mContext = this;
        // setFindViews has to run before anything else here, because every later step touches the
        // view fields it assigns.
        setFindViews();
        mGoogleFitApiUtil = new GoogleFitApiUtil(mContext);

        initTopNaviBasic(true, true, true, getString(R.string.main_setting));

        // The user id is cached for the FatSecret requests, which send it as user_id.
        mUser = UserManager.getInstance().getUserData(mContext);
        mUserId = mUser.getUser_id();
        MyLog.log(TAG, "onCreate:mUser: " + mUser.toString());

        // setToggleTotal also writes the unit back, so a stored weight unit other than "kg"
        // (including none) ends up persisted as "lb". The same happens to height, which becomes
        // "ft" unless it is "cm".
        if("kg".equals(SharedPreferenceHelper.getWeightUnit(mContext))){//user가 kg이면
            isWeightUnitKg = true;
            setToggleTotal(true, true);
        }else {//user가 lb이면
            isWeightUnitKg = false;
            setToggleTotal(true, false);
        }
        if("cm".equals(SharedPreferenceHelper.getHeightUnit(mContext))){//user가 cm이면
            isHeightUnitCm = true;
            setToggleTotal(false, true);
        }else {//user가 ft이면
            isHeightUnitCm = false;
            setToggleTotal(false, false);
        }


        onClickEventToggle();

        // Five steps, 0 to 4. The starting 0 stays until protocolReceiver sets the value the
        // device reports.
        seekBar.setMax(4);      //최고 볼륨 설정
        seekBar.setProgress(0);     //시작 볼륨 지정


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MyLog.log(TAG, "["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onProgressChanged");
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                MyLog.log(TAG, "["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onStartTrackingTouch");
            }

            // Only the end of a touch drag sends a command, so intermediate positions are never
            // sent. setProgress calls from protocolReceiver do not reach this callback, so a
            // reported volume is not sent back.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                MyLog.log(TAG, "["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onStopTrackingTouch" + SharedPreferenceHelper.getAlcoKeto(mContext));
                // The command prefix depends on the stored mode: A19 for "ALCO", C19 otherwise.
                // The argument is the slider step, 0 to 4.
                if(SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO")) {
                    BleHelper.requestCommand("A19", seekBar.getProgress());

                }else {
                    BleHelper.requestCommand("C19", seekBar.getProgress());
                }
            }
        });

        IntentFilter  filter  = new IntentFilter();
        filter.addAction("PROTOCOL_BROADCAST");
        // The receiver is registered before the volume request below is sent, so a D19 or B19
        // broadcast that follows the request already reaches the slider. Not exported, so only
        // this app can deliver the action; below API 33 ContextCompat keeps it so by permission.
        ContextCompat.registerReceiver(this, protocolReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same command goes out once on opening with -1 in place of a slider step. The slider
        // is then placed by whatever D19 or B19 value protocolReceiver receives.
        if(SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO")) {
            BleHelper.requestCommand("A19", -1);
        }else {
            BleHelper.requestCommand("C19", -1);
        }

        // The request above is sent whether or not a device is connected; only the volume row and
        // its divider depend on the connection.
        if(!BleHelper.isConnected()){
            llVolume.setVisibility(View.GONE);
            v_volume_divider.setVisibility(View.GONE);
        }else {
            llVolume.setVisibility(View.VISIBLE);
            v_volume_divider.setVisibility(View.VISIBLE);
        }

        // If the version lookup fails, the error is only logged and the label keeps its layout
        // text.
        try {
            PackageInfo mInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String mVersionName = mInfo.versionName;
            tv_app_version.setText(String.format("v %s", mVersionName));
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e );
        }
        isWeightShow = SharedPreferenceHelper.getWeightShow(mContext);
        MyLog.log(TAG, "onCreate:isWeightShow: " + isWeightShow);
        isWeightOn = isWeightShow;
        // The switch image is drawn from the stored value before onClickEventSwitch attaches the
        // tap handlers that flip it.
        setSwitchImage(sc_weight_allow, isWeightOn);

        isServerTransfer = SharedPreferenceHelper.getServerTransfer(mContext);
        MyLog.log(TAG, "onCreate:isServerTransfer: " + isServerTransfer);
        isServerOn = isServerTransfer;
        setSwitchImage(sc_server_allow, isServerOn);

        onClickEventSwitch();

        // The export button starts greyed or active depending on whether stored test data exists
        // now.
        setActiveExportBtn();
        changeViewSyncFitness();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode == AppConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE){
                SharedPreferenceHelper.setSyncFitness(mContext, 1);
                changeViewSyncFitness();
                mGoogleFitApiUtil.getWeight(weight -> {
                    if (weight != 0) {
                        SharedPreferenceHelper.setWeightVal(mContext, weight+"");
                        SharedPreferenceHelper.setWeightUnitUser(mContext, "kg");
                    }
                });
            }else if(requestCode == REQ_CODE_GET_FAT_SECRET_ACCOUNT){
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(() -> reqFatSecretWeight(), 1000);
                changeViewSyncFitness();
            }
        } else {
            // Only a failed Google Fit permission request resets the sync choice to 0 and shows a
            // dialog. A cancelled FatSecret page is just logged and leaves the stored choice as it
            // was.
            if(requestCode == AppConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE){
                BaseApplication.showDialog(mContext, null, getString(R.string.msg_fail_sync_google_fitness), getString(R.string.confirm), null, null);
                SharedPreferenceHelper.setSyncFitness(mContext, 0);
                changeViewSyncFitness();
            }
            MyLog.log(TAG, "onActivityResult:RESULT_OK: NOT!!");
        }
    }


    /**
     * Builds the sync-source chooser from a layout. A stored value outside 0 to 2 leaves no radio
     * button checked.
     */
    private void showDialogSelectSyncFitness() {
        MyLog.log(TAG, "showDialogSelectResultData !!!!!!");
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_select_fitness_app, null);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        if(mSelectedSyncAppPosition == 0){
            radioGroup.check(R.id.rb_0);
        }else if(mSelectedSyncAppPosition == 1){
            radioGroup.check(R.id.rb_1);
        }else if(mSelectedSyncAppPosition == 2){
            radioGroup.check(R.id.rb_2);
        }
        TextView tvCancelBtn = view.findViewById(R.id.tv_cancel_btn);
        TextView tvConfirmBtn = view.findViewById(R.id.tv_confirm_btn);

        /* 기본 다이얼로그*/
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        // With nothing checked, getCheckedRadioButtonId returns -1, so selectedIdx stays 0 but the
        // stored sync value is not cleared. Only an explicit rb_0 resets it to 0 and refreshes the
        // icon.
        tvConfirmBtn.setOnClickListener(v -> {
            int selectedIdx = 0;
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_0) {
                //하나도 선택 안함
                selectedIdx = 0;
                SharedPreferenceHelper.setSyncFitness(mContext, 0);
                changeViewSyncFitness();
            } else if (checkedId == R.id.rb_1) {
                //구글 핏니스
                selectedIdx = 1;
            } else if (checkedId == R.id.rb_2) {
                //fatsecret
                selectedIdx = 2;
            }
            // FatSecret selected: onoff 1 opens the FatSecret page, otherwise onoff 2
            if(selectedIdx == 2) {
                // Every confirm sends one FatSecret request: onoff 1 opens the FatSecret page,
                // while onoff 2 (any other choice) gets a response that reqFatSecretUrl does not
                // act on.
                reqFatSecretUrl(1);
            }else {
                reqFatSecretUrl(2);
            }
            if(selectedIdx == 1){
                reqGoogleFitData();
            }
            // The dialog closes right away; the requests started above finish asynchronously.
            dialog.dismiss();
        });

        tvCancelBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * If Google Fit is already set up, the choice is stored as 1 and the weight is fetched
     * directly. Otherwise permissions are requested, and onActivityResult handles results for
     * GOOGLE_FIT_PERMISSIONS_REQUEST_CODE. Any exception is only logged and leaves the stored
     * choice unchanged.
     */
    private void reqGoogleFitData(){
        try{
            if(mGoogleFitApiUtil.isInitGoogleFit()){
                SharedPreferenceHelper.setSyncFitness(mContext, 1);
                changeViewSyncFitness();
                mGoogleFitApiUtil.getWeight(weight -> {
                    if (weight != 0) {
                        MyLog.log(TAG, "reqGoogleFitData: weight : " +weight);
                        SharedPreferenceHelper.setWeightVal(mContext, weight+"");
                        SharedPreferenceHelper.setWeightUnitUser(mContext, "kg");
                    }
                });
            }else{
                mGoogleFitApiUtil.requestGoogleFitPermissions();
            }
        }catch (Exception ex){
            MyLog.log(TAG, "reqGoogleFitData exception : " +ex);
        }
    }
    /**
     * Parameters go in a raw map: apiuri, user_id and onoff as a string. A null body is ignored.
     * Only onoff 1 opens WebFatsecretActivity for a result, and only with a non-empty redir URL. A
     * null data or redir throws and the catch below swallows it.
     */
    private void reqFatSecretUrl(int onoff) {
        HashMap hashMap = new HashMap<>();
        hashMap.put("apiuri", "/v3.0/fatsecret");
        hashMap.put("user_id", mUserId);
        hashMap.put("onoff", "" + onoff);
        MyLog.log(TAG, "reqFatSecretUrl:hashMap: " + hashMap);
        ApiClient.instance().reqGetFatSecretUrl(hashMap).enqueue(new retrofit2.Callback<ApiModel<FatSecretUrlData>>() {
            @Override
            public void onResponse(Call<ApiModel<FatSecretUrlData>> call, Response<ApiModel<FatSecretUrlData>> response) {
                if(response.body() != null){
                    if(response.body().success){
                        try{
                            if(onoff == 1) {
                                Intent intent = new Intent(mContext, WebFatsecretActivity.class);
                                if (!response.body().data.getRedir().equals("")) {
                                    intent.putExtra("EXTRA_WEB_URL", response.body().data.getRedir());
                                    startActivityForResult(intent, REQ_CODE_GET_FAT_SECRET_ACCOUNT);
                                }
                            }
                        }catch (Exception e){
                            MyLog.log("CalibrationFragment2", "getAsCenterInfo e: " + e);
                        }

                    }else{
                        // The network toasts appear only for onoff 1, so the onoff 2 call sent for
                        // other choices fails silently.
                        if(onoff == 1) {
                            Toast.makeText(mContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<FatSecretUrlData>> call, Throwable t) {
                if(onoff == 1) {
                    Toast.makeText(mContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When the profile call succeeds with a non-null weight, it stores the weight as a string
     * together with the unit the server returned. A missing weight and a failed call are both
     * silent.
     */
    private void reqFatSecretWeight() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("apiuri", "/v3.0/getprofile");
        hashMap.put("user_id", mUserId);

        ApiClient.instance().reqGetFatSecretWeight(hashMap).enqueue(new retrofit2.Callback<ApiModel<FatSecretWeightData>>() {
            @Override
            public void onResponse(Call<ApiModel<FatSecretWeightData>> call, Response<ApiModel<FatSecretWeightData>> response) {
                if(response.body() != null && response.body().success){
                    try{
                        if(response.body().data.getWeight() != null){
                            SharedPreferenceHelper.setWeightVal(mContext, response.body().data.getWeight() + "");
                            SharedPreferenceHelper.setWeightUnitUser(mContext, response.body().data.getWeight_unit());
                        }
                    }catch (Exception e){
                        MyLog.log("reqFatSecretWeight", "reqFatSecretWeight e: " + e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<FatSecretWeightData>> call, Throwable t) {
            }
        });
    }

    /**
     * Reads the stored choice into mSelectedSyncAppPosition. setImageResource(0) clears the icon
     * for 0, and a value outside 0 to 2 leaves the previous icon in place.
     */
    private void changeViewSyncFitness(){
        // 0 : 안함, 1 : google fit, 2 : fat secret
        mSelectedSyncAppPosition = SharedPreferenceHelper.getSyncFitness(mContext);
        if(mSelectedSyncAppPosition == 0){
            iv_selected_sync_fitness_icon.setImageResource(0);
        }else if(mSelectedSyncAppPosition == 1){
            iv_selected_sync_fitness_icon.setImageResource(R.drawable.googlefit);
        }else if(mSelectedSyncAppPosition == 2){
            iv_selected_sync_fitness_icon.setImageResource(R.drawable.fatsecret);
        }
    }
    /**
     * Each tap flips the flag, redraws the switch and persists it immediately; there is no
     * separate save step.
     */
    private void onClickEventSwitch() {
        sc_weight_allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWeightOn = !isWeightOn;
                setSwitchImage(sc_weight_allow, isWeightOn);
                SharedPreferenceHelper.setWeightShow(mContext, isWeightOn);
                MyLog.log(TAG, "onClickEventSwitch:isWeightOn: " + isWeightOn);
            }
        });

        sc_server_allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isServerOn = !isServerOn;
                setSwitchImage(sc_server_allow, isServerOn);
                SharedPreferenceHelper.setServerTransfer(mContext, isServerOn);
                MyLog.log(TAG, "onClickEventSwitch:isServerOn: " + isServerOn);
            }
        });
    }

    /**
     * Tapping the side that is already selected still goes through setToggleTotal, which rewrites
     * the same value and style.
     */
    private void onClickEventToggle() {
        tv_toggle_kg.setOnClickListener(view -> {
            isWeightUnitKg = true;
            setToggleTotal(true, true);
            MyLog.log(TAG, "onClickEventToggle:tv_toggle_kg:isWeightUnitKg: " + isWeightUnitKg);
        });
        tv_toggle_lb.setOnClickListener(view -> {
            isWeightUnitKg = false;
            setToggleTotal(true, false);
            MyLog.log(TAG, "onClickEventToggle:tv_toggle_lb:isWeightUnitKg: " + isWeightUnitKg);
        });

        tv_toggle_cm.setOnClickListener(view -> {
            isHeightUnitCm = true;
            setToggleTotal(false, true);
            MyLog.log(TAG, "onClickEventToggle:tv_toggle_cm:isHeightUnitCm: " + isHeightUnitCm);
        });
        tv_toggle_ft.setOnClickListener(view -> {
            isHeightUnitCm = false;
            setToggleTotal(false, false);
            MyLog.log(TAG, "onClickEventToggle:tv_toggle_ft:isHeightUnitCm: " + isHeightUnitCm);
        });
    }


    /**
     * For example, (true, false) stores "lb", gives the kg label purple text on the left-off
     * background, and gives the lb label white text on the right-on background.
     */
    private void setToggleTotal(boolean isWeight, boolean isMetric) {//isWeight: true-> weight, false-> height,//isMetric:: true -> metric, false -> imperial
        if(isWeight){
            if(isMetric){
                isWeightUnitKg = true;
                SharedPreferenceHelper.setWeightUnit(mContext, "kg");
                setToggleRes(tv_toggle_kg, tv_toggle_lb, getResources().getColor(R.color.white), R.drawable.switch_left_on, getResources().getColor(R.color.blue_purple_4b2dee), R.drawable.switch_right_off);
            }else{
                isWeightUnitKg = false;
                SharedPreferenceHelper.setWeightUnit(mContext, "lb");
                setToggleRes(tv_toggle_kg, tv_toggle_lb, getResources().getColor(R.color.blue_purple_4b2dee), R.drawable.switch_left_off, getResources().getColor(R.color.white), R.drawable.switch_right_on);
            }

        }else {
            if(isMetric){
                isHeightUnitCm = true;
                SharedPreferenceHelper.setHeightUnit(mContext, "cm");
                setToggleRes(tv_toggle_cm, tv_toggle_ft, getResources().getColor(R.color.white), R.drawable.switch_left_on, getResources().getColor(R.color.blue_purple_4b2dee), R.drawable.switch_right_off);
            }else{
                isHeightUnitCm = false;
                SharedPreferenceHelper.setHeightUnit(mContext, "ft");
                setToggleRes(tv_toggle_cm, tv_toggle_ft, getResources().getColor(R.color.blue_purple_4b2dee), R.drawable.switch_left_off, getResources().getColor(R.color.white), R.drawable.switch_right_on);
            }
        }
    }

    /**
     * The arguments alternate between a colour int and a drawable id: res1 and res3 are text
     * colours, res2 and res4 are backgrounds for tv_1 and tv_2.
     */
    private void setToggleRes(TextView tv_1, TextView tv_2, int res1, int res2, int res3, int res4) {
        tv_1.setTextColor(res1);
        tv_1.setBackgroundResource(res2);
        tv_2.setTextColor(res3);
        tv_2.setBackgroundResource(res4);
    }

    private void setSwitchImage(ImageView imageView, boolean on) {
        if(on){
            imageView.setImageResource(R.drawable.switch_normal_on);
        }else {
            imageView.setImageResource(R.drawable.switch_normal_off);
        }
    }

    /**
     * Missing extras and commands other than D19 or B19 are ignored. Data such as " 3" becomes 3
     * after trimming, and non-numeric data is logged and dropped. SeekBar.setProgress clamps the
     * value to 0 to 4, so a larger reported value shows as 4.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            String data = intent.getStringExtra("PROTOCOL_BROADCAST_DATA");
            if(command == null || data == null) return;
            if(command.equals("D19") || command.equals("B19")) {
                int volume;
                try {
                    volume = Integer.parseInt(data.trim());
                } catch (NumberFormatException e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e );
                    return;
                }
                MyLog.d("volume: " + volume);
                seekBar.setProgress(volume);
            }
        }
    };



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(protocolReceiver);
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks for the four views that setFindViews wired to this activity.
        if(view.getId() == R.id.tv_init_btn){
            reqDeleteData();
        }else if(view.getId() == R.id.ll_alarm_btn){
            Intent intent = new Intent(SettingActivity.this, AlarmListActivity.class);
            startActivity(intent);
        }else if(view.getId() == R.id.tv_export_btn){
            // isExportable is set in setActiveExportBtn, called from onCreate and after a reset.
            if(isExportable){
                exportCsvFile();
            }
        }else if(view.getId() == R.id.ll_health_app_sync_btn){
            showDialogSelectSyncFitness();
        }
    }

    /**
     * CSVCreateHelper runs through execute() and hands back the generated file or null. A null
     * result is only logged, so the user sees nothing in that case.
     */
    private void exportCsvFile() {
        CSVCreateHelper csvCreateHelper = new CSVCreateHelper(mContext, generatedFilePath -> {
            if(generatedFilePath != null){
                MyLog.log(TAG, "exportCsvFile onDone: " + generatedFilePath.getAbsolutePath());
                sendShareView(generatedFilePath);
            }else{
                MyLog.log(TAG, "exportCsvFile onDone: null");
            }
        });
        csvCreateHelper.execute();
    }

    /**
     * Only the positive button proceeds. Local records are deleted first and any exception there
     * is swallowed. The export button is refreshed right after, so it turns grey once local data
     * is gone even if the server call then fails.
     */
    private void reqDeleteData() {
        BaseApplication.showDialog(mContext, null, getString(R.string.ask_init_data), getString(R.string.confirm), getString(R.string.cancel), (dialog, isPositive) -> {
            if(isPositive){
                ProgressShow();
                TestDataRepo testDataRepo = new TestDataRepo();
                try {
                    testDataRepo.delete(UserManager.getInstance().getUserData(mContext).getUser_id());
                }catch (Exception e) {

                }
                setActiveExportBtn();

                // The server delete asks for type "all" for the current user. The progress
                // indicator is dismissed on both success and failure, and a toast appears only for
                // a successful body.
                DeleteDataRequest deleteDataRequest = new DeleteDataRequest();
                deleteDataRequest.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
                deleteDataRequest.setType("all");
                deleteDataRequest.setApiuri("/deletedata");
                ApiClient.instance().deleteData(deleteDataRequest).enqueue(new retrofit2.Callback<ApiModel<Void>>() {
                    @Override
                    public void onResponse(Call<ApiModel<Void>> call, Response<ApiModel<Void>> response) {
                        ProgressDissMiss();
                        if(response.body() != null && response.body().success){
                            Toast.makeText(mContext, getString(R.string.done_data_init), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiModel<Void>> call, Throwable t) {
                        ProgressDissMiss();
                    }
                });
            }
        });
    }

    private void sendShareView(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + Build.VERSION.SDK_INT);
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/*");
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(share, "Choose"));
        } else {
            // Below Android 12 (S), sharing waits for both storage permissions through
            // TedPermission. A denial shows the list of denied permission names and shares
            // nothing.
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + Build.VERSION.SDK_INT);
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/*");
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(Intent.createChooser(share, "Choose"));
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Toast.makeText(mContext, deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                }
            };
            TedPermission.create()
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * Assigns every view field used elsewhere. Only the init, export, alarm and sync views are
     * routed to onClick here.
     */
    private void setFindViews() {
        tv_export_btn = findViewById(R.id.tv_export_btn);
        tv_init_btn = findViewById(R.id.tv_init_btn);
        llVolume = findViewById(R.id.llVolume);
        seekBar = findViewById(R.id.seekBar);
        v_volume_divider = findViewById(R.id.v_volume_divider);
        tv_toggle_kg = findViewById(R.id.tv_toggle_kg);
        tv_toggle_lb = findViewById(R.id.tv_toggle_lb);
        sc_weight_allow = findViewById(R.id.iv_switch_weight_allow);
        tv_toggle_cm = findViewById(R.id.tv_toggle_cm);
        tv_toggle_ft = findViewById(R.id.tv_toggle_ft);
        ll_alarm_btn = findViewById(R.id.ll_alarm_btn);
        sc_server_allow = findViewById(R.id.iv_switch_server_allow);
        sc_google_fitness = findViewById(R.id.iv_switch_google_fitness);
        sc_samsung_health = findViewById(R.id.iv_switch_samsung_allow);
        ll_health_app_sync_btn = findViewById(R.id.ll_health_app_sync_btn);
        iv_selected_sync_fitness_icon = findViewById(R.id.iv_selected_sync_fitness_icon);
        tv_app_version = findViewById(R.id.tv_app_version);

        tv_init_btn.setOnClickListener(this);
        tv_export_btn.setOnClickListener(this);
        ll_alarm_btn.setOnClickListener(this);
        ll_health_app_sync_btn.setOnClickListener(this);
    }

    /**
     * Reads all stored test records, logging each one. An empty list greys the export button and
     * disables export. An exception is only logged and leaves isExportable unchanged, which is
     * false until a read succeeds.
     */
    private void setActiveExportBtn() {
        try {
            TestDataRepo testDataRepo = new TestDataRepo();
            ArrayList datas = testDataRepo.getTestDataList(mContext);
            for(int i = 0; i < datas.size(); i++){
                MyLog.log("setActiveExportBtn", "data: "+i + ": " +datas.get(i));
            }
            if(datas.size() == 0){
                isExportable = false;
                tv_export_btn.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
            }else{
                isExportable = true;
                tv_export_btn.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
            }
        }catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e );
        }
    }
}
