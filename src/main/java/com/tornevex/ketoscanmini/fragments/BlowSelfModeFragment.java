/*
 * Runs a second blow-test screen with the same flow. onCreateView inflates its own layout, binds
 * views in setFindViews, wires the tip panel, sets the battery icon and shows the English box only
 * for English. The host then calls setChangeUi with a command code: 6 hides the success banner, 7
 * also rescales the gradation bar from rate, and 10 shows the banner through setIsBlowFilled.
 * Unlike BlowFragment, errors in commands 6 and 7 are logged rather than swallowed, and the
 * battery icons use the non-white drawables.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.Locale;

public class BlowSelfModeFragment extends Fragment {
    private static final String TAG = "BlowSelfModeFragment";
    Context context;
    String fileName = "";
    ImageView ivBlowStickBg, ivBlowStickGradation;
    LinearLayout ll_success_view;
    TextView tv_tip_btn;
    View layout_bottom_view, ll_bottom_out_view;
    TextView tv_success;
    ImageView iv_battery, ivBlowBg;
    RelativeLayout rl_ko_box, rl_en_box;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_blow_re_self, container, false);
        context = getActivity();

        // findViews
        setFindViews(rootView);


        // The tip button shows layout_bottom_view, and tapping ll_bottom_out_view hides it again.
        tv_tip_btn.setOnClickListener(view -> layout_bottom_view.setVisibility(View.VISIBLE));

        ll_bottom_out_view.setOnClickListener(view -> layout_bottom_view.setVisibility(View.GONE));

        // 배터리 상태 알아오기
        setBattery();

        // 언어 따른 분기처리
        if (Locale.getDefault().getLanguage().equals("en"))
        {
            // Only the exact language code "en" shows rl_en_box; every other language hides it.
            rl_en_box.setVisibility(View.VISIBLE);

        } else {
            rl_en_box.setVisibility(View.GONE);
        }


        return rootView;
    }

    private void setFindViews(View view) {
        layout_bottom_view = view.findViewById(R.id.layout_bottom_view);
        ivBlowStickBg = view.findViewById(R.id.ivBlowStickBg);
        ivBlowStickGradation = view.findViewById(R.id.ivBlowStickGradation);
        ll_success_view = view.findViewById(R.id.ll_success_view);
        tv_tip_btn = view.findViewById(R.id.tv_tip_btn);
        ll_bottom_out_view = view.findViewById(R.id.ll_bottom_out_view);

        // Binding iv_battery here, before setBattery runs in onCreateView, is what lets the icon
        // be drawn on first show.
        iv_battery = view.findViewById(R.id.iv_battery);
        rl_en_box = view.findViewById(R.id.rl_en_box);
    }

    public void setBattery(){
        int batteryStatus = BaseApplication.batteryStatus;

        // Returns quietly when the view is missing; unlike the other blow screen, nothing is
        // logged.
        if(iv_battery == null) return;

        // Codes outside 0 to 4 leave the current image as it is.
        switch (batteryStatus){
            case 0:
                iv_battery.setImageResource(R.drawable.battery_none);
                break;
            case 1:
                iv_battery.setImageResource(R.drawable.battery_01);
                break;
            case 2:
                iv_battery.setImageResource(R.drawable.battery_02);
                break;
            case 3:
                iv_battery.setImageResource(R.drawable.battery_03);
                break;
            case 4:
                iv_battery.setImageResource(R.drawable.battery_full);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setChangeUi(boolean isSelfMode, int command, int rate) {
        // Every call is logged with its arguments before dispatch, including codes the branches
        // below ignore.
        MyLog.log(TAG, "setChangeUi isSelfMode: " + isSelfMode + " command: " + command + " rate: " + rate);

        if (command == 6)
        {
            try {
                ll_success_view.setVisibility(View.GONE);
            } catch (Exception e) {
                // The line number comes from the top frame of a freshly built Exception, which is
                // this line, so the log points at the branch that failed.
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }
        } else if (command == 7)
        {
            try {
                ll_success_view.setVisibility(View.GONE);
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }
            try {
                // Uses the same tenth-step scaling: rate 83 becomes 8, so a 250 px background
                // gives a 200 px bar. A background that is not yet laid out has height 0, so the
                // bar gets 0.
                int setRate = rate / 10;
                int fillHeight = ivBlowStickBg.getHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
                params.height = (fillHeight * setRate) / 10;
                MyLog.log(TAG, "setBlowRate: fillHeight: " + fillHeight + " ,setRate: " + setRate + " ,rate: " + rate + " params.height: " + params.height);
                ivBlowStickGradation.setLayoutParams(params);

            } catch (Exception e) {
                MyLog.log(TAG, "setBlowRate: err: " + e);
            }
        } else if (command == 10)
        {
            // There is no command 11 branch here, so the bar images keep whatever visibility they
            // already have.
            setIsBlowFilled();
        }
    }

    public void setIsBlowFilled() {
        // A null check replaces the try block, so a call before onCreateView does nothing.
        if(ll_success_view != null)
            ll_success_view.setVisibility(View.VISIBLE);
    }
}
