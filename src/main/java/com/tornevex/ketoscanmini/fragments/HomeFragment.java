/*
 * Shows editable weight and body-fat fields, fills them from stored or synced data, and starts a
 * measurement. Sync mode 1 reads a weight from Google Fit and mode 2 requests a profile from the
 * backend. Each source stores the weight in SharedPreferences with the unit it came in, then calls
 * setEtData, which onResume also calls. setEtData converts the weight to the chart unit, formats
 * both values and writes them to the fields. The start button checks both fields, saves them back
 * in the chart unit and sends "C20" over BLE, or first shows a confirmation panel whose left
 * button sends it. setFindViews must run before any method that touches a view.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.net.ParseException;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FatSecretWeightData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.GoogleFitApiUtil;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.TextUtil;
import com.tornevex.ketoscanmini.util.UnitConvert;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    Context mContext;
    View layout_start_alarm;

    UserData mUser;

    /**
     * Holds display text after setEtData and the raw typed text after a start click; both methods
     * write it.
     */
    String weightVal;
    String fatRateVal;
    /**
     * Chart weight unit from preferences; it is shown beside the weight field because setEtData
     * converts the weight into it.
     */
    String savedUnit;
    /**
     * Unit the stored weight value was recorded in, used to convert it to kg before re-expressing
     * it in savedUnit.
     */
    String savedUnitUser;
    TextView tv_body_fat_unit;
    TextView tv_weight_unit;
    LinearLayout ll_weight_box;
    LinearLayout ll_bodyfat_box;

    TextView tv_start_btn;
    RelativeLayout rlOverlapCheck;
    TextView tv_left_btn;

    LinearLayout ll_korean_box;
    LinearLayout ll_english_box;

    LinearLayout llStartBox;
    LinearLayout llContinueBox;
    LinearLayout ll_agree_terms;
    ImageView ivCheckBox;
    /**
     * State of the "don't show again" checkbox, flipped on each ll_agree_terms click and read only
     * when the left button closes the panel.
     */
    boolean isChecked = false;

    SwitchCompat sc_enable_server_transfer;

    EditText etWeight;
    EditText etFatRate;

    TextView tvResultText;

    GoogleFitApiUtil mGoogleFitApiUtil;
    int mCalUsed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_connected_re, container, false);
        mContext = getActivity();

        setFindViews(view);

        // The flag is added to the host activity's window, not to this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // user
        mUser = UserManager.getInstance().getUserData(mContext);

        // The start button begins unclickable with a grey background; setEnableStartBtn is public
        // so another caller can enable it.
        setEnableStartBtn(false);

        // Any other sync value fetches nothing here, and the fields are filled only by setEtData
        // in onResume.
        if (SharedPreferenceHelper.getSyncFitness(mContext) == 1) {
            mGoogleFitApiUtil = new GoogleFitApiUtil(mContext);

            if (mGoogleFitApiUtil.isInitGoogleFit()) {

                mGoogleFitApiUtil.getWeight(new GoogleFitApiUtil.OnWeightDataListener() {
                    @Override
                    public void onDataDone(float weight) {
                        // A zero weight is treated as no data; any other value is stored as
                        // kilograms, so setEtData converts it from kg to the chart unit.
                        if (weight != 0) {
                            MyLog.log(TAG, "getWeight: " + weight);
                            SharedPreferenceHelper.setWeightVal(mContext, weight + "");
                            SharedPreferenceHelper.setWeightUnitUser(mContext, "kg");
                            setEtData();
                        }
                    }
                });
            }
        } else if (SharedPreferenceHelper.getSyncFitness(mContext) == 2) {
            reqFatSecretWeight();
        }

        // Registered after setFindViews has bound the switch.
        setScViewChangeEvent();
        return view;
    }

    /**
     * Fetches the profile through the backend with the apiuri path and user id; on success with a
     * weight, stores the value and its own unit and refills the fields. Retrofit on Android runs
     * these callbacks on the main thread, so the views can be touched directly.
     */
    private void reqFatSecretWeight() {
        HashMap<String, String> param = new HashMap<>();
        param.put("apiuri", "/v3.0/getprofile");
        param.put("user_id", mUser.getUser_id());

        final Call<ApiModel<FatSecretWeightData>> call = ApiClient.instance().reqGetFatSecretWeight(param);
        call.enqueue(new Callback<ApiModel<FatSecretWeightData>>() {
            @Override
            public void onResponse(Call<ApiModel<FatSecretWeightData>> call, Response<ApiModel<FatSecretWeightData>> response) {
                // Retrofit gives a null body for unsuccessful HTTP responses, which are ignored
                // without a message.
                if (response.body() == null)
                    return;
                if (response.body().success) {
                    try {
                        // Errors such as a null data object are caught below and only logged.
                        if (response.body().data.getWeight() != null) {
                            SharedPreferenceHelper.setWeightVal(mContext, response.body().data.getWeight() + "");
                            SharedPreferenceHelper.setWeightUnitUser(mContext, response.body().data.getWeight_unit());
                            setEtData();
                        }
                    } catch (Exception e) {
                        MyLog.log("reqFatSecretWeight", "reqFatSecretWeight e: " + e.toString());
                    }
                } else {
                    Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiModel<FatSecretWeightData>> call, Throwable t) {
                // If showing the throwable's message fails, a generic network text is shown
                // instead.
                try {
                    Toast.makeText(mContext, t.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Picks the weight from preferences, or else from the user profile (and stores that profile
     * value), normalises commas to dots and converts to the chart unit. Body fat comes from
     * preferences or else the profile. Both are then formatted with at most two decimals and
     * written to the fields.
     */
    private void setEtData() {
        savedUnit  = SharedPreferenceHelper.getWeightUnit(mContext);
        savedUnitUser  = SharedPreferenceHelper.getWeightUnitUser(mContext);

        weightVal = SharedPreferenceHelper.getWeightVal(mContext);
        MyLog.log(TAG, "setEtData:weightVal1: " + weightVal);

        if (weightVal == null || weightVal.length() == 0) {
            try {
                // Profile fallback: its weight and unit are persisted so later calls take the
                // preferences branch instead.
                weightVal = mUser.getWeight();
                if (weightVal != null) {
                    savedUnitUser = mUser.getWeight_unit();
                    SharedPreferenceHelper.setWeightVal(mContext, weightVal);
                    SharedPreferenceHelper.setWeightUnitUser(mContext, savedUnitUser);

                    MyLog.log(TAG, "setEtData:weightVal2: " + weightVal);

                    // Same conversion as the else branch: source unit to kg, then kg to chart
                    // unit, then getRoundPoint1Num.
                    if (mUser.getWeight() != null && mUser.getWeight().length() > 0) {
                        String weightText = mUser.getWeight().replaceAll(",", ".");
                        float kgValueOri = (float) UnitConvert.getKgConvert(mContext, Float.parseFloat(weightText), mUser.getWeight_unit());
                        weightVal = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext, kgValueOri) + "";
                        weightVal = BaseApplication.getRoundPoint1Num(Float.parseFloat(weightVal)) + "";
                    }
                } else {
                    // With no profile weight either, the recorded unit is set to the chart unit,
                    // and weightVal stays null so the weight field ends up empty.
                    SharedPreferenceHelper.setWeightUnitUser(mContext, savedUnit);
                }
            } catch(Exception e) {
                // A parse failure is only logged, leaving weightVal as whatever it held when the
                // exception was thrown.
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }
        } else {
            MyLog.log(TAG, "setEtData:weightVal3: " + weightVal);

            // Comma decimal separators are accepted: "70,5" becomes "70.5" before parsing.
            String weightText = weightVal.replaceAll(",", ".");
            MyLog.log(TAG, "setEtData:weightVal 3-1: " + weightText);
            MyLog.log(TAG, "setEtData:savedUnitUser 3-1: " + savedUnitUser);
            float kgValueOri = (float) UnitConvert.getKgConvert(mContext, Float.parseFloat(weightText), savedUnitUser);
            MyLog.log(TAG, "setEtData:kgValue 3-1: " + weightText);

            float chartWeight = (float) UnitConvert.convertValueWithSavedChartWeightUnit(mContext, kgValueOri);
            MyLog.log(TAG, "setEtData:kgValue 3-1: " + chartWeight);
            weightVal = BaseApplication.getRoundPoint1Num(chartWeight) + "";

            MyLog.log(TAG, "setEtData:weightVal3-2: " + weightVal);
        }


        fatRateVal = SharedPreferenceHelper.getBodyFat(mContext);
        fatRateVal = fatRateVal.replaceAll(",", ".");

        MyLog.log(TAG, "setEtData:fatRateVal1: " + fatRateVal);

        if (fatRateVal == null || fatRateVal.length() == 0) {
            // Body fat is stored without unit conversion.
            fatRateVal = mUser.getBodyfat();

            SharedPreferenceHelper.setBodyFat(mContext, fatRateVal);

            MyLog.log(TAG, "setEtData:fatRateVal2: " + fatRateVal);
        }

        tv_weight_unit.setText(savedUnit);

        TextUtil.onClickEditTextRange(ll_weight_box, etWeight);
        TextUtil.onClickEditTextRange(ll_bodyfat_box, etFatRate);

        TextUtil.textChangeListenerForUnit(etWeight, tv_weight_unit, R.string.hint_input_weight, null);
        TextUtil.textChangeListenerForUnit(etFatRate, tv_body_fat_unit, R.string.hint_input_fat_rate, null);


        // "#.##" keeps up to two fraction digits and drops trailing zeros: 70.456 gives "70.46"
        // and 70.0 gives "70". The separator follows the default locale, hence the comma
        // replacement after formatting.
        DecimalFormat format = new DecimalFormat("#.##");

        String weightValOri = "";
        String fatRateValOri = "";

        try {
            weightVal = format.format(Double.parseDouble(weightVal));
            weightValOri = weightVal.replaceAll(",", ".");
            weightVal = weightValOri;
            MyLog.log(TAG, "setEtData:weightVal:last: " + weightVal);
            MyLog.log(TAG, "setEtData:kgValueOri:last: " + weightValOri);
        } catch (NumberFormatException | NullPointerException e){
            weightVal = "";
        }

        try {
            fatRateVal = format.format(Double.parseDouble(fatRateVal));
            fatRateValOri = fatRateVal.replaceAll(",", ".");
            fatRateVal = fatRateValOri;
            MyLog.log(TAG, "setEtData:fatRateVal:last " + fatRateVal);
            MyLog.log(TAG, "setEtData:fatRateValOri2:last " + fatRateValOri);
        } catch (Exception e){
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }

        // The fields show the dot-separated, formatted text.
        etWeight.setText(weightValOri);
        etFatRate.setText(fatRateValOri);
    }

    /**
     * Returns true for null or empty text and for any text Double.parseDouble accepts. That
     * includes "12.5", " 12 ", "1e3" and "NaN", because parseDouble trims whitespace and accepts
     * exponents and NaN. For other text such as "1.2.3" it returns false and, when isShowAlert is
     * set, shows alertString and requests focus on the field.
     */
    private boolean validEtNumType(String num, EditText editText, boolean isShowAlert, String alertString) {
        if (num != null && num.length() > 0) {
            try{
                Double.parseDouble(num);
                MyLog.log(TAG, "validEtNumType: step1: " + num);
                return true;
            }catch(Exception e){
                try{
                    Integer.parseInt(num);
                    MyLog.log(TAG, "validEtNumType: step2: " + num);
                    return true;
                }catch(Exception e1){
                    if (isShowAlert) {
                        Toast.makeText(mContext, alertString, Toast.LENGTH_SHORT).show();
                        editText.requestFocus(num.length() - 1);
                        MyLog.log(TAG, "validEtNumType: step3: " + num);

                    }
                    return false;
                }
            }
        } else if("\\.".equals(num)){
            if (isShowAlert) {
                Toast.makeText(mContext, alertString, Toast.LENGTH_SHORT).show();
                editText.requestFocus(num.length() - 1);
                MyLog.log(TAG, "validEtNumType: step4: " + num);

            }
            return false;
        } else {
            MyLog.log(TAG, "validEtNumType: step5: " + num);

            return true;
        }
    }

    /**
     * Runs on every resume, so values changed elsewhere reappear in the fields.
     */
    @Override
    public void onResume() {
        super.onResume();

        MyLog.log(TAG, "onResume: getWeightShow: " + SharedPreferenceHelper.getWeightShow(mContext));

        // Cleared first so a stale value is not kept; the callback below sets it again
        // asynchronously, so readers can see null until then.
        BaseApplication.calorieMinusGoogleFit = null;

        if (SharedPreferenceHelper.getSyncFitness(mContext) == 1) {
            mGoogleFitApiUtil = new GoogleFitApiUtil(mContext);
            if (mGoogleFitApiUtil.isInitGoogleFit()) {
                // Reads the calories for the current date; the result is kept both as an int and
                // as text in the shared BaseApplication field.
                mGoogleFitApiUtil.getCalorie(new Date(), calorie -> {
                    mCalUsed = (int) calorie;
                    MyLog.log(TAG, "onResume mCalUsed: " + mCalUsed);

                    BaseApplication.calorieMinusGoogleFit = mCalUsed + "";
                });
            } else {
                mCalUsed = 0;
            }
        }

        setEtData();

        // The weight-visibility preference chooses plain digits, or masking with asterisks through
        // AsteriskPasswordTransformationMethod.
        if (SharedPreferenceHelper.getWeightShow(mContext)) {
            etWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etWeight.setTransformationMethod(null);
            etFatRate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etFatRate.setTransformationMethod(null);
        } else {
            etWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etWeight.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            etFatRate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etFatRate.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        }
        // Re-sets the current text after the input type and transformation change so the existing
        // content is redrawn under them.
        etWeight.setText(etWeight.getText().toString());
        etFatRate.setText(etFatRate.getText().toString());

        // A programmatic setChecked still fires the listener, but isPressed is false then, so this
        // does not write the preference back.
        sc_enable_server_transfer.setChecked(SharedPreferenceHelper.getServerTransfer(mContext));
    }

    private void setScViewChangeEvent() {
        sc_enable_server_transfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change the user made by touch is persisted.
                if (buttonView.isPressed()) {
                    SharedPreferenceHelper.setServerTransfer(mContext, isChecked);
                }
            }
        });
    }

    // setFindViewById
    private void setFindViews(View view) {
        layout_start_alarm = view.findViewById(R.id.layout_start_alarm);
        ll_korean_box = view.findViewById(R.id.ll_korean_box);
        ll_english_box = view.findViewById(R.id.ll_english_box);
        etWeight = view.findViewById(R.id.et_weight);
        etFatRate = view.findViewById(R.id.et_bodyfat);
        rlOverlapCheck = view.findViewById(R.id.rlOverlapCheck);

        tv_start_btn = view.findViewById(R.id.tv_start_btn);
        tv_left_btn = view.findViewById(R.id.tv_left_btn);
        tv_left_btn.setOnClickListener(this);
        tv_start_btn.setOnClickListener(this);

        ll_agree_terms = view.findViewById(R.id.ll_agree_terms);
        ll_agree_terms.setOnClickListener(this);
        ivCheckBox = view.findViewById(R.id.ivCheckBox);

        tv_weight_unit = view.findViewById(R.id.tv_weight_unit);
        tv_body_fat_unit = view.findViewById(R.id.tv_bodyfat_unit);

        ll_weight_box = view.findViewById(R.id.ll_weight_box);
        ll_bodyfat_box = view.findViewById(R.id.ll_bodyfat_box);

        sc_enable_server_transfer = view.findViewById(R.id.sc_enable_server_transfer);
    }

    /**
     * Posts the change to the UI thread so it can be called from any thread. If the fragment is
     * detached, getActivity returns null and the exception is logged; errors inside the runnable
     * are swallowed.
     */
    public void setEnableStartBtn(boolean isEnable) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isEnable) {
                            tv_start_btn.setClickable(true);
                            rlOverlapCheck.setBackgroundResource(R.drawable.re_bg_purple_radi_30);
                        } else {
                            tv_start_btn.setClickable(false);
                            rlOverlapCheck.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_30);
                        }
                    } catch (Exception e) {
                    }
                }
            });


        } catch (Exception e) {
            MyLog.log(TAG, "setEnableStartBtn Exception: " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_agree_terms:
                isChecked = !isChecked;
                MyLog.log(TAG, "ll_agree_terms click isChecked: " + isChecked);

                if (isChecked) {
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox_pressed);
                } else {
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox);
                }
                break;

            case R.id.tv_left_btn:
                // Persists "don't show again" only if ticked when the panel is closed; later start
                // clicks then send the command without the panel.
                if (isChecked) {
                    SharedPreferenceHelper.setNotOpenPopup(mContext, true);
                }
                // The left button both sends the command and hides the panel.
                BleHelper.requestCommand("C20");
                layout_start_alarm.setVisibility(View.GONE);
                break;

            case R.id.tv_start_btn:
                MyLog.log(TAG, "onClick:weightVal: " + weightVal);
                MyLog.log(TAG, "onClick:etWeight: " + etWeight.getText().toString());

                MyLog.log(TAG, "onClick:fatRateVal: " + fatRateVal);
                MyLog.log(TAG, "onClick:etWeight: " + etFatRate.getText().toString());

                // Checks the text as typed, which is what is parsed and saved below; an empty
                // field passes and is saved as 0.
                if (validEtNumType(etWeight.getText().toString(), etWeight, true, getString(R.string.private_fault_msg_weight))
                        && validEtNumType(etFatRate.getText().toString(), etFatRate, true, getString(R.string.private_fault_msg_bodyfat))) {

                    try {
                        // Both stay 0 if a field is empty or parsing fails, and 0.0 is then saved.
                        float weight = 0;
                        float fatRate = 0;

                        try {
                            weightVal = etWeight.getText().toString();
                            fatRateVal = etFatRate.getText().toString();

                            // An empty field stays 0, and 0.0 is saved.
                            if (weightVal.length() > 0) weight = Float.parseFloat(weightVal);
                            if (fatRateVal.length() > 0) fatRate = Float.parseFloat(fatRateVal);
                        } catch (Exception e) {
                        }

                        MyLog.log(TAG, "onClick:weight: " + weight);

                        // This local variable shadows the field. The typed weight is in the chart
                        // unit that is shown, so it is saved as the recorded unit; the next
                        // setEtData converts to kg and back to the same unit.
                        String savedUnit = SharedPreferenceHelper.getWeightUnit(mContext);
                        SharedPreferenceHelper.setWeightVal(mContext, weight + "");
                        SharedPreferenceHelper.setWeightUnitUser(mContext, savedUnit);
                        // Only the in-memory user object and preferences are updated here; nothing
                        // is sent to the server.
                        mUser.setWeight(weight + "");
                        mUser.setWeight_unit(savedUnit);

                        MyLog.log(TAG, "onClick:SharedPreferenceHelper:weight: " + SharedPreferenceHelper.getWeightVal(mContext));
                        SharedPreferenceHelper.setBodyFat(mContext, fatRate + "");
                        mUser.setBodyfat(fatRate + "");

                        if (SharedPreferenceHelper.isNotOpenPopup(mContext)) {
                            BleHelper.requestCommand("C20");
                        } else {
                            layout_start_alarm.setVisibility(View.VISIBLE);
                            // Korean and Japanese locales both use the Korean box; every other
                            // language gets the English one.
                            if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
                                ll_korean_box.setVisibility(View.VISIBLE);
                                ll_english_box.setVisibility(View.GONE);
                            } else {
                                ll_korean_box.setVisibility(View.GONE);
                                ll_english_box.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (ParseException e) {
                        BaseApplication.showDialog(mContext,
                                null,
                                getString(R.string.err_msg_weight_wrong_format),
                                getString(R.string.confirm), null, null
                        );
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }




    /**
     * Masks each character as '*' rather than the platform's default dot. It is an inner,
     * non-static class of the fragment.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            /**
             * Keeps the source reference rather than a copy, so length follows later edits to the
             * text.
             */
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                return '*'; // Every character is shown as an asterisk
            }

            public int length() {
                return mSource.length();
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }
}
