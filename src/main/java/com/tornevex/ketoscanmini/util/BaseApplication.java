/*
 * Application subclass that, when the process starts, records screen metrics in static fields,
 * keeps itself and its application Context in statics, and initializes the Kakao SDK, the database
 * helper with DatabaseManager, and ChannelIO. It also holds static helpers used across the app:
 * locale lookup, rounding, font switching, dp-to-pixel conversion, several dialog builders, a
 * connectivity check and a launcher for the app's system settings page. instance, context and the
 * DEVICE_ metric fields are assigned only in onCreate, so anything that reads them must run after
 * the Application is created. The dialog helpers share one convention: a DialogButtonClickListener
 * gets true for the positive or right button and false for the negative, left or single button.
 */
package com.tornevex.ketoscanmini.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.kakao.sdk.common.KakaoSdk;
import com.tornevex.ketoscanmini.DB.DBHelper;
import com.tornevex.ketoscanmini.DB.DatabaseManager;
import com.tornevex.ketoscanmini.R;
import com.zoyi.channel.plugin.android.ChannelIO;

import java.util.ArrayList;

public class BaseApplication extends Application {

    public static ArrayList<Activity> activities = new ArrayList<>();

    public static final String DEVICE_FOR_SEARCH_NAME = "KeS";      // 검색용 디바이스 이름

    public static final String DEVICE_SHOW_NAME = "KETOSCAN";      // 표시용 디바이스 이름

    public static final String DEVICE_NAME_KETOSCAN_MINI = "KETOSCAN MINI";
    public static final String DEVICE_NAME_KETOSCAN_SMART_KETO = "KETOSCAN SMART KETOSCAN";
    public static final String DEVICE_NAME_KETOSCAN_SMART_ALCO = "KETOSCAN SMART ALCOSCAN";
    public static final String DEVICE_NAME_KETOSCAN_NANO = "KETOSCAN NANO";

    public static String FW_V_015 = "0.15";

    /**
     * Zero until onCreate fills them from the default display. Width and height are in pixels for
     * the orientation at startup.
     */
    public static int DEVICE_WIDTH;
    public static int DEVICE_HEIGHT;
    public static float DEVICE_XDPI;
    /**
     * These start at 0 and null, and nothing in this class assigns them afterwards.
     */
    public static int batteryStatus = 0;
    public static String remainUseCount = null;
    public static String calorieMinusGoogleFit = null;

    /**
     * Volatile, so a thread that calls getGlobalApplicationContext sees the value assigned in
     * onCreate.
     */
    private volatile static BaseApplication instance = null;
    public static Context context;

    private static DBHelper dbHelper;
    private final static String TAG = "BaseApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any SDK or database setup, so code reached from those calls can already
        // use the statics.
        instance = this;
        context = getApplicationContext();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getMetrics fills dm in place. It must run before the size fields below are read from it.
        wm.getDefaultDisplay().getMetrics(dm);

        DEVICE_HEIGHT = dm.heightPixels;
        DEVICE_WIDTH = dm.widthPixels;
        // The horizontal physical dots per inch (xdpi).
        DEVICE_XDPI = getScreenWidth(wm, "dpi");

        // The app key comes from a string resource, so the Kakao SDK is ready before any activity
        // starts.
        KakaoSdk.init(this, getString(R.string.kakao_app_key));

        // DB 생성
        dbHelper = new DBHelper();

        MyLog.d("["+ getClass().getName()+":"+ new Exception().getStackTrace()[0].getLineNumber() +"] before initial");
        // 앱을 시작할때에, db 초기화 하기
        DatabaseManager.initializeInstance(dbHelper);


        ChannelIO.initialize(this);
    }

    /**
     * Returns the language code of the first locale in the resource configuration, for example
     * "ko" for a Korean locale. Configuration.getLocales requires API level 24 or higher.
     */
    public static String getLanguageType(Context context) {

        android.content.res.Configuration conf = context.getResources().getConfiguration();
        String language =  conf.getLocales().get(0).getLanguage();
        MyLog.log(TAG, "getLanguageType:" + "language: " + language);

        return language;
    }

    /**
     * 소수점 1자리까지 반올림 함수
     * @param num 변경할 숫자
     * @return 변경된 숫자
     */
    public static float getRoundPoint1Num(float num) {

        // Example: 3.14 × 10 = 31.4, which rounds to 31, and 31 / 10.0 gives 3.1. Halves round up:
        // −1.25 gives −12.5, which rounds to −12, so the result is −1.2.
        return (float) (Math.round((num) * 10) / 10.0);
    }

    /**
     * 간단한 반올림 함수
     * @param num 변경할 숫자
     * @return 변경된 숫자
     */
    public static int getRoundNum(float num) {

        // Math.round rounds half up, so 2.5 gives 3 and −2.5 gives −2. Results beyond the int
        // range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
        return Math.round(num);
    }

    /**
     * Any type other than the three FONT_ constants leaves typeface null, and null is then passed
     * to setTypeface.
     */
    public static void changeFont(Context context, TextView tv, int type){

        Typeface typeface = null;
        if(type == AppConstants.FONT_REGULAR){
            typeface = ResourcesCompat.getFont(context, R.font.notosanskr_regular);
        }else if(type == AppConstants.FONT_MEDIUM){
            typeface = ResourcesCompat.getFont(context, R.font.notosanskr_medium);

        }else if(type == AppConstants.FONT_BOLD){
            typeface = ResourcesCompat.getFont(context, R.font.notosanskr_bold);

        }

        tv.setTypeface(typeface);

    }
    /**
     * Throws if called before onCreate has stored the instance.
     */
    public static BaseApplication getGlobalApplicationContext() {
        if(instance == null)
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");
        return instance;
    }

    /**
     * The type is matched ignoring case and must be spelled exactly "pixcel", "dpi" or "inch". Any
     * other value returns −1. Example: a width of 1080 px at an xdpi of 420 gives about 2.57 for
     * "inch".
     */
    public float getScreenWidth(WindowManager wm, String type)
    {
        /** pixcel, inch, dpi 중에서 type을 선택하여 해당하는 값을 구한다. */
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        if ( "pixcel".equalsIgnoreCase( type ) ) {
            return dm.widthPixels;                                    // 픽셀

        } else if ( "dpi".equalsIgnoreCase(type) ) {
            return dm.xdpi;                                                // Dpi (160dpi or 240dpi, 320dpi etc)

        } else if ( "inch".equalsIgnoreCase(type) ){
            return dm.widthPixels / dm.xdpi;                // 인치

        } else {
            return -1;
        }

    }


    public static int getPxFromDp(Context context, int dp) {

        Resources r = context.getResources();
        // applyDimension multiplies dp by the display density, and the cast truncates. For
        // example, 10 dp at density 2.625 gives 26.25, which becomes 26.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics()
        );
    }

    /**
     * @param context context
     * @param title title of dialog. set null if no title
     * @param message message of dialog
     * @param positiveBtn positiveBtn String
     * @param negativeBtn negativeBtn String. set null if no negative btn
     * @param listener listener. if negativeBtn exist, need to return btn type
     */

    public static void showDialog(Context context, String title, String message, String positiveBtn, String negativeBtn, final DialogButtonClickListener listener) {

        // The negative button is added only when negativeBtn is non-null. Each button calls the
        // listener, if there is one, before dismissing. Because the dialog is cancelable, back or
        // an outside touch closes it without calling the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alert;

        if (negativeBtn != null) {

            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, false);
                            }
                            dialog.dismiss();
                        }
                    });

        } else{

            builder.setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, true);
                            }
                            dialog.dismiss();
                        }
                    });
        }

        alert = builder.create();
        // Dialog buttons exist only after the dialog is shown, so their text color is set in the
        // show listener rather than right after create.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.blue_purple_4b2dee));

                if(negativeBtn != null) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.blue_purple_4b2dee));
                }
            }
        });

        if (title != null) {
            alert.setTitle(title);

        }

        // context must be an Activity for this cast to succeed. The dialog is skipped when that
        // Activity is finishing, so no window is attached to an Activity that is going away.
        if(!((Activity) context).isFinishing()) {
            alert.show();
        }

    }

    /**
     * Same flow as showDialog, except the back key and outside touches cannot close the dialog, so
     * only a button press dismisses it.
     */
    public static void showDialogNoOutsideTouch(Context context, String title, String message, String positiveBtn, String negativeBtn, final DialogButtonClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alert;

        if (negativeBtn != null) {

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, false);
                            }
                            dialog.dismiss();
                        }
                    });

        } else {

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(listener != null) {
                                listener.callback(dialog, true);
                            }
                            dialog.dismiss();
                        }
                    });
        }

        alert = builder.create();
        // Outside touches are blocked on the dialog itself as well as through the builder's
        // setCancelable(false).
        alert.setCanceledOnTouchOutside(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.blue_purple_4b2dee));

                if(negativeBtn != null) {
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.blue_purple_4b2dee));
                }
            }
        });
        if (title != null) {
            alert.setTitle(title);
        }

        if(!((Activity) context).isFinishing()) {
            alert.show();
        }
    }

    /**
     * service_type 1, 2 or 3 picks both the message texts and the SCBrowserCallUtil request run by
     * the yes button. For any other value, the layout's own texts stay and yes only dismisses the
     * dialog.
     */
    public static void showDialogInfoPercelService(Context context, int service_type, boolean flagDirect_value) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_2_white_btn, null);

        TextView infoTv = dialogLayout.findViewById(R.id.tv_process_msg);
        TextView infoTv2 = dialogLayout.findViewById(R.id.tv_process_1);
        TextView noBtn = dialogLayout.findViewById(R.id.tv_no);
        TextView yesBtn = dialogLayout.findViewById(R.id.tv_yes);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        final android.app.AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape and edges show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // The texts are set after show(). The views are already attached, so they update in place.
        if (service_type == 1) {
            infoTv.setText(context.getString(R.string.dialog_msg_info_about_parcel_service1));
            infoTv2.setText(context.getString(R.string.dialog_msg_info_process_1_1));

        } else if (service_type == 2) {
            infoTv.setText(context.getString(R.string.dialog_msg_info_about_parcel_service2));
            infoTv2.setText(context.getString(R.string.dialog_msg_info_process_1_2));

        } else if (service_type == 3) {
            infoTv.setText(context.getString(R.string.dialog_msg_info_about_parcel_service3));
            infoTv2.setText(context.getString(R.string.dialog_msg_info_process_1_2));
        }


        noBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });

        yesBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                SCBrowserCallUtil ut = new SCBrowserCallUtil(context);

                if (service_type == 1) {
                    ut.reqSensorRefill();

                } else if (service_type == 2) {
                    ut.reqCheckExact();

                } else if (service_type == 3) {
                    ut.reqService();
                }

                dialog.dismiss();
            }
        });
    }

    public interface DialogButtonClickListener {

        // positive btn clicked : true, negative btn clicked : false
        public void callback(DialogInterface dialog, boolean positive);
    }

    /**
     *
     * 1 btn for text dialog
     */
    public static AlertDialog showDialog1Btn(Context context, String message, DialogButtonClickListener dclListener) {

        // Inflated without a parent, so the layout's root attributes do not come from a container.
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_1_btn_re, null);

        TextView textTV = dialogLayout.findViewById(R.id.tv_detail_desc);
        TextView btnTV = dialogLayout.findViewById(R.id.tv_confirm);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();

        // If show() throws, the trace is printed and the dialog is still set up and returned.
        try {

            dialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }

        textTV.setText(message);

        // set button
        btnTV.setOnClickListener(view -> {
            // The dialog closes before the callback runs. The single button always reports false.
            dialog.dismiss();
            if ( dclListener != null ) {
                dclListener.callback(dialog, false);
            }
        });

        return dialog;

    }

    /**
     * 2 text 2 btn
     */
    public static android.app.AlertDialog showDialog2Text2Btn(Context context, String backBtnText, String confirmBtnText, String titleText, String message, String detailMsg,
                                                       DialogButtonClickListener dclListener) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_basic_2_text_2_btn, null);

        TextView confirmBtnTV = dialogLayout.findViewById(R.id.tv_right_btn);
        TextView backBtnTV = dialogLayout.findViewById(R.id.tv_left_btn);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        final android.app.AlertDialog dialog = builder.create();

        // Any exception from show() is ignored, and the buttons are still wired up.
        try {
            dialog.show();
        }catch (Exception e){

        }

        backBtnTV.setText(backBtnText);
        confirmBtnTV.setText(confirmBtnText);

        // set button
        backBtnTV.setOnClickListener(v -> {

            dialog.dismiss();
            if(dclListener != null) {
                dclListener.callback(dialog, false);
            }
        });

        confirmBtnTV.setOnClickListener(v -> {

            dialog.dismiss();
            if(dclListener != null) {
                dclListener.callback(dialog, true);
            }
        });

        return dialog;
    }


    /**
     * 인터넷 연결 체크
     * @param context
     * @return 연결 되어 있으면 true, 아니면 false
     */

    public static Boolean isNetWork(Context context){
        // Uses the per-type getNetworkInfo lookups for mobile, Wi-Fi and WiMAX. Any exception,
        // including a null Wi-Fi entry, makes the method return false.
        try {
            // 네트워크매니저
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);            // 모바일 : 0
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);                // WIFI : 1
            NetworkInfo wimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);            // WIMAX : 6

            boolean isWimaxConnect = false;
            // A missing WiMAX entry counts as not connected.
            if (wimax != null) {
                isWimaxConnect = wimax.isConnected();
            }

            if (mobile != null) {
                if(mobile.isConnected() || wifi.isConnected() || isWimaxConnect)
                    return true;

            } else {
                if(wifi.isConnected() || isWimaxConnect)
                    return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * open app setting page
     * @param activity
     */
    public static void startInstalledAppDetailsActivity(Activity activity){
        // A null activity makes this a no-op.
        if(activity == null){
            return;
        }

        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI with this app's package name opens this app's details page in system
        // settings.
        i.setData(Uri.parse("package:"+activity.getPackageName()));
        // The settings screen opens in its own task, is not kept in history and does not appear in
        // the recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }
}
