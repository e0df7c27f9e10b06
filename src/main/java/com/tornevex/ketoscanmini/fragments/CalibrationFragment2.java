/*
 * Builds a calibration screen whose content depends on the ALCO or KETO mode stored through
 * SharedPreferenceHelper. getInstance packs counters into the fragment's arguments, and
 * onCreateView reads them back to choose the title, message and counter text. In any mode other
 * than ALCO, it also wires a refill dialog, a service-centre action and a start button that sends
 * a command through BleHelper. In ALCO mode, the large counter shows CalibrationCount and the host
 * rewrites it through changeSecond. The service-centre action either opens a local dialog or asks
 * the backend for a URL and opens that.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Helper.BleHelper;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CalibrationFragment2 extends Fragment {
    private static final String TAG = "CalibrationFragment2";
    /**
     * The instance the last getInstance call made; each call makes a new one.
     */
    private static CalibrationFragment2 fragment;
    Context mContext;
    TextView tv_calibration_importance_btn;
    ImageView iv_battery;

    /**
     * These fields are filled from the arguments in onCreateView; which ones are read depends on
     * the stored mode, and any not read stay 0.
     */
    public int mCalibrationLock = 0;
    public int mCalibrationAfterUseCount = 0;
    public int mCalibrationCount = 0;

    public CalibrationFragment2() {
        // Required empty public constructor
    }

    /**
     * Returns a new instance each time: the one shown may still be attached, and its arguments
     * cannot change once its host has saved its state.
     */
    public static CalibrationFragment2 getInstance(int CalibrationLock, int CalibrationAfterUseCount, int CalibrationCount)
    {
        fragment = new CalibrationFragment2();

        Bundle bundle = new Bundle();
        // These keys must match the getInt calls in onCreateView; a key that was never put reads
        // back as 0.
        bundle.putInt("CalibrationLock", CalibrationLock);
        bundle.putInt("CalibrationAfterUseCount", CalibrationAfterUseCount);
        bundle.putInt("CalibrationCount", CalibrationCount);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Writes the number into the large counter view. A call before onCreateView finds the view
     * null, and the exception is only logged. The "%d" format follows the default locale's digits.
     */
    public void changeSecond(int second) {
        try {
            tv_calibration_importance_btn.setText(String.format("%d", second));

        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
        }
    }

    /**
     * Stores only CalibrationCount, so if the stored mode is not ALCO, the lock and after-use
     * counters read back as 0 in onCreateView.
     */
    public static CalibrationFragment2 getInstance(int CalibrationCount)
    {
        fragment = new CalibrationFragment2();

        Bundle bundle = new Bundle();
        bundle.putInt("CalibrationCount", CalibrationCount);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calibration_re, container, false);
        mContext = getActivity();

        // Without arguments, all three counters stay 0, so the non-ALCO branch below works with
        // count 0 and lock 0.
        if(getArguments() != null) {
            if (SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO"))
            {
                mCalibrationCount = getArguments().getInt("CalibrationCount");
            }
            else {
                mCalibrationLock = getArguments().getInt("CalibrationLock");
                mCalibrationAfterUseCount = getArguments().getInt("CalibrationAfterUseCount");
                mCalibrationCount = getArguments().getInt("CalibrationCount");
            }
        }

        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        TextView tv_msg_calibration = rootView.findViewById(R.id.tv_msg_calibration);
        tv_calibration_importance_btn = rootView.findViewById(R.id.tv_refill_importance);
        TextView tv_service_center_btn = rootView.findViewById(R.id.tv_service_center_btn);
        TextView tv_status = rootView.findViewById(R.id.tv_status);
        TextView tv_start_btn = rootView.findViewById(R.id.tv_start_btn);
        TextView tv_exceeded_count = rootView.findViewById(R.id.tv_exceeded_count);
        iv_battery = rootView.findViewById(R.id.iv_battery);


        // The ALCO branch sets no click listeners, so the start, service-centre and counter views
        // do nothing when tapped in that mode.
        if (SharedPreferenceHelper.getAlcoKeto(mContext).equals("ALCO"))
        {
            tv_status.setText(getString(R.string.count_over_300_title));
            tv_msg_calibration.setText(R.string.count_over_300_desc_alco);
            tv_start_btn.setText(R.string.wait_msg);

            tv_calibration_importance_btn.setText(mCalibrationCount + "");
            // The single-argument setTextSize takes the size in sp.
            tv_calibration_importance_btn.setTextSize(40);
        }
        else
        {
            tv_calibration_importance_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = getString(R.string.calibration_dialog_msg_refill);
                    BaseApplication.showDialog1Btn(getActivity(), message, null);
                }
            });

            tv_service_center_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A Korean locale shows a local dialog; every other language fetches a URL
                    // from the backend instead.
                    if (Locale.getDefault().getLanguage().equals("ko")) {
                        BaseApplication.showDialogInfoPercelService(mContext, 1, false);
                    } else {
                        getAsCenterInfo();
                    }
                }
            });

            int calibration = mCalibrationLock;
            // For example, mCalibrationAfterUseCount 315 and mCalibrationCount 300 give count 15,
            // shown below as "15/20".
            int count = mCalibrationAfterUseCount - mCalibrationCount;

            MyLog.log(TAG, "mCalibrationAfterUseCount: " + mCalibrationAfterUseCount + " mCalibrationCount:" + mCalibrationCount);

            // With lock 1, count 20 or more hides the start button. Count below 19 shows the first
            // title and message pair, exactly 19 shows the second, and 20 or more shows the third.
            // So 19 is the only value that pairs the second message with a visible button.
            if(calibration == 1){
                // 남은 횟수 정보 visible, gone
                if(count >= 20) tv_start_btn.setVisibility(View.GONE);
                else tv_start_btn.setVisibility(View.VISIBLE);

                if(count < 19){
                    tv_status.setText(getString(R.string.count_over_300_title));
                    tv_msg_calibration.setText(getString(R.string.count_over_300_desc));

                }else if(count == 19){
                    tv_status.setText(getString(R.string.count_over_20_title));
                    tv_msg_calibration.setText(getString(R.string.count_over_20_desc));
                }else {
                    tv_status.setText(getString(R.string.count_over_all_title));
                    tv_msg_calibration.setText(getString(R.string.count_over_all_desc));
                }

                tv_exceeded_count.setVisibility(View.VISIBLE);
                tv_exceeded_count.setText(getString(R.string.label_available_count_exceeded) + " " + count + "/20");

            }else{
                // Lock 2 shows the same count label but keeps the general calibration message; any
                // other lock value hides the label.
                if(calibration == 2){
                    tv_exceeded_count.setVisibility(View.VISIBLE);
                    tv_exceeded_count.setText(getString(R.string.label_available_count_exceeded) + " " + count + "/20");
                }else{
                    tv_exceeded_count.setVisibility(View.GONE);
                }
                tv_msg_calibration.setText(getString(R.string.msg_calibration_0));
            }

            tv_start_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mode is read again at click time rather than reused from the check
                    // above: "KETO" sends C02, and any other value sends A02.
                    if(SharedPreferenceHelper.getAlcoKeto(mContext).equals("KETO")) {
                        BleHelper.requestCommand("C02");
                    }
                    else
                    {
                        BleHelper.requestCommand("A02");
                    }
                }
            });
        }

        setBattery();

        return rootView;
    }


    /**
     * The API path travels as a map entry. A successful reply carrying a non-empty URL is opened
     * with ACTION_VIEW.
     */
    private void getAsCenterInfo() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("apiuri", "/v2.0/ascenter");
        MyLog.log(TAG, "getAsCenterInfo:hashMap: " + hashMap.toString());

        ApiClient.instance().reqAsCenter(hashMap).enqueue(new Callback<ApiModel<UrlData>>() {
            @Override
            public void onResponse(Call<ApiModel<UrlData>> call, Response<ApiModel<UrlData>> response) {
                // Replies that fail this check, because there is no body, success is false or the
                // URL is empty, end silently with no message to the user.
                if(response.body() != null && response.body().success && !response.body().data.getUrl().equals("")) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().data.getUrl()));
                        // The try covers both a URL that no app can open and a detached fragment
                        // whose getActivity returns null; either error is only logged.
                        getActivity().startActivity(intent);
                    }catch (Exception e) {
                        MyLog.log(TAG, "getAsCenterInfo e: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiModel<UrlData>> call, Throwable t) {
                // Only transport failures reach here and show the network toast; server-side
                // errors arrive in onResponse instead.
                Toast.makeText(mContext, R.string.check_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 배터리 상태 처리
    public void setBattery(){
        int batteryStatus = BaseApplication.batteryStatus;

        if(iv_battery == null) {
            MyLog.log(TAG, "setBattery:ivBattery == null: pass");
            return;
        }

        // Uses the same white-icon mapping as the blow screen; codes outside 0 to 4 leave the
        // image unchanged.
        switch (batteryStatus){
            case 0 :
                iv_battery.setImageResource(R.drawable.battery_none_white);
                MyLog.log(TAG, "setBattery:case 0: pass");
                break;
            case 1 :
                iv_battery.setImageResource(R.drawable.battery_01_white);
                MyLog.log(TAG, "setBattery:case 1: pass");
                break;
            case 2 :
                iv_battery.setImageResource(R.drawable.battery_02_white);
                MyLog.log(TAG, "setBattery:case 2: pass");
                break;
            case 3 :
                iv_battery.setImageResource(R.drawable.battery_03_white);
                MyLog.log(TAG, "setBattery:case 3: pass");
                break;
            case 4 :
                iv_battery.setImageResource(R.drawable.battery_full_white);
                MyLog.log(TAG, "setBattery:case 4: pass");
                break;
        }
    }

}
