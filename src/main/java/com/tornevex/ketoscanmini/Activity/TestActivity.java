/*
 * Runs one breath test on a connected BLE device, driven by protocol broadcasts rather than by
 * taps. onCreate registers protocolReceiver, which parses each command code and its
 * comma-separated data, updates shared flags (isSelfMode, isAnalyzing, mErrorCode,
 * mErrorProcessPosition) and calls changeFragment to swap the trigger-wait, blow, flow-error and
 * error views. U-prefixed commands feed TriggerWaitFragment and the RESULT path, T-prefixed ones
 * TriggerWaitAFragment and RESULT_A; on a result the filled testData is serialized with Gson and
 * handed to a detail activity before this one finishes. A disconnect finishes the screen, while a
 * failed connection check in onResume and U04/T04/U12/T12 finish it with a RESULT_OK intent
 * carrying IS_OFF.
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
import android.os.Build;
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
import com.tornevex.ketoscanmini.fragments.TriggerWaitFragment;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.Date;
import java.util.List;

public class TestActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = TestActivity.class.getSimpleName();

    /**
     * Screen states accepted by changeFragment; TRIGGER_WAIT_A and RESULT_A are the counterparts
     * of TRIGGER_WAIT and RESULT used by the T-prefixed commands and by a start in any mode other
     * than "KETO".
     */
    private final static int TRIGGER_WAIT = 0;
    private final static int BLOW_WAIT = 1;
    private final static int BLOW = 2;
    private final static int RESULT_WAIT = 3;
    private final static int ERROR = 4;
    private final static int RESULT = 5;
    private final static int FLOW_ERROR = 6;

    private final static int TRIGGER_WAIT_A = 10;
    private final static int RESULT_A = 15;

    private boolean isOnResume;

    /**
     * Name of the first connected device, captured once in onCreate and passed to
     * triggerWaitFragment; it stays null when nothing is connected.
     */
    String deivceName;

    RelativeLayout rl_progressBar;
    RelativeLayout rl_flow_error;
    View ivBlowStickBg;
    View ivBlowStickGradation;
    ImageView imageViewAnimationr;
    AnimationDrawable animationDrawable;

    /**
     * Stop-blowing prompt returned by showDialogBreath, kept so a later U10/T10 or onDestroy can
     * dismiss it.
     */
    AlertDialog mDialog;

    Context mContext;
    /**
     * Each fragment is created once in onCreate and reused by every changeFragment call, except
     * errorFragment, which is rebuilt for each ERROR with the current code and set to null
     * whenever it is dismissed.
     */
    private TriggerWaitFragment triggerWaitFragment;
    private TriggerWaitAFragment triggerWaitaFragment;
    private BlowFragment blowFragment;
    private BlowSelfModeFragment blowSelfModeFragment;
    private ErrorFragment errorFragment;

    /**
     * Set from the first data field of U03/T03/U06/T06/U07/T07, where "1" means true; it chooses
     * blowSelfModeFragment over blowFragment and suppresses the U11/T11 result handoff.
     */
    private boolean isSelfMode;

    /**
     * Step counter for the flow-error fill; reset to 0 when the overlay is hidden and advanced on
     * each U08/T08.
     */
    int mErrorProcessPosition;

    private int prePosition = TRIGGER_WAIT;

    /**
     * One record filled in by setTestData or setTestaData and serialized when the result screen
     * opens.
     */
    private TestData testData = new TestData();

    /**
     * Command code of the last device error, read by changeFragment when it builds the
     * ErrorFragment.
     */
    private String mErrorCode = "";
    /**
     * True only from U10/T10 until the next command that clears it; setAnalyzingProgress mirrors
     * it into rl_progressBar after each broadcast.
     */
    private boolean isAnalyzing = false;
    /**
     * Set through setSensorErrorChecked; once true, U09/T09 no longer opens the error screen.
     */
    private boolean isSensorErrorChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.log(TAG, "lifeCycle onCreate()");
        setContentView(R.layout.activity_test_re);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // currentPosition is static, so it can still hold the state of an earlier instance;
        // resetting it keeps the first changeFragment call below from being skipped as a repeat.
        currentPosition = -1;
        mContext = this;

        rl_progressBar = findViewById(R.id.rl_progressBar);
        rl_flow_error = findViewById(R.id.rl_flow_error);
        ivBlowStickBg = findViewById(R.id.ivBlowStickBg);
        ivBlowStickGradation = findViewById(R.id.ivBlowStickGradation);

        IntentFilter filter = new IntentFilter();
        filter.addAction("PROTOCOL_BROADCAST");
        // Registered as not exported, so only broadcasts from this app reach protocolReceiver;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, protocolReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        imageViewAnimationr = findViewById(R.id.iv_progress);
        // The ImageView must already hold an AnimationDrawable from the layout, or this cast
        // throws.
        animationDrawable = (AnimationDrawable) imageViewAnimationr.getDrawable();

        triggerWaitFragment = new TriggerWaitFragment();
        triggerWaitaFragment = new TriggerWaitAFragment();
        blowFragment = new BlowFragment();
        blowSelfModeFragment = new BlowSelfModeFragment();
        errorFragment = new ErrorFragment();

        // The device name is optional for the trigger-wait screen, so any failure reading the
        // connected list is ignored and deivceName stays null.
        try {
            if (BleHelper.bleManager.getAllConnectedDevice().size() > 0) {
                deivceName = BleHelper.bleManager.getAllConnectedDevice().get(0).getName();
                triggerWaitFragment.deviceName = deivceName;
            }
        } catch (Exception e) {

        }


        // The stored mode picks the starting screen: "KETO" opens the U path, any other value the
        // T path.
        if (SharedPreferenceHelper.getAlcoKeto(mContext).equals("KETO")) {
            changeFragment(TRIGGER_WAIT);
        } else {
            changeFragment(TRIGGER_WAIT_A);
        }

        // BleHelper keeps this listener beyond the activity, which is why onDestroy clears it; on
        // disconnect the screen finishes without setting a result.
        BleHelper.setOnDisconnectListener(new BleHelper.OnDisconnectListener() {
            @Override
            public void onDisconnected() {
                MyLog.log(TAG, "BleHelper.OnDisconnectListener");

                try{
                    TestActivity.this.finish();
                }catch (Exception ignore){

                }
            }
        });

        // Back presses are consumed by this callback: it only queries BleHelper.isConnected() and
        // discards the answer, so back does not leave the test screen.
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

    /**
     * Entry point of the test flow. Each broadcast carries a command code and a data string split
     * on commas; for example U03 with "1,3" sets self mode and a count of 3. A null data string
     * drops the broadcast before any state changes, while a null command skips the switch, the
     * progress update and the device-off check.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            String str = intent.getStringExtra("PROTOCOL_BROADCAST_DATA");
            MyLog.log(TAG, "command: " + command + " data: " + str);
            if (str == null) {
                return;
            }
            String[] data = str.split(",");

            if (command != null) {
                switch (command) {
                    // Trigger wait: the self-mode flag and the count are each applied only if
                    // their field reads, yet the screen switch below runs either way.
                    case "U03":
                        isAnalyzing = false;
                        try {
                            if (data[0].equals("1")) {
                                isSelfMode = true;
                                triggerWaitFragment.setSelfMode(true);
                            } else {
                                isSelfMode = false;
                                triggerWaitFragment.setSelfMode(false);
                            }
                        } catch (Exception ignore) {

                        }
                        try {
                            triggerWaitFragment.changeCount(Integer.parseInt(data[1]));
                        } catch (Exception ignore) {

                        }
                        changeFragment(TRIGGER_WAIT);
                        break;
                    case "T03":
                        isAnalyzing = false;
                        try {
                            if (data[0].equals("1")) {
                                isSelfMode = true;
                                triggerWaitaFragment.setSelfMode(true);
                            } else {
                                isSelfMode = false;
                                triggerWaitaFragment.setSelfMode(false);
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            triggerWaitaFragment.changeCount(Integer.parseInt(data[1]));
                        } catch (Exception ignore) {

                        }
                        changeFragment(TRIGGER_WAIT_A);
                        break;
                    // Blow start: the screen switch comes before setChangeUi so that isSelfMode
                    // has already chosen the fragment that receives step 6 with a rate of 0.
                    case "U06":
                    case "T06":
                        isAnalyzing = false;

                        try {
                            isSelfMode = data[0].equals("1");
                        } catch (Exception ignore) {

                        }

                        changeFragment(BLOW);
                        if (isSelfMode) {
                            blowSelfModeFragment.setChangeUi(isSelfMode, 6, 0);
                        } else {
                            blowFragment.setChangeUi(isSelfMode, 6, 0);
                        }
                        break;
                    // Blow progress: data[1] is the rate passed as step 7. The screen switch runs
                    // before the rate is parsed, so a bad or missing rate leaves the blow screen
                    // shown without an update and the exception is dropped.
                    case "U07":
                    case "T07":
                        try {
                            if (data[0].equals("1")) {
                                isSelfMode = true;
                            } else {
                                isSelfMode = false;
                            }

                            changeFragment(BLOW);

                            int rate = Integer.valueOf(data[1]);

                            MyLog.log(TAG, "rate: " + rate);

                            if (isSelfMode) {
                                blowSelfModeFragment.setChangeUi(isSelfMode, 7, rate);
                            } else {
                                blowFragment.setChangeUi(isSelfMode, 7, rate);
                            }

                            // At 100 the user is told to stop blowing, once while the prompt is
                            // up. The dialog is kept in mDialog so U10/T10 can close it.
                            if (rate == 100 && (mDialog == null || !mDialog.isShowing())) {
                                mDialog = showDialogBreath();
                            }

                        } catch (Exception ignore) {

                        }
                        break;
                    // Analysis: the stop prompt is closed and the blow screen moves to step 10 at
                    // 100; the isAnalyzing flag makes setAnalyzingProgress show the progress
                    // overlay.
                    case "U10":
                    case "T10":
                        isAnalyzing = true;

                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        if (isSelfMode) {
                            blowSelfModeFragment.setChangeUi(isSelfMode, 10, 100);
                        } else {
                            blowFragment.setChangeUi(isSelfMode, 10, 100);
                        }
                        break;
                    // U path result, ignored in self mode. setTestData parses the third field, so
                    // str needs at least three fields with a number in the third, and its
                    // exception is not caught here. A weight of -1 remains only when
                    // moveTestResultActivity finds no stored weight that parses.
                    case "U11":

                        isAnalyzing = false;

                        if (!isSelfMode) {
                            setTestData(str);
                            testData.setWeight(-1.0f);
                            changeFragment(RESULT);
                        }
                        break;
                    // T path result, also ignored in self mode; setTestaData reads the unit index
                    // and the amount from data fields 1 and 2 before the switch to RESULT_A.
                    case "T11":

                        isAnalyzing = false;

                        if (!isSelfMode) {
                            setTestaData(str);
                            changeFragment(RESULT_A);
                        }
                        break;
                    // Flow error: the GONE check has to come before changeFragment, which makes
                    // the overlay visible, so a fresh error starts the counter at 0 while repeats
                    // keep counting. The fill cycles through quarters of a 330 dp stick: at 990 px
                    // it is 247, 495, 742, then 0 on the fourth repeat, since the step is taken
                    // modulo 4 and int division truncates.
                    case "U08":
                    case "T08":
                        if (rl_flow_error.getVisibility() == View.GONE) {
                            mErrorProcessPosition = 0;
                        }
                        changeFragment(FLOW_ERROR);
                        try {
                            mErrorProcessPosition++;

                            int fillHeight = BaseApplication.getPxFromDp(mContext, 330);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
                            params.height = (mErrorProcessPosition % 4) * fillHeight / 4;

                            MyLog.log(TAG, "FLOW_ERROR: fillHeight: " + fillHeight + " ,setRate: " + (mErrorProcessPosition % 4) + " params.height: " + params.height);

                            ivBlowStickGradation.setLayoutParams(params);
                        } catch (Exception e) {
                            MyLog.log(TAG, "FLOW_ERROR: exception: " + e.toString());
                        }
                        break;
                    // Device error group: the code is stored before changeFragment(ERROR) because
                    // the error dialog is built from mErrorCode. The early break for U09/T09 only
                    // leaves the switch, so the progress update below still runs with isAnalyzing
                    // already false.
                    case "U09":
                    case "U05":
                    case "U17":
                    case "U18":
                    case "T09":
                    case "T05":
                    case "T17":
                    case "T18":

                        isAnalyzing = false;
                        // A sensor error is not shown again once the user has acknowledged it
                        if (command.equals("U09") ||
                                command.equals("T09")) {
                            if (isSensorErrorChecked) {
                                break;
                            }
                        }

                        mErrorCode = command;
                        changeFragment(ERROR);
                        break;
                    // Leaves without power-off (IS_OFF false), whereas U04/T04 below also clears
                    // isAnalyzing and reports IS_OFF true.
                    case "U12":
                    case "T12":
                        moveHomeActivity(false);
                        break;
                    case "U04":
                    case "T04":
                        isAnalyzing = false;
                        moveHomeActivity(true);
                        break;
                    // These commands are answered with a reply code, S for the U form and R for
                    // the T form, with no state change; the send callbacks do nothing.
                    case "U16":
                        BleHelper.requestCommand("S16", new BleHelper.OnDataSendSuccess() {
                            @Override
                            public void onSendSuccess(String data) {

                            }
                        });
                        break;
                    case "T16":
                        BleHelper.requestCommand("R16", new BleHelper.OnDataSendSuccess() {
                            @Override
                            public void onSendSuccess(String data) {

                            }
                        });
                        break;
                    case "U21":
                        BleHelper.requestCommand("S21", new BleHelper.OnDataSendSuccess() {
                            @Override
                            public void onSendSuccess(String data) {

                            }
                        });
                        break;
                    case "T21":
                        BleHelper.requestCommand("R21", new BleHelper.OnDataSendSuccess() {
                            @Override
                            public void onSendSuccess(String data) {

                            }
                        });
                        break;
                }
                // Runs after every non-null command, so commands that leave isAnalyzing alone,
                // such as U07 or U08, keep the overlay as it was.
                setAnalyzingProgress();

                // Only U or T commands can raise the device-off prompt, and only when the
                // broadcast sets DEVICE_OFF; an empty command makes getBytes()[0] throw, which is
                // caught. Canceling the prompt leaves this screen as it is.
                try {
                    if (command.getBytes()[0] == 'U' || command.getBytes()[0] == 'T') {
                        if (intent.getBooleanExtra("DEVICE_OFF", false)) {
                            BaseApplication.showDialog(mContext, null, getString(R.string.msg_device_off), getString(R.string.label_accept), getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dialog, boolean isYesButton) {
                                    // Accepting closes every activity of the task only when
                                    // isYesButton is set.
                                    if (isYesButton) {
                                        finishAffinity();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ignore) {

                }
            }
        }
    };

    /**
     * Advances the same four-step fill as U08/T08 but sizes it from the measured height of
     * ivBlowStickBg, which is 0 before layout and then yields a height of 0.
     */
    Runnable flowErrorRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorProcessPosition++;
            int fillHeight = ivBlowStickBg.getHeight();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
            params.height = (mErrorProcessPosition % 4) * fillHeight / 4;

            MyLog.log(TAG, "setBlowRate: fillHeight: " + fillHeight + " ,setRate: " + (mErrorProcessPosition % 4) + " params.height: " + params.height);

            ivBlowStickGradation.setLayoutParams(params);
        }
    };

    private void setAnalyzingProgress() {
        if (isAnalyzing) {
            rl_progressBar.setVisibility(View.VISIBLE);

        } else {
            rl_progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the caller with RESULT_OK and IS_OFF: true after U04/T04, false after U12/T12 or
     * a lost connection found in onResume.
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

        // A connection lost while the screen was not in front ends the test on return, with IS_OFF
        // false.
        if (BleHelper.isConnected() == false) {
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
        // Cleanup mirrors onCreate: the receiver, the static disconnect listener and any open stop
        // prompt.
        unregisterReceiver(protocolReceiver);
        BleHelper.setOnDisconnectListener(null);
        if (mDialog != null) mDialog.dismiss();
    }

    /**
     * Shared by every instance because it is static; onCreate and both result handoffs set it back
     * to -1.
     */
    static int currentPosition = -1;

    /**
     * Switches the visible test state. A request for the current state is ignored, which keeps
     * repeated U07 progress broadcasts from replacing the fragment. Every real change first
     * dismisses the error dialog and hides the flow-error overlay.
     */
    public void changeFragment(int position) {
        if (currentPosition == position) {
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();

        // Any open error dialog is closed on every state change; errorFragment stays null until
        // the next ERROR creates one.
        if (errorFragment != null) {
            try {
                errorFragment.dismissAllowingStateLoss();
                errorFragment = null;
            } catch (Exception ignore) {

            }
        }

        rl_flow_error.setVisibility(View.GONE);


        switch (position) {
            case TRIGGER_WAIT:
                tx.replace(R.id.rlContent, triggerWaitFragment);
                break;
            case TRIGGER_WAIT_A:
                tx.replace(R.id.rlContent, triggerWaitaFragment);
                break;
            case BLOW_WAIT:
            case BLOW:
                if (isSelfMode) {
                    tx.replace(R.id.rlContent, blowSelfModeFragment);
                } else {
                    tx.replace(R.id.rlContent, blowFragment);
                }
                break;
            // RESULT and RESULT_A leave this screen; the handoff resets currentPosition to -1, but
            // a successful commit below then records the result state, and the next onCreate
            // clears it again.
            case RESULT:

                moveTestResultActivity();
                break;

            case RESULT_A:

                moveTestResultaActivity();
                break;


            // The error is a dialog shown on top rather than a replacement in rlContent, so the
            // screen underneath stays.
            case ERROR:

                try {
                    errorFragment = ErrorFragment.getInstance(mErrorCode);
                    errorFragment.show(manager, "ERROR_FRAGMENT");
                } catch (Exception ignore) {

                }
                break;
            // Only the overlay is shown; the fragment in rlContent is left in place.
            case FLOW_ERROR:
                rl_flow_error.setVisibility(View.VISIBLE);
                break;
            default:
                tx.replace(R.id.rlContent, triggerWaitFragment);
                break;
        }

        // commit throws once the activity state has been saved; currentPosition is then not
        // updated, so a later request for the same state is not skipped.
        try {
            tx.commit();
            currentPosition = position;
        } catch (Exception e) {
            MyLog.log(TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Fills testData for the U path from the U11 data: field 2 is the trigger amount, so "0,0,1.2"
     * gives 1.2, and a short or non-numeric string throws before testData changes. It also records
     * the first connected device's name, the current time, an empty comment and, when it can be
     * read, the user id.
     */
    private void setTestData(String data)  {
        String[] splitData = data.split(",");

        double triggerAmount = Double.parseDouble(splitData[2]);
        MyLog.log(TAG, "testData: setTestData data:" + data);
        MyLog.log(TAG, "testData: setTestData trigger Amount:" + triggerAmount);
        testData.setTrigger_amount(triggerAmount);
        List<BleDevice> objects = BleHelper.bleManager.getAllConnectedDevice();
        if (objects.size() > 0) {
            BleDevice device = objects.get(0);
            if (device.getName() != null) {
                testData.setDevice_name(device.getName());
            }
        }

        long currentTime = System.currentTimeMillis();
        testData.setTrigger_time(new Date(currentTime));
        testData.setComment("");

        try {
            testData.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
        } catch (Exception ignore) {

        }
    }

    /**
     * T path counterpart of setTestData: field 1 is a unit index from 0 to 6 mapped to a unit
     * label that is also saved with setAlcoUnit, and field 2 is the amount, so "0,3,0.25" gives
     * mg/L and 0.25. An index outside 0 to 6 leaves the unit as it was; both fields are parsed
     * before testData changes.
     */
    private void setTestaData(String data) {
        String[] splitData = data.split(",");
        double triggerAmount = Double.parseDouble(splitData[2]);
        int unitNum = Integer.parseInt(splitData[1]);

        if (unitNum == 0) {
            testData.setWeight_unit("g/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "g/L");
        } else if (unitNum == 1) {
            testData.setWeight_unit("‰");
            SharedPreferenceHelper.setAlcoUnit(mContext, "‰");
        } else if (unitNum == 2) {
            testData.setWeight_unit("%BAC");
            SharedPreferenceHelper.setAlcoUnit(mContext, "%BAC");
        } else if (unitNum == 3) {
            testData.setWeight_unit("mg/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/L");
        } else if (unitNum == 4) {
            testData.setWeight_unit("mg/100mL");
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/100mL");
        } else if (unitNum == 5) {
            testData.setWeight_unit("ug/L");
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/L");
        } else if (unitNum == 6) {
            testData.setWeight_unit("ug/100mL");
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/100mL");
        }

        MyLog.log(TAG, "testData: setTestData data:" + data);
        MyLog.log(TAG, "testData: setTestData trigger Amount:" + triggerAmount);
        testData.setTrigger_amount(triggerAmount);
        List<BleDevice> objects = BleHelper.bleManager.getAllConnectedDevice();
        if (objects.size() > 0) {
            BleDevice device = objects.get(0);
            if (device.getName() != null) {
                testData.setDevice_name(device.getName());
            }
        }

        long currentTime = System.currentTimeMillis();
        testData.setTrigger_time(new Date(currentTime));
        testData.setComment("");

        try {
            testData.setUser_id(UserManager.getInstance().getUserData(mContext).getUser_id());
        } catch (Exception ignore) {

        }
    }



    /**
     * Completes the U path record from stored preferences: weight and body fat are copied only
     * when stored and parseable, with a body fat of "23" becoming "23.0" after the float round
     * trip, and a stored weight unit replaces any earlier one. The record travels as Gson JSON in
     * EXTRA_MODE_TEST_DATA, then this screen finishes.
     */
    public void moveTestResultActivity() {
        Gson gson = new Gson();

        if (SharedPreferenceHelper.getWeightVal(mContext)!=null) {
            try {
                testData.setWeight(Float.parseFloat(SharedPreferenceHelper.getWeightVal(mContext)));
            } catch (Exception ignore) {

            }
        }

        if (SharedPreferenceHelper.getBodyFat(mContext)!=null) {
            try {
                testData.setBodyfat(Float.parseFloat(SharedPreferenceHelper.getBodyFat(mContext))+"");
            } catch (Exception ignore) {

            }
        }

        if (SharedPreferenceHelper.getWeightUnit(mContext)!=null) {
            testData.setWeight_unit(SharedPreferenceHelper.getWeightUnit(mContext));
        }

        String testDataString = gson.toJson(testData);

        currentPosition = -1;

        Intent intent = new Intent(TestActivity.this, NewResultDetailActivity.class);
        MyLog.log(TAG, "testData: moveTestResultActivity testDataString Amount:" + testDataString);

        intent.putExtra("EXTRA_MODE_TEST_DATA", testDataString);
        intent.putExtra("EXTRA_IS_TEST_DONE", true);
        startActivity(intent);

        TestActivity.this.finish();
    }
    /**
     * T path handoff: testData goes out unchanged because setTestaData has already set the unit,
     * and the result screen gets the same extras as on the U path.
     */
    public void moveTestResultaActivity() {
        Gson gson = new Gson();

        String testDataString = gson.toJson(testData);

        currentPosition = -1;

        Intent intent = new Intent(TestActivity.this, NewResultDetailaActivity.class);
        MyLog.log(TAG, "testData: moveTestResultActivity testDataString Amount:" + testDataString);

        intent.putExtra("EXTRA_MODE_TEST_DATA", testDataString);
        intent.putExtra("EXTRA_IS_TEST_DONE", true);
        startActivity(intent);

        TestActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }


    /**
     * Once set to true, later U09/T09 broadcasts leave the current screen in place.
     */
    public void setSensorErrorChecked(boolean sensorErrorChecked) {
        isSensorErrorChecked = sensorErrorChecked;
    }

    /**
     * The screen finishes even when the disconnect call fails.
     */
    public void finishAndDisconnect() {
        try {
            BleHelper.disconnectedDevice(BleHelper.getConnectDevice());
        } catch (Exception ignore) {

        }

        finish();
    }

    /**
     * Builds the stop-blowing prompt: it shows the custom layout on a transparent window
     * background so only the layout draws, and lets the confirm button or an outside touch close
     * it. The returned dialog is stored in mDialog by the U07/T07 handler.
     */
    private AlertDialog showDialogBreath() {
        LayoutInflater li = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_1_btn_stop_breath, null);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);

         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(view);

        //진동울리기
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);

         AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        tv_confirm.setOnClickListener(view1 -> {
            alertDialog.dismiss();
        });
        return alertDialog;
    }

}
