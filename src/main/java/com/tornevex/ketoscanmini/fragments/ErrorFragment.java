/*
 * Shows an error dialog whose title, message and buttons depend on an error code passed in the
 * arguments and on the device language. A Korean locale shows the two-button box (close and A/S)
 * instead of the single confirm button; codes U05/T05 swap in the battery-error strings, and
 * U09/T09 swap in the sensor-error strings and force the two-button box. Confirm and close both
 * dismiss through fragmentBack, and close on a sensor code also flags the host activity. The A/S
 * button makes the host finish and disconnect, then opens either an in-app web page (Korean) or a
 * URL fetched from the server. show adds the dialog with a back-stack entry, which fragmentBack
 * later pops.
 */
package com.tornevex.ketoscanmini.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tornevex.ketoscanmini.Activity.TestActivity;
import com.tornevex.ketoscanmini.Activity.TestaActivity;
import com.tornevex.ketoscanmini.Activity.WebFullActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseDialogFragment;
import com.tornevex.ketoscanmini.util.MyLog;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ErrorFragment extends BaseDialogFragment {
    private static final String TAG = "ErrorFragment";
    TextView tv_title, tv_detail_desc, tv_confirm;
    TextView tv_close, tv_as;
    LinearLayout ll_btns_box;
    Context mContext;
    String errCode;

    /**
     * Puts the code in the arguments Bundle, which the framework restores when it recreates the
     * fragment, so onCreateView can read it back.
     */
    public static ErrorFragment getInstance(String errCode) {
        ErrorFragment errorFragment = new ErrorFragment();
        //Bundle로 아규먼트 사용
        Bundle args = new Bundle();
        args.putString("errCode", errCode);
        errorFragment.setArguments(args);

        return errorFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContext = getActivity();

        // Arguments exist only when the fragment was built through getInstance. errCode can still
        // be null, and then all code-specific setup and every click listener below are skipped.
        errCode = getArguments().getString("errCode");

        View view = inflater.inflate(R.layout.fragment_error_re, container, false);

        tv_title = view.findViewById(R.id.tv_title);
        tv_detail_desc = view.findViewById(R.id.tv_detail_desc);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        ll_btns_box = view.findViewById(R.id.ll_btns_box);
        tv_close = view.findViewById(R.id.tv_close);
        tv_as = view.findViewById(R.id.tv_as);

        // The language default runs first, so the sensor branch below can override the button
        // layout it sets.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            setViewByLanguage(true);
        } else {
            setViewByLanguage(false);
        }

        if (errCode != null) {
            if (errCode.equals("U05") || errCode.equals("T05")) {
                try {
                    // onCreateView runs on the main thread, so runOnUiThread runs the Runnable at
                    // once and the texts are set before the view is returned.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_title.setText(R.string.error_battery);
                            tv_detail_desc.setText(R.string.error_battery_msg);
                        }
                    });
                } catch (Exception e) {
                    // The new Exception's top stack frame is this line, so the log names the class
                    // and the place of the failure.
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                }
            } else if (errCode.equals("U09") || errCode.equals("T09")) {
                // Sensor codes always get the close and A/S buttons, even in a non-Korean locale
                // where setViewByLanguage(false) just showed confirm.
                tv_confirm.setVisibility(View.GONE);
                ll_btns_box.setVisibility(View.VISIBLE);
                tv_close.setText(getString(R.string.dialog_cancel));
                if (Locale.getDefault().getLanguage().equals("ko"))
                    tv_as.setText(getString(R.string.request_as));
                else
                    tv_as.setText(getString(R.string.nav_item_service_center));

                //센서의 문제일경우
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_title.setText(R.string.error_sensor);
                            tv_detail_desc.setText(R.string.error_sensor_msg);
                        }
                    });
                } catch (Exception e) {
                    MyLog.log(TAG, "Exception e: " + e.toString());
                }
            }

            // Confirm is visible only for non-Korean, non-sensor cases, and it just dismisses.
            tv_confirm.setOnClickListener(view1 -> fragmentBack());

            tv_close.setOnClickListener(view1 -> {
                // Closing a sensor error marks it as checked on the host, TestActivity or
                // TestaActivity.
                if (errCode.equals("U09") || errCode.equals("T09"))
                    try {
                        // If the host is neither activity, the cast throws, the exception is
                        // swallowed, and the dialog still closes.
                        if (mContext instanceof TestaActivity) ((TestaActivity) mContext).setSensorErrorChecked(true);
                        else ((TestActivity) mContext).setSensorErrorChecked(true);
                    } catch (Exception e) {

                    }
                // Runs for every code, whether or not the sensor flag was set.
                fragmentBack();
            });

            tv_as.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host (TestActivity or TestaActivity) is told to finish and disconnect
                    // before leaving for the service page.
                    try {
                        if (mContext instanceof TestaActivity) ((TestaActivity) mContext).finishAndDisconnect();
                        else ((TestActivity) mContext).finishAndDisconnect();
                    } catch (Exception e) {

                    }
                    // The language is checked again at click time to choose between the in-app A/S
                    // page and the server-supplied page.
                    if (Locale.getDefault().getLanguage().equals("ko")) {
                        //한국어이면 A/S 웹뷰로 이동
                        Intent intent = new Intent(mContext, WebFullActivity.class);
                        intent.putExtra("from_menu", false);
                        intent.putExtra("api_num", WebFullActivity.API_REQUEST_AS);
                        startActivity(intent);
                    } else {
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        // The only parameter sent is the API path; no user data goes with it.
                        hashMap.put("apiuri", "/v2.0/ascenter/menu/other");
                        MyLog.log(TAG, "getAsCenterInfo:hashMap: other: " + hashMap.toString());
                        ApiClient.instance().reqAsCenterOther(hashMap).enqueue(new Callback<ApiModel<UrlData>>() {
                            @Override
                            public void onResponse(Call<ApiModel<UrlData>> call, Response<ApiModel<UrlData>> response) {
                                // A null body or success false ends here silently, with no toast
                                // and no navigation.
                                if (response.body() != null && response.body().success) {
                                    // An empty URL opens nothing.
                                    if (!response.body().data.getUrl().equals(""))
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().data.getUrl()));
                                            // The host, not this fragment: by now the host has
                                            // finished and the fragment is detached.
                                            mContext.startActivity(intent);
                                        } catch (Exception e) {
                                            // Catches failures to parse or launch the URL, such as
                                            // no app being able to handle it, and only logs them.
                                            MyLog.log("CalibrationFragment2", "getAsCenterInfo e: " + e.toString());
                                        }

                                }
                            }

                            @Override
                            public void onFailure(Call<ApiModel<UrlData>> call, Throwable t) {
                                // Network or conversion failures show a toast through the stored
                                // host context.
                                Toast.makeText(mContext, R.string.check_network, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    /**
     * Removes this fragment, then pops the back-stack entry that show added. Both operations are
     * asynchronous and need an attached activity.
     */
    private void fragmentBack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStack();
    }


    /**
     * Exactly one of the two button areas is visible afterwards: the confirm button for
     * non-Korean, the close/A/S box for Korean.
     */
    private void setViewByLanguage(boolean isKorean) {
        if (isKorean) {
            tv_confirm.setVisibility(View.GONE);
            ll_btns_box.setVisibility(View.VISIBLE);
        } else {
            tv_confirm.setVisibility(View.VISIBLE);
            ll_btns_box.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the fragment under the given tag with a back-stack entry. commitAllowingStateLoss lets
     * this commit after the host has saved its state instead of throwing. Any
     * IllegalStateException from the transaction is logged, and the dialog is then not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag).addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }
    }
}
