/*
 * Drives a blow-test screen. onCreateView inflates the layout and binds its views through
 * setFindViews. It then picks which instruction box to show from the device language, wires the
 * tip panel to open and close, and paints the battery icon from the app-wide
 * BaseApplication.batteryStatus. After that, the host pushes device progress in through
 * setChangeUi, whose command code decides whether the success banner is hidden, the gradation bar
 * is resized, or the banner is shown through setIsBlowFilled. View fields are only set once
 * onCreateView has run. Earlier calls are absorbed: setChangeUi's branches catch the errors, and
 * setBattery returns when the battery view is missing.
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

public class BlowFragment extends Fragment {
    private static final String TAG = "BlowFragment";
    Context context;
    String fileName = "";
    /**
     * The background image sets the full height the gradation bar can reach; setChangeUi sizes
     * ivBlowStickGradation as a fraction of it.
     */
    ImageView ivBlowStickBg, ivBlowStickGradation;
    LinearLayout ll_success_view;
    TextView tv_tip_btn;
    View layout_bottom_view, ll_bottom_out_view;
    LinearLayout ll_ko_box, ll_en_box, ll_blow_cation_info_4;
    TextView tv_success, tv_blow_cation_info_msg_4;
    ImageView iv_battery, ivBlowBg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_test_blow_re, container, false);
        context = getActivity();

        // findViews
        setFindViews(rootView);

        // LL Setting Visible
        if(Locale.getDefault().getLanguage().equals("ko") ||
            Locale.getDefault().getLanguage().equals("ja") ||
            Locale.getDefault().getLanguage().equals("cs") ||
            Locale.getDefault().getLanguage().equals("de") ||
            Locale.getDefault().getLanguage().equals("es") ||
            Locale.getDefault().getLanguage().equals("it") ||
            Locale.getDefault().getLanguage().equals("sv")

        ){
            // Seven language codes (ko, ja, cs, de, es, it, sv) get ll_ko_box. Every other
            // language, English included, falls to ll_en_box, so exactly one of the two boxes is
            // visible.
            ll_ko_box.setVisibility(View.VISIBLE);
            ll_en_box.setVisibility(View.GONE);
        }else{
            ll_ko_box.setVisibility(View.GONE);
            ll_en_box.setVisibility(View.VISIBLE);
        }

        // The tip button only opens the bottom panel; the ll_bottom_out_view listener below is
        // what closes it again.
        tv_tip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_bottom_view.setVisibility(View.VISIBLE);
            }
        });

        ll_bottom_out_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_bottom_view.setVisibility(View.GONE);
            }
        });

        // iv_battery is bound here rather than in setFindViews, so this line must stay before
        // setBattery or the icon is skipped by the null check there.
        iv_battery = rootView.findViewById(R.id.iv_battery);

        // 배터리 상태 알아오기
        setBattery();


        // ll_blow_cation_info_4 의 textview 가 비어 있을 경우 gone 처리 있으면 visible 처리
        try {
            // Stripping inner spaces after trim makes text made only of spaces count as empty. The
            // catch covers a layout where either view is absent and the lookup gave null.
            if (tv_blow_cation_info_msg_4.getText().toString().trim().replace(" ", "").length() == 0) {
                ll_blow_cation_info_4.setVisibility(View.GONE);
            } else {
                ll_blow_cation_info_4.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}

        return rootView;
    }

    // 배터리 상태 처리
    public void setBattery(){
        // The status is a shared static read once per call, so the icon only changes when
        // something calls setBattery again.
        int batteryStatus = BaseApplication.batteryStatus;

        if(iv_battery == null) {
            MyLog.log(TAG, "setBattery:ivBattery == null: pass");
            return;
        }

        // Only codes 0 to 4 map to an icon; any other value, such as 5, leaves the image the view
        // already had.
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

    private void setFindViews(View view) {
        layout_bottom_view = view.findViewById(R.id.layout_bottom_view);
        ivBlowStickBg = view.findViewById(R.id.ivBlowStickBg);
        ivBlowStickGradation = view.findViewById(R.id.ivBlowStickGradation);
        ll_success_view = view.findViewById(R.id.ll_success_view);
        tv_tip_btn = view.findViewById(R.id.tv_tip_btn);
        ll_bottom_out_view = view.findViewById(R.id.ll_bottom_out_view);

        ll_ko_box = view.findViewById(R.id.ll_ko_box);
        ll_en_box = view.findViewById(R.id.ll_en_box);

        try {
            tv_blow_cation_info_msg_4 = view.findViewById(R.id.tv_blow_cation_info_msg_4);
            ll_blow_cation_info_4 = view.findViewById(R.id.ll_blow_cation_info_4);
        } catch (Exception ignored) {}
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

    /**
     * Commands other than 6, 7, 10 and 11 fall through with no effect.
     */
    public void setChangeUi(boolean isSelfMode, int command, int rate) {

        if (command == 6)
        {
            try {
                ll_success_view.setVisibility(View.GONE);
            }catch (Exception e){

            }
        }
        else if (command == 7)
        {
            try {
                ll_success_view.setVisibility(View.GONE);
            } catch (Exception e) {

            }
            try {
                // Integer division cuts rate to tenths before scaling, so the bar moves in steps
                // of a tenth. For example, rate 57 with a 400 px background gives setRate 5 and a
                // height of 200, while rate 100 gives 400. Before the background is laid out,
                // getHeight returns 0 and the bar height is 0.
                int setRate = rate / 10;
                int fillHeight = ivBlowStickBg.getHeight();

                // The cast holds only while the gradation image sits in a RelativeLayout; any
                // other parent throws ClassCastException, which the catch below logs.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBlowStickGradation.getLayoutParams();
                params.height = (fillHeight * setRate) / 10;
                MyLog.log(TAG, "setBlowRate: fillHeight: " + fillHeight + " ,setRate: " + setRate + " ,rate: " + rate + " params.height: " + params.height);
                ivBlowStickGradation.setLayoutParams(params);

            } catch (Exception e) {
                MyLog.log(TAG, "setBlowRate: err: " + e);
            }
        }
        else if (command == 10)
        {
            // Command 10 only shows the success banner; the bar keeps the height the last command
            // 7 gave it.
            setIsBlowFilled();

            MyLog.log(TAG, "setBlowRate: command10: " + command);
        }
        else if (command == 11)
        {
            try {
                // Command 11 makes both bar images visible and hides the banner, undoing what
                // command 10 showed.
                ivBlowStickGradation.setVisibility(View.VISIBLE);
                ivBlowStickBg.setVisibility(View.VISIBLE);
                ll_success_view.setVisibility(View.GONE);

                MyLog.log(TAG, "setBlowRate: command11: " + command);
            } catch (Exception e){

            }
        }
    }

    /**
     * If the banner view is not bound yet, the NullPointerException is swallowed with nothing
     * logged.
     */
    public void setIsBlowFilled() {
        try {
            ll_success_view.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {

        }
    }
}
