/*
 * Shared base for the app's screens. It tracks each live activity in BaseApplication.activities so
 * that finishAllActivity can close them together, owns one progress dialog and one alert dialog,
 * and wires the standard top bar's back arrow and title. It also checks for an app update:
 * Thread_AppversionCheck runs appVersionCheck on a background thread, which compares the store
 * version with the installed versionName, stores the verdict in isNeedUpdate, and posts an empty
 * message through deviceVersionCheckHandler. That handler calls the overridable handleMessage on
 * the thread that created the activity.
 */
package com.tornevex.ketoscanmini.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MarketVersionChecker;
import com.tornevex.ketoscanmini.util.MyLog;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {

    /**
     * The dialog last built by showLocationDialog. While it is showing, no new one is built, and
     * dismissLocationDialog closes it.
     */
    public AlertDialog alert;
    /**
     * Created lazily by ProgressShow and kept so that ProgressDissMiss and onDestroy can dismiss
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by appVersionCheck on its worker thread; it is false whenever the version comparison
     * fails or throws.
     */
    protected boolean isNeedUpdate = false;

    protected BaseActivity.Thread_AppversionCheck thread_appversionCheck;
    /**
     * Created while the activity instance is constructed, so the no-argument Handler binds to that
     * thread's Looper, normally the main thread, and messages are handled there.
     */
    protected final DeviceVersionCheckHandler deviceVersionCheckHandler = new DeviceVersionCheckHandler(BaseActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to a global list for finishAllActivity; onDestroy takes it out again.
        BaseApplication.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.activities.remove(this);
        // A progress dialog still up would leak its window.
        ProgressDissMiss();
    }

    /**
     * Calls finish on every tracked activity and then empties the list. finish only schedules
     * destruction, so onDestroy's removals do not shift the indexes during the loop. Any exception
     * is logged and the remaining activities are skipped.
     */
    public static void finishAllActivity() {
        try {
            for (int i = 0; i < BaseApplication.activities.size(); i++) {
                BaseApplication.activities.get(i).finish();
            }
            BaseApplication.activities.clear();
        } catch (Exception e) {
            MyLog.e("baseactivity " + new Exception().getStackTrace()[0].getLineNumber() + "]" + e);
        }
    }

    public void ProgressDissMiss() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Shows the non-cancellable wait dialog in two cases: a first one while the activity is not
     * finishing, or a replacement when the old one exists but is no longer showing. If one is
     * already showing, nothing happens, so repeated calls don't stack dialogs.
     */
    public void ProgressShow() {
        if (progressDialog == null && isFinishing() == false) {
            progressDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.wait_msg), false, false);
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.wait_msg), false, false);
        }

    }

    /**
     * Needs a layout that contains ivBack and tvMidText. is_navy picks the dark back drawable,
     * otherwise the white one, and is_black_text picks the title color the same way. When
     * isShowBackBtn is false, the icon keeps the image the layout gave it, but tapping it still
     * finishes the activity.
     */
    public void initTopNaviBasic(boolean isShowBackBtn, boolean is_navy, boolean is_black_text, String text){
        ImageView ivBackButton = findViewById(R.id.ivBack);
        TextView tvMidTitleText = findViewById(R.id.tvMidText);

        if (isShowBackBtn) {
            if (is_navy) {
                ivBackButton.setImageResource(R.drawable.back);
            } else {
                ivBackButton.setImageResource(R.drawable.back_white);
            }
        }

        if (is_black_text) {
            tvMidTitleText.setTextColor(getResources().getColor(R.color.black_2b2b2b));
        } else {
            tvMidTitleText.setTextColor(getResources().getColor(R.color.white));
        }

        tvMidTitleText.setText(text);

        ivBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The back arrow and title are always dark here. isShowRightIcon only toggles rightIcon's
     * visibility, and its image is set either way.
     */
    public void initTopNaviRightMenu(boolean isShowRightIcon, ImageView rightIcon, int res_id, String text){
        ImageView ivBackButton = findViewById(R.id.ivBack);
        TextView tvMidTitleText = findViewById(R.id.tvMidText);

        // Black
        ivBackButton.setImageResource(R.drawable.back);
        tvMidTitleText.setTextColor(getResources().getColor(R.color.black_2b2b2b));
        tvMidTitleText.setText(text);
        if (isShowRightIcon) {
            rightIcon.setVisibility(View.VISIBLE);
            rightIcon.setImageResource(res_id);
        } else {
            rightIcon.setImageResource(res_id);
            rightIcon.setVisibility(View.GONE);
        }


        ivBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Shows a non-cancellable dialog; if the previous one is still showing, the call is ignored. A
     * null negative gives a single positive button. The listener, if any, gets true for positive
     * and false for negative, and the dialog is dismissed after that. context must be an Activity,
     * because it is cast to check isFinishing, and show is skipped while that activity is
     * finishing.
     */
    public void showLocationDialog(Context context, String title, String message, String positive, String negative, BaseApplication.DialogButtonClickListener listener) {
        if (alert != null && alert.isShowing()) {

        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (negative != null) {
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (listener != null) {
                                    listener.callback(dialog, true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (listener != null) {
                                    listener.callback(dialog, false);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (listener != null) {
                                    listener.callback(dialog, true);
                                }
                                dialog.dismiss();
                            }
                        });
            }

            this.alert = builder.create();
            this.alert.setCancelable(false);

            if (title != null) {
                this.alert.setTitle(title);
            }

            if (!((Activity) context).isFinishing()) {
                this.alert.show();
            }
        }
    }

    /**
     * Any exception from dismiss is swallowed, so callers need not check whether the dialog is
     * still attached or showing.
     */
    public void dismissLocationDialog() {
        if (alert != null) {
            try {
                alert.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * When started, run() calls appVersionCheck on this new thread, so the store lookup and the
     * write to isNeedUpdate happen off the starting thread. The result returns through
     * deviceVersionCheckHandler.
     */
    protected class Thread_AppversionCheck extends Thread {

        @Override
        public void run() {
            appVersionCheck();
        }
    }

    /**
     * Fetches the store version, reads the installed versionName, and sets isNeedUpdate through
     * checkNeedUpdate. If the package lookup fails, deviceVersion stays empty, no message is
     * posted, and subclasses get no callback. A store value that cannot be parsed still posts,
     * with isNeedUpdate false.
     */
    private void appVersionCheck() {
        String appVersion_store = MarketVersionChecker.getMarketVersion(getPackageName());

        String deviceVersion = "";

        try {
            deviceVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MyLog.log("appVersionChech()", "appVersion_store " + appVersion_store);
        MyLog.log("appVersionChech()", "deviceVersion: " + deviceVersion);

        try {
            isNeedUpdate = checkNeedUpdate(appVersion_store, deviceVersion);
        } catch (Exception e) {
            e.printStackTrace();
            isNeedUpdate = false;
        }

        if (!deviceVersion.equals("")) {
            deviceVersionCheckHandler.sendMessage(deviceVersionCheckHandler.obtainMessage());
        }
    }

    /**
     * Compares major, then minor, then patch: the first part that differs decides, true when the
     * store's is larger. For example, "2.5.0" against "2.4.1" is true at the minor part, and
     * "2.4.9" against "2.5.0" is false there. Fewer than three parts, non-numeric parts or a null
     * input end in the catch and give false.
     */
    private boolean checkNeedUpdate(String marketVersion, String deviceVersion) {
        try {
            String tempMarketVer[] = marketVersion.split("\\.");
            String tempDeviceVer[] = deviceVersion.split("\\.");

            if (Integer.parseInt(tempMarketVer[0]) > Integer.parseInt(tempDeviceVer[0])) {
                MyLog.log("SplashActivity", "checkNeedUpdate 0 market: " + tempMarketVer[0] + " device: " + tempDeviceVer[0]);
                return true;
            } else if (Integer.parseInt(tempMarketVer[0]) < Integer.parseInt(tempDeviceVer[0])) {
                return false;
            } else if (Integer.parseInt(tempMarketVer[1]) > Integer.parseInt(tempDeviceVer[1])) {
                MyLog.log("SplashActivity", "checkNeedUpdate 1 market: " + tempMarketVer[1] + " device: " + tempDeviceVer[1]);
                return true;
            } else if (Integer.parseInt(tempMarketVer[1]) < Integer.parseInt(tempDeviceVer[1])) {
                return false;
            } else if (Integer.parseInt(tempMarketVer[2]) > Integer.parseInt(tempDeviceVer[2])) {
                MyLog.log("SplashActivity", "checkNeedUpdate 2 market: " + tempMarketVer[2] + " device: " + tempDeviceVer[2]);
                return true;
            }
        } catch (Exception e) {
            MyLog.log("SplashActivity", "checkNeedUpdate exception: " + e.toString());
        }
        return false;
    }


    /**
     * Static, and holds only a weak reference, so a queued message does not keep a destroyed
     * activity reachable. If the activity has already been collected, the message is dropped.
     */
    protected static class DeviceVersionCheckHandler extends Handler {
        WeakReference<BaseActivity> activityWeakReference;

        public DeviceVersionCheckHandler(BaseActivity baseActivity) {
            activityWeakReference = new WeakReference<BaseActivity>(baseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Empty hook, called on the handler's thread after a version check that found the installed
     * version; subclasses override it to act on isNeedUpdate.
     */
    protected void handleMessage(Message msg) {

    }
}
