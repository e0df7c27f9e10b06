/*
 * Runs a home screen where the user picks a country and a measurement unit, toggles a
 * server-transfer switch and an agreement checkbox, and sends device commands through BleHelper.
 * onCreateView binds the views first, then parses an embedded JSON country list into
 * mCoutryDataList and saves it to preferences. It then fills the country and unit labels from the
 * selected country id and unit that SharedPreferenceHelper holds. Choosing a country through the
 * spinner helper, or resuming the fragment, copies that country's unit into the unit preference.
 * The unit dialog writes the preference directly. The start button sends "A05" with the saved unit
 * turned into an index by convertfromunit.
 */
package com.tornevex.ketoscanmini.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.CountrySpinnerDialogViewHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.CountryData;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.GoogleFitApiUtil;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment";

    Context mContext;

    GoogleFitApiUtil mGoogleFitApiUtil;

    UserData mUser;

    LinearLayout llStartBox, llContinueBox;

    /**
     * State of the agreement checkbox, flipped on each tap of ll_agree_terms and read by the left
     * button. It lives only in this instance: it is not persisted and starts false whenever the
     * fragment is recreated.
     */
    boolean isChecked = false;

    EditText etWeight, etFatRate;

    RelativeLayout rlOverlapCheck;

    ImageView ivCheckBox;
    TextView tvResultText;

    LinearLayout ll_agree_terms;
    LinearLayout ll_spinner_box_country;
    LinearLayout ll_spinner_box;
    LinearLayout ll_korean_box;
    LinearLayout ll_english_box;
    CountrySpinnerDialogViewHelper mCountrySpinnerDialogViewHelper;
    /**
     * Filled by reqCountryDataList. setCountryNameText searches this field, while
     * getSelectedCountryData searches the copy saved in preferences instead.
     */
    ArrayList<CountryData> mCoutryDataList;
    SwitchCompat sc_enable_server_transfer;
    TextView tv_spinner_text;
    TextView tv_spinner_text_country;
    View layout_start_alarm;
    TextView tv_left_btn;
    TextView tv_start_btn;
    TextView tv_dummy_weight;

    /**
     * The order of the steps matters. setFindViews must run first because every later call touches
     * the bound views. reqCountryDataList(false) fills the list before setCountryNameText searches
     * it. With false it never touches mCountrySpinnerDialogViewHelper, so that helper can be built
     * last. setSavedUserWDLevel runs after setCountryNameText so a selected country's unit
     * replaces the plain saved unit in tv_spinner_text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_connected_a, container, false);
        mContext = getActivity();
        setFindViews(rootView);
        // The flag goes on the host activity's window, so the screen stays on for the whole
        // activity, not just while this fragment is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mUser = UserManager.getInstance().getUserData(mContext);
        // The line number comes from a fresh Exception's top stack frame, which is the line of
        // this call, so the log shows where it was written.
        MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setEnableStartBtn : " + false);
        // This must follow setFindViews. setOnClickListener there also makes tv_start_btn
        // clickable, and this call turns clickability off again and greys rlOverlapCheck.
        setEnableStartBtn(false);
        mCoutryDataList = new ArrayList<>();
        reqCountryDataList(false);
        setScViewChangeEvent();
        setCountryNameText();
        setSavedUserWDLevel();
        // After the user picks a country, both labels are refreshed and the chosen country's unit
        // is written into the unit preference.
        mCountrySpinnerDialogViewHelper = new CountrySpinnerDialogViewHelper(mContext, (spinner, position) -> {
            setCountryNameText();
            setSavedUserWDLevel();
        });

        return rootView;
    }

    /**
     * Builds and shows the unit picker. Every option is first reset to the plain background and
     * purple text, then the one matching the saved unit is highlighted. Tapping an option saves
     * that unit string, closes the dialog and shows the string in tv_spinner_text. The layout is
     * inflated with a null root, which is why the lint warning is suppressed; the AlertDialog
     * supplies the parent through setView.
     */
    private void showDialogSpinner(@NonNull final Context context) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.dialog_setting_spinner_unit_new, null);

        TextView tv_spinner_gl = dialogView.findViewById(R.id.tv_spinner_gl);
        TextView tv_spinner_percent = dialogView.findViewById(R.id.tv_spinner_percent);
        TextView tv_spinner_bac = dialogView.findViewById(R.id.tv_spinner_bac);
        TextView tv_spinner_mgl = dialogView.findViewById(R.id.tv_spinner_mgl);

        TextView tv_spinner_mg100ml = dialogView.findViewById(R.id.tv_spinner_mg100ml);
        TextView tv_spinner_ug100ml = dialogView.findViewById(R.id.tv_spinner_ug100ml);
        TextView tv_spinner_ugl = dialogView.findViewById(R.id.tv_spinner_ugl);

        // 다이얼로그 생성
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView); // 설정한 레이아웃 적용
        final AlertDialog dialog = builder.create(); // 설정한 내용으로 다이얼로그 객체 생성

        // If show() throws, the error is only logged. The remaining setup still runs and attaches
        // listeners to a dialog that is not visible.
        try {
            dialog.show(); // 다이얼로그 표시
        } catch (Exception e) {
            MyLog.e("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }

        // The unit is compared by exact string. A saved value not among the seven cases leaves
        // every option unhighlighted, and a null value would throw NullPointerException at the
        // switch.
        String unit = SharedPreferenceHelper.getAlcoUnit(mContext);

        tv_spinner_gl.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_percent.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_bac.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_mgl.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_mg100ml.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_ug100ml.setBackgroundResource(R.drawable.new_click_spinner);
        tv_spinner_ugl.setBackgroundResource(R.drawable.new_click_spinner);

        tv_spinner_gl.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_percent.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_bac.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_mgl.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_mg100ml.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_ug100ml.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));
        tv_spinner_ugl.setTextColor(getResources().getColor(R.color.new_dark_purple_931bff));

        // Picks which single option gets the gradient background and white text, marking the
        // current choice.
        switch (unit) {
            case "g/L":
                tv_spinner_gl.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_gl.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "\u2030":
                tv_spinner_percent.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_percent.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "%BAC":
                tv_spinner_bac.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_bac.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "mg/L":
                tv_spinner_mgl.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_mgl.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "mg/100mL":
                tv_spinner_mg100ml.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_mg100ml.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "ug/100mL":
                tv_spinner_ug100ml.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_ug100ml.setTextColor(getResources().getColor(R.color.new_white));
                break;
            case "ug/L":
                tv_spinner_ugl.setBackgroundResource(R.drawable.new_bg_bottom_btn_purple_gradiant);
                tv_spinner_ugl.setTextColor(getResources().getColor(R.color.new_white));
                break;
        }

        tv_spinner_gl.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "g/L");
            dialog.dismiss();
            tv_spinner_text.setText("g/L");

        });
        tv_spinner_percent.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "\u2030");
            dialog.dismiss();
            tv_spinner_text.setText("\u2030");
        });
        tv_spinner_bac.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "%BAC");
            dialog.dismiss();
            tv_spinner_text.setText("%BAC");
        });
        tv_spinner_mgl.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/L");
            dialog.dismiss();
            tv_spinner_text.setText("mg/L");
        });
        tv_spinner_mg100ml.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "mg/100mL");
            dialog.dismiss();
            tv_spinner_text.setText("mg/100mL");
        });
        tv_spinner_ug100ml.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/100mL");
            dialog.dismiss();
            tv_spinner_text.setText("ug/100mL");
        });
        tv_spinner_ugl.setOnClickListener(v -> {
            SharedPreferenceHelper.setAlcoUnit(mContext, "ug/L");
            dialog.dismiss();
            tv_spinner_text.setText("ug/L");
        });
    }


    //Extract country info from embedded json
    //And save to arraylist
    public void reqCountryDataList(boolean clickedFromButton) {
        // Each array entry becomes one CountryData holding only the countryunit, countryid and
        // countryname keys. The unit string is stored exactly as written in the JSON. Entries are
        // appended, not replaced, so the list grows on every call; the click path only calls this
        // when the list is empty.
        JSONObject countryJson = null;
        try {
            countryJson = new JSONObject("{\"data\":[{\"countryunit\":\"JUJBQw==\",\"countryname\":\"Australia\",\"warning\":\"0.02\",\"danger\":\"0.05\",\"countryid\":\"1\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Austria\",\"warning\":\"0.1\",\"danger\":\"0.5\",\"countryid\":\"2\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Belgium\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"3\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Bulgaria\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"4\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Croatia\",\"warning\":\"0.01\",\"danger\":\"0.11\",\"countryid\":\"5\"},{\"countryunit\":\"bWcvMTAwbWw=\",\"countryname\":\"Cyprus\",\"warning\":\"20\",\"danger\":\"50\",\"countryid\":\"6\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Czech Republic\",\"warning\":\"0.01\",\"danger\":\"0.11\",\"countryid\":\"7\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Denmark\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"8\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"England\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"9\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Estonia\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"10\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Finland\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"11\"},{\"countryunit\":\"4oCw\",\"countryname\":\"France\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"12\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Germany\",\"warning\":\"0.01\",\"danger\":\"0.5\",\"countryid\":\"13\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Greece\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"14\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Hungary\",\"warning\":\"0.01\",\"danger\":\"0.11\",\"countryid\":\"15\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Ireland\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"16\"},{\"countryunit\":\"JUJBQw==\",\"countryname\":\"Korea\",\"warning\":\"0.02\",\"danger\":\"0.04\",\"countryid\":\"17\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Italy\",\"warning\":\"0.01\",\"danger\":\"0.5\",\"countryid\":\"18\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Latvia\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"19\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Lithuania\",\"warning\":\"0.01\",\"danger\":\"0.4\",\"countryid\":\"20\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Luxembourg\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"21\"},{\"countryunit\":\"Zy9M\",\"countryname\":\"Malta\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"22\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Netherlands\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"23\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"New Zealand\",\"warning\":\"0.100\",\"danger\":\"0.250\",\"countryid\":\"24\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Northern Ireland\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"25\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Poland\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"26\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Portugal\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"27\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Republic of Serbia\",\"warning\":\"0.03\",\"danger\":\"0.20\",\"countryid\":\"28\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Republic of South Africa\",\"warning\":\"0.10\",\"danger\":\"0.24\",\"countryid\":\"29\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Romania\",\"warning\":\"0.01\",\"danger\":\"0.5\",\"countryid\":\"30\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Scotland\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"31\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Slovakia\",\"warning\":\"0.01\",\"danger\":\"0.5\",\"countryid\":\"32\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Slovenia\",\"warning\":\"0.01\",\"danger\":\"0.5\",\"countryid\":\"33\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Spain\",\"warning\":\"0.3\",\"danger\":\"0.5\",\"countryid\":\"34\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Sweden\",\"warning\":\"0.2\",\"danger\":\"0.5\",\"countryid\":\"35\"},{\"countryunit\":\"4oCw\",\"countryname\":\"Switzerland\",\"warning\":\"0.1\",\"danger\":\"0.5\",\"countryid\":\"36\"},{\"countryunit\":\"JUJBQw==\",\"countryname\":\"United States\",\"warning\":\"0.03\",\"danger\":\"0.08\",\"countryid\":\"37\"},{\"countryunit\":\"bWcvTA==\",\"countryname\":\"Wales\",\"warning\":\"0.1\",\"danger\":\"0.25\",\"countryid\":\"38\"}]}");
            JSONArray countryArray = countryJson.getJSONArray("data");
            for( int i = 0; i < countryArray.length(); i++){
                JSONObject obj = countryArray.getJSONObject(i);
                CountryData data = new CountryData();

                data.setCountryUnit(obj.getString("countryunit"));
                data.setCountryid(obj.getString("countryid"));
                data.setCountryname(obj.getString("countryname"));

                mCoutryDataList.add(data);
            }

        } catch (JSONException e) {
            // If parsing fails partway, entries added before the failure stay in the list and are
            // still saved below.
            e.printStackTrace();
        }

        // The whole list is persisted so getSelectedCountryData can find countries from
        // preferences without this fragment's field.
        SharedPreferenceHelper.setCountryData(mContext, mCoutryDataList);

        // Only a tap on the country box passes true and opens the picker. The startup call passes
        // false because the spinner helper does not exist yet at that point.
        if (clickedFromButton) {
            if (mCoutryDataList != null) {
                mCountrySpinnerDialogViewHelper.showSpinner(mCoutryDataList);
            }
        }
    }

    /**
     * Returns the first saved country whose id equals the stored selected id. It returns null when
     * no id is stored, when the id is empty, when nothing matches, or when reading the saved list
     * throws; the exception is logged.
     */
    private CountryData getSelectedCountryData() {
        String selectedCountryId = SharedPreferenceHelper.getSelectedCountryId(mContext);
        MyLog.log(TAG, "[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] countryId:" + selectedCountryId);

        if (selectedCountryId != null && selectedCountryId.length() > 0) {
            try {
                ArrayList<CountryData> countryDataList = SharedPreferenceHelper.getCountryData(mContext);
                for (int i = 0; i < countryDataList.size(); i++) {
                    if (selectedCountryId.equals(countryDataList.get(i).getCountryid())) {
                        return countryDataList.get(i);
                    }
                }
            } catch (Exception e) {
                MyLog.log(TAG, "[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
            }
        }
        return null;
    }

    /**
     * With a country selected, its unit replaces both the unit label and the unit preference.
     * Because this runs on every onResume, a unit chosen in the dialog is overwritten by the
     * country's unit at the next resume whenever a country is selected.
     */
    private void setSavedUserWDLevel() {
        CountryData countryData = getSelectedCountryData();
        if (countryData != null) {
            tv_spinner_text.setText(countryData.getCountryUnit());
            SharedPreferenceHelper.setAlcoUnit(mContext, countryData.getCountryUnit());
        }
    }

    /**
     * Shows the selected country's name and the saved unit. An empty or missing id, or an
     * exception while searching, shows the "select country" label. An id with no match in
     * mCoutryDataList leaves the country label as it was.
     */
    private void setCountryNameText() {
        String countryId = SharedPreferenceHelper.getSelectedCountryId(mContext);
        String wd_level = SharedPreferenceHelper.getAlcoUnit(mContext);
        if (countryId != null && countryId.length() > 0) {
            try {
                for (int i = 0; i < mCoutryDataList.size(); i++) {
                    if (mCoutryDataList.get(i).getCountryid().equals(countryId)) {
                        tv_spinner_text_country.setText(mCoutryDataList.get(i).getCountryname());
                        break;
                    }
                }
            } catch (Exception e) {
                MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] e : " + e);
                tv_spinner_text_country.setText(getString(R.string.label_select_country));
            }
        } else {
            MyLog.d("[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] countryId : " + countryId);
            tv_spinner_text_country.setText(getString(R.string.label_select_country));
        }
        // This runs in every branch, so the unit label always reflects the preference as it stood
        // when the method began.
        tv_spinner_text.setText(wd_level);
    }


    /**
     * Runs on every return to the screen. It refreshes the unit from the selected country and
     * syncs the switch with the stored server-transfer setting.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLog.log(TAG, "onResume: getWeightShow: " + SharedPreferenceHelper.getWeightShow(mContext));

        // Clears the shared value held on BaseApplication each time this screen resumes.
        BaseApplication.calorieMinusGoogleFit = null;

        setSavedUserWDLevel();
        sc_enable_server_transfer.setChecked(SharedPreferenceHelper.getServerTransfer(mContext));
    }


    /**
     * The parameter isChecked shadows the fragment's field of the same name. Only the switch state
     * is saved here; the agreement flag is untouched.
     */
    private void setScViewChangeEvent() {

        sc_enable_server_transfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isPressed check means only a user touch is saved. The programmatic
                // setChecked in onResume also fires this listener but does not write the value
                // back.
                if (buttonView.isPressed())
                    SharedPreferenceHelper.setServerTransfer(mContext, isChecked);
            }
        });

    }

    /**
     * Binds every view field used elsewhere and registers this fragment as the click listener for
     * both buttons, the agreement row and the two spinner boxes. The views the class touches are
     * bound only here, so nothing that uses them may run before this.
     */
    private void setFindViews(View rootview) {
        layout_start_alarm = rootview.findViewById(R.id.layout_start_alarm);
        ll_korean_box = rootview.findViewById(R.id.ll_korean_box);
        ll_english_box = rootview.findViewById(R.id.ll_english_box);
        etWeight = rootview.findViewById(R.id.et_weight);
        etFatRate = rootview.findViewById(R.id.et_bodyfat);
        rlOverlapCheck = rootview.findViewById(R.id.rlOverlapCheck);
        tv_start_btn = rootview.findViewById(R.id.tv_start_btn);
        tv_left_btn = rootview.findViewById(R.id.tv_left_btn);
        tv_left_btn.setOnClickListener(this);
        tv_start_btn.setOnClickListener(this);
        ll_agree_terms = rootview.findViewById(R.id.ll_agree_terms);
        ll_agree_terms.setOnClickListener(this);
        ivCheckBox = rootview.findViewById(R.id.ivCheckBox);
        ll_spinner_box_country = rootview.findViewById(R.id.ll_spinner_box_country);
        ll_spinner_box_country.setOnClickListener(this);
        ll_spinner_box = rootview.findViewById(R.id.ll_spinner_box);
        ll_spinner_box.setOnClickListener(this);
        sc_enable_server_transfer = rootview.findViewById(R.id.sc_enable_server_transfer);
        tv_spinner_text_country = rootview.findViewById(R.id.tv_spinner_text_country);
        tv_spinner_text = rootview.findViewById(R.id.tv_spinner_text);
    }


    /**
     * Called by code outside this class, so it guards against running before views are bound.
     * Disabling only stops clicks and greys rlOverlapCheck; the listener stays registered.
     */
    public void setEnableStartBtn(boolean state) {
        if(tv_start_btn == null)
            return;

        try {
            if (state) {
                tv_start_btn.setClickable(true);
                rlOverlapCheck.setBackgroundResource(R.drawable.re_bg_purple_radi_30);
            } else {
                tv_start_btn.setClickable(false);
                rlOverlapCheck.setBackgroundResource(R.drawable.re_bg_btn_grey_radi_30);
            }
        } catch (Exception e) {
            MyLog.log(TAG, "[" + this.getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setEnableStartBtn Exception: " + e);
        }
    }

    /**
     * Dispatches taps by view id. Each case's result is described at its branch below.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_agree_terms:
                // Toggles the field and swaps the checkbox icon so the image matches the new
                // value.
                isChecked = !isChecked;
                MyLog.log(TAG, "ll_agree_terms click isChecked: " + isChecked);
                if (isChecked) {
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox_pressed);
                } else {
                    ivCheckBox.setImageResource(R.drawable.icn_checkbox);
                }
                break;
            case R.id.ll_spinner_box:
                showDialogSpinner(mContext);
                break;
            case R.id.ll_spinner_box_country:
                // Ignores taps while the picker is already open. It rebuilds the list only when it
                // is empty; otherwise it shows the list already parsed.
                if (!mCountrySpinnerDialogViewHelper.isShowing()) {
                    if (mCoutryDataList == null || mCoutryDataList.size() == 0) {
                        reqCountryDataList(true);
                    } else {
                        MyLog.log(TAG, "mCountryDataList: " + mCoutryDataList.toString());
                        mCountrySpinnerDialogViewHelper.showSpinner(mCoutryDataList);
                    }
                }
                break;
            case R.id.tv_left_btn:
                // The "don't open" flag is set only when the agreement box is ticked. Command
                // "C20" is sent and the alarm layout hidden either way.
                if (isChecked) {
                    SharedPreferenceHelper.setNotOpenPopup(mContext, true);
                }
                BleHelper.requestCommand("C20");
                layout_start_alarm.setVisibility(View.GONE);
                break;
            case R.id.tv_start_btn:
                MyLog.log(TAG, "tv_spinner_text.getText().toString():" + tv_spinner_text.getText().toString() + "<");
                // Sends the index of the saved unit preference, not the label text that is logged
                // above. For example, "mg/L" gives 3, so the call becomes requestCommand("A05",
                // 3).
                BleHelper.requestCommand("A05", convertfromunit(SharedPreferenceHelper.getAlcoUnit(mContext)));
                break;


        }
    }

    /**
     * Maps a unit string to the index sent with "A05", after trimming surrounding whitespace. The
     * indices follow this switch, not the order of the dialog options: "ug/L" is 5 and "ug/100mL"
     * is 6. A null argument throws NullPointerException at trim().
     */
    private int convertfromunit(String wd_level_current) {
        switch (wd_level_current.trim()) {
            case "g/L":
                return 0;
            case "\u2030":
                return 1;
            case "%BAC":
                return 2;
            case "mg/L":
                return 3;
            case "mg/100mL":
                return 4;
            case "ug/L":
                return 5;
            case "ug/100mL":
                return 6;

        }
        // Any string not matched above, such as an empty one, yields -1.
        return -1;
    }


    /**
     * A PasswordTransformationMethod whose transformed text shows one '*' for each character of
     * the source.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        public AsteriskPasswordTransformationMethod() {
        }

        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            /**
             * The index is ignored, so every position reads as '*'.
             */
            public char charAt(int index) {
                return '*'; // Mask every character
            }

            /**
             * The length is taken from the live source, so the mask grows and shrinks with the
             * text being edited.
             */
            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
