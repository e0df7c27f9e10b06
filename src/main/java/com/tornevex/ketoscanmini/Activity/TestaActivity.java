/*
 * Runs one breath test on screen, driven by command broadcasts from the connected device. The
 * receiver maps each command code to a screen code, and changeFragment turns that code into a
 * fragment swap, an error dialog, the flow-error overlay or the launch of the result screen. The
 * static currentPosition remembers the last screen so a repeated code is a no-op. A result command
 * is parsed into testData, sent as JSON to the result activity, and this screen then finishes. A
 * BLE disconnect, a back-to-home command or a lost link on resume also closes the screen.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.tornevex.fastble.data.BleDevice;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.BlowFragment;
import com.tornevex.ketoscanmini.fragments.BlowSelfModeFragment;
import com.tornevex.ketoscanmini.fragments.ErrorFragment;
import com.tornevex.ketoscanmini.fragments.TriggerWaitAFragment;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.Date;
import java.util.List;

public class TestaActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TestaActivity";

    /**
     * Static, so it outlives this instance. It is reset to -1 whenever a new run starts so the
     * first changeFragment call is not taken for a repeat.
     */
    static int currentPosition = -1;

    /**
     * Screen codes for changeFragment. Codes without their own case there fall to the default
     * branch and show the trigger-wait fragment.
     */
    private static final int TRIGGER_WAIT = 0;
    private static final int BLOW_WAIT = 1;
    private static final int BLOW = 2;
    private static final int RESULT_WAIT = 3;
    private static final int ERROR = 4;
    private static final int RESULT = 5;
    private static final int FLOW_ERROR = 6;
    private static final int TRIGGER_WAIT_A = 10;

    private static final int RESULT_A = 15;

    /**
     * Created once in onCreate and reused across changeFragment calls. errorFragment is instead
     * replaced on each error and set to null when dismissed.
     */
    private TriggerWaitAFragment triggerWaitaFragment;
    private BlowFragment blowFragment;
    private BlowSelfModeFragment blowSelfModeFragment;
    private ErrorFragment errorFragment;

    private int prePosition = 0;

    private boolean isOnResume;

    RelativeLayout rl_progressBar;
    AnimationDrawable animationDrawable;
    ImageView imageViewAnimationr;
    RelativeLayout rl_flow_error;

    /**
     * Comes from the first data field of T03, T06 and T07 ("1" means self mode). It picks which
     * blow fragment is shown and whether T11 produces a result.
     */
    private boolean isSelfMode;

    Context mContext;
    View ivBlowStickGradation;
    View ivBlowStickBg;
    private TestData testData = new TestData();
    /**
     * Last error command, handed to ErrorFragment.getInstance when the ERROR screen opens.
     */
    private String mErrorCode = "";
    /**
     * Set by T10 and cleared by T03, T04, T05, T06, T09, T11, T17 and T18. Other commands leave it
     * as is, and setAnalyzingProgress applies it after every broadcast.
     */
    private boolean isAnalyzing = false;
    /**
     * Once true, later T09 broadcasts no longer open the error screen.
     */
    private boolean isSensorErrorChecked = false;
    /**
     * Breath-complete prompt, kept so T10 and onDestroy can dismiss it.
     */
    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.log(TAG, "lifeCycle onCreate()");
        setContentView(R.layout.activity_test_re);
        // Keeps the display on for the whole test.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A previous instance may have left the static at TRIGGER_WAIT_A, which would make the
        // changeFragment call below return early.
        currentPosition = -1;
        mContext = this;
        rl_progressBar = findViewById(R.id.rl_progressBar);
        rl_flow_error = findViewById(R.id.rl_flow_error);
        ivBlowStickBg = findViewById(R.id.ivBlowStickBg);
        ivBlowStickGradation = findViewById(R.id.ivBlowStickGradation);
        IntentFilter protocolFilter = new IntentFilter();
        protocolFilter.addAction("PROTOCOL_BROADCAST");
        // Not exported, so only this app can deliver the action to the receiver; below API 33
        // ContextCompat keeps it so with the app's own signature permission.
        ContextCompat.registerReceiver(this, protocolReceiver, protocolFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        imageViewAnimationr = findViewById(R.id.iv_progress);
        animationDrawable = (AnimationDrawable) imageViewAnimationr.getDrawable();
        triggerWaitaFragment = new TriggerWaitAFragment();
        blowFragment = new BlowFragment();
        blowSelfModeFragment = new BlowSelfModeFragment();
        errorFragment = new ErrorFragment();

        // The first connected device's name is passed to the trigger screen. Any failure is
        // ignored and the fragment keeps its own default.
        try {
            if (BleHelper.bleManager.getAllConnectedDevice().size() > 0)
            {
                deivceName = BleHelper.bleManager.getAllConnectedDevice().get(0).getName();
                triggerWaitaFragment.deviceName = deivceName;
            }
        } catch (Exception e){}
        changeFragment(TRIGGER_WAIT_A);

        // A BLE disconnect closes this screen. The listener is cleared again in onDestroy.
        BleHelper.setOnDisconnectListener(new BleHelper.OnDisconnectListener() {
            public void onDisconnected() {
                MyLog.log(TAG, "BleHelper.OnDisconnectListener");
                try {
                    TestaActivity.this.finish();
                } catch (Exception e){}
            }
        });

        // An enabled callback consumes back presses. It only queries the connection state, so back
        // never leaves this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BleHelper.isConnected();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLog.log(TAG, "lifeCycle onNewIntent()");
    }

    String deivceName;

    /**
     * Each broadcast must carry both extras. A missing data extra throws at split and a missing
     * command throws at the switch. Data is comma-separated, and its fields are read per command
     * below.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            String data = intent.getStringExtra("PROTOCOL_BROADCAST_DATA");
            MyLog.log(TAG, "command: " + command + " data: " + data);
            String[] dataArray = data.split(",");

            switch (command) {
                // Error commands. Each one clears the analysing state and opens the error dialog
                // with that code.
                case "T05":
                case "T09":
                case "T17":
                case "T18":
                    isAnalyzing = false;
                    // A sensor error the user has already checked is not shown again
                    if (command.equals("T09") && isSensorErrorChecked) {
                        break;
                    }
                    mErrorCode = command;
                    changeFragment(ERROR);
                    break;
                // Blow start. The mode is set before changeFragment so the matching blow fragment
                // is chosen, then stage 6 with rate 0 is shown.
                case "T06":
                    isAnalyzing = false;
                    try {
                        if (dataArray[0].equals("1"))
                            isSelfMode = true;
                        else
                            isSelfMode = false;
                    } catch (Exception e){}

                    changeFragment(BLOW);
                    if (isSelfMode)
                        blowSelfModeFragment.setChangeUi(isSelfMode, 6, 0);
                    else
                        blowFragment.setChangeUi(isSelfMode, 6, 0);
                    break;
                // Blow progress, for example "0,100": normal mode at rate 100, which also shows
                // the breath prompt. If field 1 is missing or not numeric, the screen has already
                // switched to BLOW but the rate update and prompt are skipped.
                case "T07":
                    try {
                        if (dataArray[0].equals("1"))
                            isSelfMode = true;
                        else
                            isSelfMode = false;

                        changeFragment(BLOW);
                        int rate = Integer.valueOf(dataArray[1]);
                        MyLog.log(TAG, "rate: " + rate);
                        if (isSelfMode)
                            blowSelfModeFragment.setChangeUi(isSelfMode, 7, rate);
                        else
                            blowFragment.setChangeUi(isSelfMode, 7, rate);

                        // Full rate means the blow is complete; one prompt at a time. The dialog
                        // is kept so T10 can dismiss it when analysis starts.
                        if (rate == 100 && (mDialog == null || !mDialog.isShowing())) {
                            mDialog = showDialogBreath();
                        }
                    } catch (Exception e){}
                    break;
                // Flow error. A hidden overlay means this is the first T08 of a run, so the step
                // counter restarts. Each further T08 fills the stick one quarter more, wrapping to
                // empty on every fourth.
                case "T08":
                    if (rl_flow_error.getVisibility() == View.GONE) {
                        mErrorProcessPosition = 0;
                    }
                    changeFragment(FLOW_ERROR);
                    try {
                        mErrorProcessPosition++;
                        // With 330dp giving 990 px, steps 1, 2, 3 and 4 give heights 247, 495, 742
                        // and 0. Integer division rounds down.
                        int fillHeight = BaseApplication.getPxFromDp(mContext, 330);
                        int setRate = mErrorProcessPosition % 4;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
                        params.height = fillHeight * setRate / 4;
                        MyLog.log(TAG, "FLOW_ERROR: fillHeight: " + fillHeight + " ,setRate: " + setRate + " params.height: " + params.height);
                        ivBlowStickGradation.setLayoutParams(params);
                    } catch (Exception e) {
                        MyLog.log(TAG, "FLOW_ERROR: exception: " + e.toString());
                    }
                    break;
                // T16 and T21 are acknowledged with R16 and R21. Nothing is done once the send
                // succeeds.
                case "T16":
                    BleHelper.requestCommand("R16", new BleHelper.OnDataSendSuccess() {
                        @Override
                        public void onSendSuccess(String packet) {

                        }
                    });
                    break;
                case "T21":
                    BleHelper.requestCommand("R21", new BleHelper.OnDataSendSuccess() {
                        @Override
                        public void onSendSuccess(String packet) {

                        }
                    });
                    break;
                // A result is parsed and shown only in normal mode. In self mode T11 only ends the
                // analysing state.
                case "T11":
                    isAnalyzing = false;
                    if (!isSelfMode) {
                        setTestaData(data);
                        changeFragment(RESULT_A);
                    }
                    break;
                // Back to trigger wait. Field 0 sets the mode and field 1 the count shown by the
                // fragment. Each parse is guarded on its own, so a bad count still applies the
                // mode.
                case "T03":
                    isAnalyzing = false;
                    try {
                        if (dataArray[0].equals("1")) {
                            isSelfMode = true;
                            triggerWaitaFragment.setSelfMode(true);
                        } else {
                            isSelfMode = false;
                            triggerWaitaFragment.setSelfMode(false);
                        }
                    } catch (Exception e){}
                    try {
                        triggerWaitaFragment.changeCount(Integer.parseInt(dataArray[1]));
                    } catch (Exception e){}
                    changeFragment(TRIGGER_WAIT_A);
                    break;
                // Analysis starts. The breath prompt is closed and the blow screen shows stage 10
                // at full rate.
                case "T10":
                    isAnalyzing = true;
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (isSelfMode)
                        blowSelfModeFragment.setChangeUi(isSelfMode, 10, 100);
                    else
                        blowFragment.setChangeUi(isSelfMode, 10, 100);
                    break;
                // T12 returns home with IS_OFF false, and T04 with IS_OFF true.
                case "T12":
                    moveHomeActivity(false);
                    break;
                case "T04":
                    isAnalyzing = false;
                    moveHomeActivity(true);
                    break;
            }
            // Runs for every broadcast, unknown commands included.
            setAnalyzingProgress();

            try {
                // Applies to commands starting with U or T. If DEVICE_OFF is set, confirming the
                // dialog closes the whole task with finishAffinity. An empty command throws here
                // and is swallowed.
                if (command.getBytes()[0] == 'U' || command.getBytes()[0] == 'T') {
                    if (intent.getBooleanExtra("DEVICE_OFF", false)) {
                        BaseApplication.showDialog(mContext, null, getString(R.string.msg_device_off), getString(R.string.label_accept), getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                            @Override
                            public void callback(DialogInterface dialog, boolean isConfirm) {
                                if (isConfirm) {
                                    finishAffinity();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e){}
        }
    };

    private void setAnalyzingProgress() {
        if (isAnalyzing) {
            rl_progressBar.setVisibility(View.VISIBLE);
        }
        else {
            rl_progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hands IS_OFF back to the caller with RESULT_OK, then closes.
     */
    void moveHomeActivity(boolean isOff) {
        MyLog.log(TAG, "moveHomeActivity isOff " + isOff);
        Intent intent = new Intent();
        intent.putExtra("IS_OFF", isOff);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
        MyLog.log(TAG, "onResume BleHelper.isConnected(): " + BleHelper.isConnected());
        // If the link dropped while paused, the screen returns home as if not switched off.
        if (!BleHelper.isConnected()) {
            moveHomeActivity(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Clearing the listener stops later disconnects from
        // calling finish on this ended instance.
        unregisterReceiver(protocolReceiver);
        BleHelper.setOnDisconnectListener(null);
        if (mDialog != null) mDialog.dismiss();
    }

    /**
     * Quarter-step counter shared by the T08 handler and flowErrorRunnable.
     */
    int mErrorProcessPosition;
    /**
     * Same quarter-step fill as T08, but it scales by the measured height of ivBlowStickBg instead
     * of a fixed 330dp.
     */
    Runnable flowErrorRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorProcessPosition++;
            int fillHeight = ivBlowStickBg.getHeight();
            int setRate = mErrorProcessPosition % 4;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
            params.height = fillHeight * setRate / 4;
            MyLog.log(TAG, "setBlowRate: fillHeight: " + fillHeight + " ,setRate: " + setRate + " params.height: " + params.height);
            ivBlowStickGradation.setLayoutParams(params);
        }
    };

    /**
     * Returns early when the code equals currentPosition. Otherwise it first dismisses any error
     * dialog and hides the flow overlay, then applies the new screen. currentPosition is updated
     * only after a successful commit, so a failed commit lets the same code be retried. ERROR and
     * FLOW_ERROR commit an empty transaction.
     */
    public void changeFragment(int position) {
        if (currentPosition == position) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Nulling it makes each ERROR create a fresh instance for the current mErrorCode.
        if (errorFragment != null) {
            try {
                errorFragment.dismissAllowingStateLoss();
                errorFragment = null;
            } catch (Exception e){}
        }
        rl_flow_error.setVisibility(View.GONE);
        switch (position) {
            case TRIGGER_WAIT_A:
                fragmentTransaction.replace(R.id.rlContent, triggerWaitaFragment);
                break;
            case BLOW_WAIT:
            case BLOW:
                if (isSelfMode)
                    fragmentTransaction.replace(R.id.rlContent, blowSelfModeFragment);
                else
                    fragmentTransaction.replace(R.id.rlContent, blowFragment);
                break;
            case ERROR:
                try {
                    errorFragment = ErrorFragment.getInstance(mErrorCode);
                    errorFragment.show(fragmentManager, "ERROR_FRAGMENT");
                } catch (Exception e){}
                break;
            case RESULT_A:
                moveTestResultaActivity();
                break;
            case FLOW_ERROR:
                rl_flow_error.setVisibility(View.VISIBLE);
                break;
            default:
                fragmentTransaction.replace(R.id.rlContent, triggerWaitaFragment);
                break;
        }
        try {
            fragmentTransaction.commit();
            currentPosition = position;
        } catch (Exception e) {
            MyLog.log(TAG, "Exception e: " + e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Expects at least three fields: field 1 is a unit code from 0 to 6 and field 2 the amount.
     * For example, "x,3,0.12" records mg/L and 0.12. Parse errors propagate to the caller. An
     * unknown unit code leaves the previous unit untouched.
     */
    private void setTestaData(String data) {
        String[] dataArray = data.split(",");

        double triggerAmount = Double.parseDouble(dataArray[2]);
        int unit = Integer.parseInt(dataArray[1]);
        // Each recognised unit is also stored as the preferred alcohol unit.
        if (unit == 0) {
            testData.setWeight_unit("g/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "g/L");
        } //g/L
        else if (unit == 1) {
            testData.setWeight_unit("\u2030");
            SharedPreferenceHelper.setAlcoUnit(mContext, "\u2030");
        } //‰
        else if (unit == 2) {
            testData.setWeight_unit("%BAC");
            SharedPreferenceHelper.setAlcoUnit(mContext, "%BAC");
        } //%BAC
        else if (unit == 3) {
            testData.setWeight_unit("mg/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/L");
        } //mg/L
        else if (unit == 4) {
            testData.setWeight_unit("mg/100mL");
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/100mL");
        } //mg/100mL
        else if (unit == 5) {
            testData.setWeight_unit("ug/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/L");
        } //ug/L
        else if (unit == 6) {
            testData.setWeight_unit("ug/100mL");
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/100mL");
        } //ug/100mL
        MyLog.log(TAG, "testData: setTestData data:" + data);
        MyLog.log(TAG, "testData: setTestData trigger Amount:" + triggerAmount);
        testData.setTrigger_amount(triggerAmount);

        // A device without a name leaves the previous device name in testData.
        List<BleDevice> bleDevices = BleHelper.bleManager.getAllConnectedDevice();
        if (bleDevices.size() > 0) {
            BleDevice bleDevice = bleDevices.get(0);

            if (bleDevice.getName() != null)
                testData.setDevice_name(bleDevice.getName());
        }

        long now = System.currentTimeMillis();

        testData.setTrigger_time(new Date(now));

        testData.setComment("");

        // The user id is optional. Any failure getting it leaves the field as it was.
        try {
            testData.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
        } catch (Exception e) {

        }
    }


    /**
     * Resets the static position so the next test screen starts fresh, sends testData as JSON with
     * the test-done flag, and finishes this screen.
     */
    public void moveTestResultaActivity() {
        Gson gson = new Gson();
        String testDataString = gson.toJson(testData);

        currentPosition = -1;
        Intent intent = new Intent(this, NewResultDetailaActivity.class);
        MyLog.log(TAG, "testData: moveTestResultActivity testDataString Amount:" + testDataString);
        intent.putExtra("EXTRA_MODE_TEST_DATA", testDataString);
        intent.putExtra("EXTRA_IS_TEST_DONE", true);
        startActivity(intent);
        finish();
    }

    public void setSensorErrorChecked(boolean isSensorErrorDialogChecked) {
        isSensorErrorChecked = isSensorErrorDialogChecked;
    }

    /**
     * Disconnects the current device, ignoring any error, and closes the screen in either case.
     */
    public void finishAndDisconnect() {
        try {
            BleHelper.disconnectedDevice(BleHelper.getConnectDevice());
        } catch (Exception e){}
        finish();
    }

    /**
     * Vibrates for one second and shows a prompt with a transparent window, so only the inflated
     * layout's own background is visible. A tap on confirm or outside the prompt closes it. The
     * dialog is returned so the caller can track it.
     */
    private AlertDialog showDialogBreath() {
        LayoutInflater vi = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.dialog_1_btn_stop_breath, null);
        TextView confirm = v.findViewById(R.id.tv_confirm);
        // Guide popup with vibration

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(v);

        Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrate.vibrate(1000);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        confirm.setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }
}
