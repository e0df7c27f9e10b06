/*
 * Shows the connected meter's name, calibration date, firmware versions and remaining usable
 * count, and runs a firmware update over Bluetooth. onCreate sends a batch of request commands,
 * and protocolReceiver fills the views as the matching reply broadcasts arrive. A B01/D01 reply
 * sets currentVersion and, for alco or keto names, asks the server for the latest version, which
 * sets isValidUpdateState and the button colour. Confirming an update downloads the zip with
 * PRDownloader and sends A99 or C99. The disconnect that follows starts a scan loop until a device
 * named KeSSmartboot appears, and DfuService then uploads the zip while mDfuProgressListener
 * drives the progress dialog.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.tornevex.fastble.callback.BleScanCallback;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.DB.DeviceInfo;
import com.tornevex.ketoscanmini.DB.DeviceRepo;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FirmwareInfoData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.Service.DfuService;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/* 접속기기관련: 기기명, 교정일, 교정날짜, 펌웨어 업데이트 */
public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "DeviceInfoActivity";

    /**
     * Set to this activity in onCreate and used as the Context for dialogs, preferences, the
     * database user lookup and the download directory.
     */
    Context mContext;
    /**
     * Local store of per-device records keyed by MAC address; read once when the name field is
     * filled and written on every edit of that field.
     */
    DeviceRepo mDeviceRepo;
    TextView tvDeviceName;
    TextView tvCorrectionDate;
    TextView tvCurrentFirmwareVer;
    TextView tvLastesFirmwareVer;
    TextView tvDeviceUsableCount;   //사용가능횟수
    /**
     * Hidden for a mini name and shown for alco or keto names by the B01/D01 reply; a nano name
     * leaves it as the layout set it.
     */
    LinearLayout latest_firmware_ver;//최신 펌웨어 버전 레이아웃

    RelativeLayout btnbox;//하단 버튼 박스
    Button btnUpdate;
    EditText etConnectedDeviceName;
    /**
     * Firmware version from the first field of a B01/D01 reply, in a major.minor form that both
     * server checks split on '.'; null until that reply arrives.
     */
    private String currentVersion;
    private boolean isUpdateStarting = false;
    /**
     * True only after checkFirmWareinit finds a newer server version; cleared by the DFU
     * disconnect and completion callbacks, and it gates both the button colour and checkFirmWare.
     */
    boolean isValidUpdateState = false;
    String correctBaseMonthString;
    String correctDateString;
    /**
     * Created by showDfuProgressDialog when the user confirms the update and set back to null on
     * dismissal; the DFU progress callback writes to it, so it must exist before the upload
     * starts.
     */
    ProgressDialog mDfuProgressDialog;
    /**
     * Kept as strings and null until their replies arrive, so setTvDeviceUsableCount waits until
     * both the B06/D06 and the B03/D03 replies are in, in either order.
     */
    String mTotalUsableCount;          //기기 사용가능횟수
    String mAfterCalibrationCount;     //기기 교정 후 횟수
    /**
     * Full path of the downloaded zip, set by firmwareUpdate; startDfuProcess does nothing while
     * it is null.
     */
    private String mFirmwarePath;


    /**
     * Binds the views, sends the request batch for the stored device type, registers the reply
     * receiver, fills the name field and sets the disconnect hook that continues a firmware
     * update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info_re);
        mContext = this;
        mDeviceRepo = new DeviceRepo();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);                   // 키보드 올릴때 화면 수축(X)
        //기기명
        tvDeviceName = findViewById(R.id.tvDeviceName);
        //교정날짜
        tvCorrectionDate = findViewById(R.id.tvCorrectionDate);
        //현재버전
        tvCurrentFirmwareVer = findViewById(R.id.tvCurrentFirmwareVer);
        //최신버전
        tvLastesFirmwareVer = findViewById(R.id.tvLatestFirmwareVer);
        //업데이트 버튼
        btnUpdate = findViewById(R.id.btnConfirm);
        btnUpdate.setOnClickListener(this);
        //하단 버튼 박스
        btnbox = findViewById(R.id.rl_bottom_btn_box);
        latest_firmware_ver = findViewById(R.id.ll_latest_firmware_ver);
        tvDeviceUsableCount = findViewById(R.id.tvCorrectionCount);
        etConnectedDeviceName = findViewById(R.id.etConnectedDeviceName);



        //상단 네비게이션 초기화
        initTopNaviBasic(true, true, true, getString(R.string.nav_item_device_info));

        mTotalUsableCount = null;
        mAfterCalibrationCount = null;

        //기기 측정 타입확인 Alco
        if(SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO")){
            //기기정보
            BleHelper.requestCommand("A01");
            //시리얼번호
            BleHelper.requestCommand("A03", 0);
            //펌웨어 버젼
            BleHelper.requestCommand("A03", 1);
            //교정 횟수
            BleHelper.requestCommand("A03", 2);
            //교정 날짜
            BleHelper.requestCommand("A04", 0);
            //기준 월
            BleHelper.requestCommand("A04", 2);
            //사용 가능 횟수
            BleHelper.requestCommand("A06");
        }else{//keto Smart
            //기기정보
            BleHelper.requestCommand("C01");
            //시리얼번호
            BleHelper.requestCommand("C03", 0);
            //펌웨어 버젼
            BleHelper.requestCommand("C03", 1);
            //교정 횟수
            BleHelper.requestCommand("C03", 2);
            //교정 날짜
            BleHelper.requestCommand("C04", 0);
            //기준 월
            BleHelper.requestCommand("C04", 2);
            //사용 가능 횟수
            BleHelper.requestCommand("C06");
        }


        // Replies come back as PROTOCOL_BROADCAST intents carrying the reply code and
        // comma-separated data as extras; a reply broadcast before this registration is not
        // received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("PROTOCOL_BROADCAST");
        // Registered as not exported, so only broadcasts sent from inside the app reach
        // protocolReceiver; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, protocolReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Saves the edited name on each change; it is attached only after the field is filled
        // below, so the initial setText does not write a record.
        TextWatcher nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    saveCustomDeviceName(editable.toString());
                }catch (Exception e){
                    MyLog.e("["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+ e);
                }
            }
        };

        // Prefers the saved custom name for this MAC when it is non-blank and falls back to the
        // name the Bluetooth layer reports; with no connected name the field keeps its layout
        // text.
        if(BleHelper.connectedDeviceName != null){
            try {
                DeviceInfo deviceInfo = mDeviceRepo.getDeviceInfo(BleHelper.connectedDeviceMacAddress);
                if (deviceInfo != null){
                    if (deviceInfo.getCustomDeviceName() != null && deviceInfo.getCustomDeviceName().trim().length() > 0){
                        etConnectedDeviceName.setText(deviceInfo.getCustomDeviceName());
                    } else {
                        etConnectedDeviceName.setText(BleHelper.connectedDeviceName);
                    }

                } else {
                    etConnectedDeviceName.setText(BleHelper.connectedDeviceName);
                }

            } catch (Exception e) {
                MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);

            }

        }
        etConnectedDeviceName.addTextChangedListener(nameWatcher);

        // After A99 or C99 is sent the link drops; while isDFUProcess is set, that disconnect
        // starts the scan that looks for the boot device.
        BleHelper.setOnDisconnectListener(new BleHelper.OnDisconnectListener() {
            @Override
            public void onDisconnected() {
                if (isDFUProcess) {
                    startScan();
                }
            }
        });
    }

    /**
     * Runs on every keystroke: updates the record stored for the connected MAC, or inserts one
     * owned by the current user; an empty name is stored as is, and onCreate then shows the
     * reported name because it skips blank custom names.
     */
    private void saveCustomDeviceName(String customName){
        DeviceInfo deviceInfo = mDeviceRepo.getDeviceInfo(BleHelper.connectedDeviceMacAddress);
        if (deviceInfo != null){
            deviceInfo.setCustomDeviceName(customName);
            mDeviceRepo.update(deviceInfo);
        } else {
            DeviceInfo newDeviceInfo = new DeviceInfo(
                    UserManager.getInstance().getUserData(mContext).getUser_id(),
                    BleHelper.connectedDeviceName,
                    BleHelper.connectedDeviceMacAddress,
                    customName);
            mDeviceRepo.insert(newDeviceInfo);
        }
    }

    /**
     * Unregisters the receiver and clears the shared disconnect listener, so a later disconnect
     * cannot start a scan from this closed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(protocolReceiver);
        BleHelper.setOnDisconnectListener(null);
    }


    /**
     * Reply codes B01 to B06 and D01 to D06 match the A and C requests sent in onCreate, one case
     * serving both prefixes; after the switch, codes starting with U or T are checked for a
     * device-off flag.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent rxIntent) {
            // The reply code picks the case below and data holds the comma-separated fields of
            // that reply.
            String command = rxIntent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            String data = rxIntent.getStringExtra("PROTOCOL_BROADCAST_DATA");
            String[] recvStr;
            switch (command) {
                case "B03":
                case "D03": {
                    if (data != null) {
                        // Data is manageCode,value; only manageCode 0 carries the calibration
                        // count, e.g. "0,120" stores "120" and redraws the usable count, and other
                        // codes are ignored.
                        recvStr = data.split(",");
                        String manageCode = recvStr[0];
                        int dataSize = Integer.parseInt(recvStr[1]);
                        if (manageCode.equals("0")) {
                            //교정 횟수
                            mAfterCalibrationCount = recvStr[1];
                            setTvDeviceUsableCount();
                        }
                    }
                }
                break;
                case "B04":
                case "D04": {
                    if (data != null) {
                        recvStr = data.split(",");
                        //교정 날짜
                        String correctDate = "";
                        // Fields are year,month,day; a first field that is not four characters
                        // long skips the reply, leaving the shown date as it was.
                        if (recvStr[0].length() == 4) {
                            try {
                                correctDate = "" + recvStr[0] + "." + recvStr[1] + "." + recvStr[2];
                                // Parsing the joined text into a Date makes a malformed value
                                // throw, which is logged without changing the view.
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy.MM.dd", java.util.Locale.KOREA);
                                Date date = inputFormat.parse(correctDate);

                                if (date != null) {
                                    // Korean and Japanese locales show the year.month.day text as
                                    // received; others get an English month name first, e.g. month
                                    // 03 and day 07 become "Mar-07" followed by the year.
                                    if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
                                        tvCorrectionDate.setText(correctDate);
                                    }else{
                                        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM-dd yyyy", java.util.Locale.ENGLISH);
                                        correctDate = outputFormat.format(date);
                                        tvCorrectionDate.setText(correctDate);
                                    }
                                }
                            } catch (Exception e) {
                                MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                            }
                            // Stored even when parsing failed, as long as the year field had four
                            // characters.
                            correctDateString = "" + recvStr[0] + "." + recvStr[1] + "." + recvStr[2];
                        }
                    }
                }
                break;
                //사용가능횟수 요청 회신 (B06)
                case "B06":
                case "D06": {
                    if (data!=null){
                        recvStr = data.split(",");
                        // Index 1 is the total usable count and index 2 the base month; the total
                        // is also copied to BaseApplication.remainUseCount.
                        correctBaseMonthString = recvStr[2];
                        // 기기 사용횟수 설정
                        mTotalUsableCount=recvStr[1];
                        BaseApplication.remainUseCount = mTotalUsableCount;
                        // The view is made visible even if the calibration count has not arrived
                        // yet, in which case its text is not yet updated by this reply.
                        setTvDeviceUsableCount();
                        tvDeviceUsableCount.setVisibility(View.VISIBLE);
                        MyLog.log("DeviceInfoActivity", "교정횟수: "+Integer.parseInt(recvStr[1]));
                    }
                }
                break;
                //명령 회신 (B01)
                case "B01":
                case "D01": {
                    // Data is version,name; a reply with one field throws inside the try below,
                    // yet the version is still shown after it.
                    String[] token = data.split(",");
                    currentVersion = token[0];
                    try {
                        String devName = token[1];
                        SharedPreferenceHelper.setLastDeviceType(DeviceInfoActivity.this, devName);
                        // Checked in this order, so a name containing mini wins and one containing
                        // both alco and keto counts as alco; only alco and keto names show the
                        // update box and query the server, which needs currentVersion set above.
                        if (devName.toLowerCase().contains("mini")){
                            tvDeviceName.setText("KETOSCAN MINI");
                            btnbox.setVisibility(View.INVISIBLE);
                            latest_firmware_ver.setVisibility(View.INVISIBLE);
                        } else if (devName.toLowerCase().contains("nano")) {
                            tvDeviceName.setText("KETOSCAN NANO");
                        } else if (devName.toLowerCase().contains("alco")) {
                            tvDeviceName.setText("KETOSCAN SMART ALCOSCAN");
                            btnbox.setVisibility(View.VISIBLE);
                            latest_firmware_ver.setVisibility(View.VISIBLE);
                            checkFirmWareinit();
                        } else if (devName.toLowerCase().contains("keto")) {
                            tvDeviceName.setText("KETOSCAN SMART KETOSCAN");
                            btnbox.setVisibility(View.VISIBLE);
                            latest_firmware_ver.setVisibility(View.VISIBLE);
                            checkFirmWareinit();
                        }
                    } catch (Exception e){
                        MyLog.e("["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+ e);
                    }
                    tvCurrentFirmwareVer.setText(token[0]);
                    MyLog.log(TAG, "getFirmwareInfoNew currentVersion: " + currentVersion);
                }

                break;
            }

            // On U or T codes a DEVICE_OFF extra asks the user to confirm, and accepting closes
            // every activity of the task through finishAffinity.
            if (command.getBytes()[0] == 'U' || command.getBytes()[0] == 'T') {
                try {
                    boolean isDeviceOff = rxIntent.getBooleanExtra("DEVICE_OFF", false);
                    if (isDeviceOff) {
                        try {
                            BaseApplication.showDialog(mContext,
                                    null,
                                    getString(R.string.msg_device_off),
                                    getString(R.string.label_accept),
                                    getString(R.string.cancel),
                                    new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dlg, boolean isYesButton) {
                                    if (isYesButton) {
                                        finishAffinity();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            MyLog.e("["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+ e);
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+ e);
                }
            }
        }
    };



    /**
     * isDFUProcess runs from firmwareUpdate until the boot device is found or DFU ends and keeps
     * the disconnect and scan-finished paths rescanning; isOnResume limits scanning to the
     * foreground, though the DFU disconnect and error callbacks set it back to true.
     */
    private boolean isDFUProcess = false;
    boolean isOnResume = false;

    /**
     * The DFU listener is registered only between onResume and onPause, so upload progress and end
     * events are not delivered while the screen is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
        MyLog.log(TAG, "onResume : isOnResume: " + isOnResume);
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }


    @Override
    protected void onPause() {
        super.onPause();
        isOnResume = false;
        MyLog.log(TAG, "onPause : isOnResume: " + isOnResume);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Receives DFU service events; only the progress, disconnect, completion, abort and error
     * callbacks change state, the others only log.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // percent runs from 0 to 100 and sets both the message text and the bar of the dialog
            // created when the update was confirmed.
            mDfuProgressDialog.setMessage(getString(R.string.dfu_status_uploading) + " " + percent + "%");
            mDfuProgressDialog.setProgress(percent);
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onProgressChanged \n percent: " + percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDeviceDisconnecting");
        }

        // Clears the update flags and greys the button directly, so checkFirmWare offers nothing
        // until the version is checked again.
        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            isDFUProcess = false;
            isOnResume = true;
            MyLog.e("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDeviceDisconnected");
            MyLog.d("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDisConnected");
            isValidUpdateState = false;
            btnUpdate.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
        }

        // Closes the progress dialog without the error toast, then shows the completion dialog
        // whose button closes this screen.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            isValidUpdateState = false;
            setUpdateBtnState();
            isDFUProcess = false;
            dismissDfuProgressDialog(false);
            BaseApplication.showDialog(mContext, getString(R.string.dfu_completed),getString(R.string.dfu_completed_msg),
                    getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dlg, boolean isYesButton) {
                            finish();
                        }
                    });
            MyLog.e("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDfuCompleted");
        }

        // Closes the progress dialog with the error toast but shows no dialog and keeps the screen
        // open.
        @Override
        public void onDfuAborted(final String deviceAddress) {
            isDFUProcess = false;
            dismissDfuProgressDialog(true);
            MyLog.d("["+"DfuProgressListener "+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onDfuAborted");
        }

        // Every error first closes the progress dialog with the error toast; errorType 0 stops
        // there, other types also log and show a failure dialog that closes the screen.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            isDFUProcess = false;
            dismissDfuProgressDialog(true);
            if (errorType == 0) {
                return;
            }
            MyLog.e("["+getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] onError" + "  errorType: " + errorType + " message: " + message);
            BaseApplication.showDialog(mContext, getString(R.string.firmware_failure),getString(R.string.firmware_failure_msg),
                    getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dlg, boolean isYesButton) {
                            finish();
                        }
                    });
            isOnResume = true;
        }
    };



    /**
     * Remaining count is the total usable count minus the calibration count, drawn only once both
     * strings are set; e.g. 500 and 120 show 380, while 100 and 120 give -20 and show 0. A
     * non-numeric value is logged and the text is left as it was.
     */
    private void setTvDeviceUsableCount() {
        if (mTotalUsableCount == null  || mAfterCalibrationCount == null ) return;
        try {
            MyLog.log(TAG, "setTvDeviceUsableCount 사용가능횟수 mTotalUsableCount : " + mTotalUsableCount);
            MyLog.log(TAG, "setTvDeviceUsableCount 교정후 횟수 : mAfterCalibrationCount : " + mAfterCalibrationCount);
            //사용가능횟수 = 사용가능횟수(기준일 때(시작했을 때)) - 교정 횟수
            int deviceUsableCount = (Integer.parseInt(mTotalUsableCount) - Integer.parseInt(mAfterCalibrationCount));
            if(deviceUsableCount < 0 ) deviceUsableCount = 0;
            tvDeviceUsableCount.setText(String.format("%d", deviceUsableCount));
        } catch (Exception e) {
            MyLog.e("["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+ e);
        }
    }

    private void setUpdateBtnState() {
        // Goes through runOnUiThread so the change can be requested from any thread; grey means no
        // update is offered, purple means one is available.
        runOnUiThread(()-> {
            try{
                if(!isValidUpdateState){
                    btnUpdate.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_5);
                }else{
                    btnUpdate.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                }
            }catch (Exception e){

            }
        });
    }

    /**
     * The back view closes the screen; the update button re-runs the server check with
     * currentVersion and offers the download only if it is still newer.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            finish();
        } else if (view.getId() == R.id.btnConfirm) {
            MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] R.id.btnConfirm");
            checkFirmWare(currentVersion);
        }
    }

    /**
     * Does nothing unless checkFirmWareinit already found a newer version. Versions compare
     * numerically on the first two dot-separated parts, e.g. latest 2.10 against current 2.9 is
     * newer because 10 > 9, and any further parts are ignored.
     */
    public void checkFirmWare(String fwVersion) {
        //펌웨어 업데이트 필요 유무
        if (isValidUpdateState) {
            ApiClient client = ApiClient.instance();

            HashMap<String, String> hashMap = new HashMap<>();

            hashMap.put("fwversion", fwVersion);
            hashMap.put("apiuri", "/v3.0/dfu");// dfu = 펌웨어

            Call<ApiModel<FirmwareInfoData>> call =
                    client.getFirmwareInfoNew(hashMap);

            call.enqueue(new Callback<ApiModel<FirmwareInfoData>>() {
                @Override
                public void onResponse(Call<ApiModel<FirmwareInfoData>> call,
                                       Response<ApiModel<FirmwareInfoData>> response) {
                    // An error answer carries no firmware data, so no update is offered.
                    if (response.body() == null || response.body().data == null) return;
                    int latestMajorVersion = Integer.parseInt(response.body().data.getVersion().split("\\.")[0]);
                    int latestMinorVersion = Integer.parseInt(response.body().data.getVersion().split("\\.")[1]);

                    int currentMajorVersion = Integer.parseInt(fwVersion.split("\\.")[0]);
                    int currentMinorVersion = Integer.parseInt(fwVersion.split("\\.")[1]);

                    if ((latestMajorVersion > currentMajorVersion) || ((latestMajorVersion == currentMajorVersion) && (latestMinorVersion > currentMinorVersion))) {
                        FirmwareInfoData firmwareInfoData = response.body().data;

                        // Confirm shows the progress dialog before the download starts, so the
                        // later error and DFU callbacks have a dialog to update or dismiss; cancel
                        // only closes the prompt.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(getString(R.string.dialog_firmware));
                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showDfuProgressDialog();
                                firmwareDownload(firmwareInfoData.getLink_url());
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        builder.show();
                    }
                }

                @Override
                public void onFailure(Call<ApiModel<FirmwareInfoData>> call, Throwable t) {
                    MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + t.getMessage());
                }
            });
        }
    }

    /**
     * Called from each alco or keto B01/D01 reply right after currentVersion is set. No body, no
     * data or a version without a dot turns the update off; otherwise the latest version is shown
     * and the flag is only ever set here when it is newer. A network failure only logs and leaves
     * the flag as it was.
     */
    public void checkFirmWareinit() {
        ApiClient client = ApiClient.instance();

        HashMap<String, String> hashMap = new HashMap<>();

        // The version and API path go as one map to getFirmwareInfoNew, the same request
        // checkFirmWare builds.
        hashMap.put("fwversion", currentVersion);
        hashMap.put("apiuri", "/v3.0/dfu");// dfu = 펌웨어

        Call<ApiModel<FirmwareInfoData>> call =
                client.getFirmwareInfoNew(hashMap);

        call.enqueue(new Callback<ApiModel<FirmwareInfoData>>() {
            @Override
            public void onResponse(Call<ApiModel<FirmwareInfoData>> call,
                                   Response<ApiModel<FirmwareInfoData>> response) {
                // An error answer (no body or no data) leaves the update off, as a version without "." does.
                if (response.body() == null || response.body().data == null || !response.body().data.getVersion().contains(".")) {
                    isValidUpdateState = false;
                    setUpdateBtnState();
                    return;
                }else{
                    int latestMajorVersion = Integer.parseInt(response.body().data.getVersion().split("\\.")[0]);
                    int latestMinorVersion = Integer.parseInt(response.body().data.getVersion().split("\\.")[1]);

                    int currentMajorVersion = Integer.parseInt(currentVersion.split("\\.")[0]);
                    int currentMinorVersion = Integer.parseInt(currentVersion.split("\\.")[1]);

                    // The latest version is shown whether or not it is newer than the current one.
                    tvLastesFirmwareVer.setText(response.body().data.getVersion());

                    if ((latestMajorVersion > currentMajorVersion) || ((latestMajorVersion == currentMajorVersion) && (latestMinorVersion > currentMinorVersion))) {
                        isValidUpdateState = true;
                        setUpdateBtnState();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<FirmwareInfoData>> call, Throwable t) {
                MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + t.getMessage());
            }
        });
    }

    /**
     * Saves the zip under the app's private files directory in ketoscanMini, named after the last
     * path segment of the link, e.g. a/b/fw.zip becomes fw.zip; success passes the full path to
     * firmwareUpdate, failure closes the progress dialog with the error toast.
     */
    public void firmwareDownload(String firmwareLinkUrl) {
        final String fileDirPath = mContext.getFilesDir() + "/ketoscanMini";
        File f = new File(fileDirPath);
        if (!f.isDirectory()) {
            f.mkdirs();
            MyLog.log(TAG, "mkdir savePath: " + fileDirPath);
        } else {
            MyLog.log(TAG, "f isDirectory savePath: " + fileDirPath);
        }

        String[] urlSegments = firmwareLinkUrl.split("/");
        // String.split drops trailing empty strings, so only a link made solely of slashes gives
        // zero segments and stops here.
        if (urlSegments.length == 0) {
            return;
        }
        final String fileName = urlSegments[urlSegments.length - 1];
        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] firmwareLinkUrl:" + firmwareLinkUrl + ", fileDirPath:" + fileDirPath + ", fileName:" + fileName);

        // The start, pause, cancel and progress listeners only log; the dialog bar moves only
        // during the DFU upload.
        PRDownloader.download(firmwareLinkUrl, fileDirPath, fileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onStartOrResume");
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setOnPauseListener");
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setOnCancelListener");
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setOnProgressListener");
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onDownloadComplete");

                        firmwareUpdate(fileDirPath + "/" + fileName);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        dismissDfuProgressDialog(true);

                        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onError");
                    }
                });
    }

    /**
     * Sets isDFUProcess and stores the zip path before sending A99 or C99 by device type; the flag
     * must be set first because the disconnect hook from onCreate only scans while it is true.
     */
    public void firmwareUpdate(String firmwarePath) {
        try {
            isDFUProcess = true;
            mFirmwarePath = firmwarePath;
            if (SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO")) {
                BleHelper.requestCommand("A99");
            } else {
                BleHelper.requestCommand("C99");
            }
            isUpdateStarting = true;
        } catch (Exception e) {
            dismissDfuProgressDialog(true);
        }
    }


    /**
     * Horizontal bar that the user cannot cancel, so it stays until a download or DFU callback
     * dismisses it.
     */
    private void showDfuProgressDialog() {
        mDfuProgressDialog = new ProgressDialog(mContext);
        mDfuProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDfuProgressDialog.setMessage(getString(R.string.dfu_status_uploading));
        mDfuProgressDialog.setCancelable(false);
        mDfuProgressDialog.show();
    }

    /**
     * Dismisses only a showing dialog and then nulls the field, so a repeated call does nothing
     * and shows no second toast; the toast appears only when showErrorMsg is true.
     */
    private void dismissDfuProgressDialog(boolean showErrorMsg) {
        try {
            if (mDfuProgressDialog != null && mDfuProgressDialog.isShowing()) {
                mDfuProgressDialog.dismiss();
                mDfuProgressDialog = null;
                if (showErrorMsg) {
                    Toast.makeText(mContext, getString(R.string.dfu_status_error_msg), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * isScanning is set when the scan reports it started and cleared when it finishes; startScan
     * and scanProcess skip while it is true.
     */
    private boolean isScanning = false;
    private boolean isScanStop = false;

    /**
     * Waits 500 ms on the calling thread's looper before calling scanProcess.
     */
    void startScan() {
        if (!isScanning) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLog.log(TAG, "["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] " + "Start Scan");
                    scanProcess();
                }
            }, 500);
        }
    }



    void stopScan() {
        isScanStop = true;
    }

    /**
     * Scans only when not already scanning, the screen is resumed, Bluetooth is on and no device
     * is connected. A finished scan repeats through startScan while the update is pending, so the
     * loop runs until the boot device is seen or the flag clears.
     */
    void scanProcess() {
        MyLog.log(TAG, "scanProcess() isScanning " + isScanning + " isOnResume: " + isOnResume+" isConnected():"+BleHelper.isConnected());

        if (!isScanning && isOnResume && BleHelper.bleManager.isBlueEnable() && !BleHelper.isConnected()){
            BleHelper.startScan(new BleScanCallback() {
                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    MyLog.log(TAG, "["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+"scanProcess onScanFinished");
                    isScanning = false;
                    if (BleHelper.isConnected()){
                        return;
                    }
                    if (isDFUProcess && isOnResume){
                        startScan();
                    }
                }

                @Override
                public void onScanStarted(boolean success) {
                    MyLog.log(TAG, "["+this.getClass().getName()+":"+new Exception().getStackTrace()[0].getLineNumber()+"] "+"scanProcess onScanStarted");
                    isScanning = true;
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onScanning bleDevice::" + bleDevice.getName());
                    String deviceName = bleDevice.getName();
                    // While an update is pending, each result is checked for the exact name
                    // KeSSmartboot with a MAC present; the first match cancels the scan and starts
                    // DFU on that device.
                    if (isDFUProcess) {
                        isUpdateStarting = false;
                        if (bleDevice.getName() != null && bleDevice.getMac() != null && deviceName.equals("KeSSmartboot")) {
                            isDFUProcess = false; // found: the cancelled scan must not rescan
                            try {
                                BleHelper.cancelScan();
                            } catch (Exception e) {

                            }
                            startDfuProcess(bleDevice);
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs the path stored by firmwareUpdate. After a 100 ms delay it builds the DFU request for
     * the boot device's MAC without keeping a bond or running in the foreground, allows buttonless
     * secure DFU, sets the zip and starts DfuService; a failure shows the exception text and
     * closes the progress dialog with the toast.
     */
    private void startDfuProcess(BleDevice bleDevice) {
        if (mFirmwarePath == null) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final DfuServiceInitiator starter = new DfuServiceInitiator(bleDevice.getMac())
                            .setDeviceName(bleDevice.getName())
                            .setKeepBond(false)
                            .setForeground(false);
                    starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                    starter.setZip(mFirmwarePath);
                    starter.start(DeviceInfoActivity.this, DfuService.class);
                } catch (Exception e) {
                    BaseApplication.showDialog(mContext, "Update Error ", "" + e, getString(R.string.confirm), null, null);
                    dismissDfuProgressDialog(true);
                }
            }
        }, 100);

    }
}
