/*
 * Shows one stored test result and lets the user share it. onCreate decodes the TestData passed as
 * JSON, reloads it from the local repository when it already has an id, and fills in the date,
 * greeting, circle graph and reading. It also builds an off-screen share layout. When the screen
 * is opened right after a test, it saves the result, may upload it, listens for protocol
 * broadcasts and shows the history button. Sharing draws the graph and any attached images into
 * the share layout and saves it as a JPEG. It then hands the file to a chooser or an email screen.
 * A Comment result updates the record and saves it again.
 */
package com.tornevex.ketoscanmini.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.ImageInfoData;
import com.tornevex.ketoscanmini.Model.NewResultConvertModel;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.Renewal.CircleGraphView;
import com.tornevex.ketoscanmini.util.AppConstants;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single onClick handles share, email, back and history by comparing the clicked view's id, so a
 * new clickable view needs both setOnClickListener(this) and a branch there.
 */
public class NewResultDetailaActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = NewResultDetailaActivity.class.getSimpleName();
    /**
     * Intent extra key whose value is the JSON form of a TestData; onCreate decodes it with Gson.
     */
    public static final String EXTRA_MODE_TEST_DATA = "EXTRA_MODE_TEST_DATA";
    /**
     * Intent extra key for a boolean that marks a test just finished; when it is absent, the
     * activity treats the result as an old one.
     */
    public static final String EXTRA_IS_TEST_DONE = "EXTRA_IS_TEST_DONE";
    Context mContext;
    boolean isTestDone;
    TextView tvResultTopMsg, tvResultTopMsg1;
    String topText;

    CircleGraphView cgv;
    TextView tv_result_ppm;
    TextView tv_unit_ppm;


    RelativeLayout llShareView;

    LinearLayout ll_bottom_btn_view;
    LinearLayout ll_circle_addview_container;
    RelativeLayout layout_rl_top_navi;
    LinearLayout llResultView;

    /**
     * Created on the first setIndicatorViewPager call and emptied on later calls.
     */
    ArrayList<View> mIndicatorViews;
    /**
     * Pixel size used to lay out the detached share layout: setShareView sets it to the device
     * size, and shareResult recomputes the height before each capture.
     */
    int contentWidth;
    int contentHeight;

    ImageView ivShare, ivBack, ivEmail;
    ScrollView scrollView;

    /**
     * Copied from isTestDone in onCreate; moveHomeActivity reads it to decide whether leaving
     * needs confirmation.
     */
    boolean isTestResultMode = false;
    /**
     * A positive value becomes the top margin of the bottom comment view in the share layout; at 0
     * the layout's own margin stays.
     */
    int newMargin = 0;
    /**
     * Holds the last protocol command received. moveHomeActivity only asks for confirmation when
     * this equals "T11", so with no broadcast received since the result, leaving asks.
     */
    String mPreCommand = "T11";

    RelativeLayout rl_btn_history;
    LinearLayout mLayout_ll_graph_result;


    TestData testData;
    TestDataRepo mTestDataRepo;
    NewResultConvertModel newResultConvertModel;
    NewResultConvertModel curResultConvertModel;

    /**
     * Counts Glide callbacks, successes and failures alike, for the share in progress; shareResult
     * resets it to 0 before any load starts, and the share fires when it reaches the number of
     * image URLs.
     */
    int imageDrawCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result_a);
        this.mContext = this;

        mTestDataRepo = new TestDataRepo();

        Intent intent = getIntent();
        String testDataString = intent.getStringExtra(EXTRA_MODE_TEST_DATA);
        // Both flags come from the same extra and default to false.
        isTestResultMode = isTestDone = intent.getBooleanExtra(EXTRA_IS_TEST_DONE, false);
        MyLog.log(TAG, "onCreate isTestDone: " + isTestDone);


        // Decoded first so the id is known; an id of 0 means a fresh result that testDataUpload
        // will insert.
        testData = new Gson().fromJson(testDataString, TestData.class);


        // A nonzero id means the row already exists, so the database copy replaces the intent copy
        // and carries whatever was saved since, such as the comment, images and trigger id.
        if (testData.getId() != 0) {
            testData = mTestDataRepo.getTestData(testData.getId());
        }

        // Only logging is guarded here; a failure while reading the device name is logged and the
        // screen carries on.
        try {
            MyLog.log(TAG, "onCreate testData:: " + testData.getDevice_name());
            MyLog.log(TAG, "onCreate testDataString:: " + testDataString);
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }


        ll_bottom_btn_view = findViewById(R.id.ll_bottom_btn_view);
        layout_rl_top_navi = findViewById(R.id.layout_rl_top_navi);
        ivBack = findViewById(R.id.ivBack);
        ivShare = findViewById(R.id.ivShare);
        ivBack.setImageResource(R.drawable.back_icon);


        scrollView = findViewById(R.id.scrollView);
        llResultView = findViewById(R.id.llResultView);


        ivShare.setOnClickListener(this);
        ivBack.setOnClickListener(this);


        ivEmail = findViewById(R.id.ivEmail);
        ivEmail.setOnClickListener(this);


        ivBack.setVisibility(View.VISIBLE);
        ivShare.setVisibility(View.VISIBLE);
        ivEmail.setVisibility(View.VISIBLE);
        ivBack.setImageResource(R.drawable.back);
        ivShare.setImageResource(R.drawable.share);
        ivEmail.setImageResource(R.drawable.email_3x);


        rl_btn_history = findViewById(R.id.rl_btn_history);
        TextView tvDate = findViewById(R.id.tvDate);
        tvResultTopMsg = findViewById(R.id.tv_result_top_0);
        tvResultTopMsg1 = findViewById(R.id.tv_result_top_1);

        mLayout_ll_graph_result = findViewById(R.id.layout_ll_graph_result);

        cgv = findViewById(R.id.cgv);
        tv_result_ppm = findViewById(R.id.tv_result_ppm);
        tv_unit_ppm = findViewById(R.id.tv_unit_ppm);
        ll_circle_addview_container = findViewById(R.id.ll_circle_addview_container);


        // Korean and Japanese locales get a year-first pattern with day names from Locale.KOREA.
        // All other locales get an English month abbreviation first. setShareView repeats the same
        // choice for the share header.
        if (Locale.getDefault().getLanguage().equals("ko") ||
                Locale.getDefault().getLanguage().equals("ja")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA);
            tvDate.setText(dateFormat.format(testData.getTrigger_time()));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH);
            tvDate.setText(dateFormat.format(testData.getTrigger_time()));
        }

        // Stays null when the user has neither a nickname nor an email, or when the user lookup
        // throws; the greeting then shows no text.
        topText = null;
        try {
            // A non-empty nickname wins over the email; whichever is chosen fills the placeholder
            // in msg_result_name_guide.
            if (UserManager.getInstance().getUserData(mContext).getNickname() != null &&
                    UserManager.getInstance().getUserData(mContext).getNickname().length() != 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getNickname());
            } else if (UserManager.getInstance().getUserData(mContext).getEmail() != null &&
                    UserManager.getInstance().getUserData(mContext).getEmail().length() > 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getEmail());
            }
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }

        tvResultTopMsg.setText(topText);


        newResultConvertModel = new NewResultConvertModel(mContext);
        curResultConvertModel = new NewResultConvertModel(mContext);

        // The trigger amount is narrowed to float for the conversion model.
        newResultConvertModel.setData((float) testData.getTrigger_amount());

        // Order matters: the indicator container is reset first, the graph then waits for layout,
        // and setShareView needs testData already loaded for its date.
        setIndicatorViewPager();
        initGraph();

        setShareView();

        // Only a freshly finished test registers the protocol receiver, saves and possibly
        // uploads, and shows the history button; an old result shows none of these.
        if (isTestDone) {
            IntentFilter boardIntentFilter = new IntentFilter();
            boardIntentFilter.addAction("PROTOCOL_BROADCAST");
            // Not exported, so only broadcasts from inside the app reach this receiver; below API
            // 33 ContextCompat keeps it so with the app's own signature permission.
            ContextCompat.registerReceiver(this, protocolReceiver, boardIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            //테스트 결과를 업로드
            testDataUpload(true);


            // Shown only when the device is offline and server transfer is enabled; the dialog's
            // callback does nothing, so it only informs. The local save above has already happened
            // either way.
            if (!BaseApplication.isNetWork(mContext) && SharedPreferenceHelper.getServerTransfer(mContext)) {
                BaseApplication.showDialog(mContext, null, getString(R.string.msg_network_offline), getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean isRight) {

                    }
                });
            }


            rl_btn_history.setVisibility(View.VISIBLE);
            rl_btn_history.setOnClickListener(this);
        } else {
            rl_btn_history.setVisibility(View.GONE);
        }


        // Routes the system back gesture through moveHomeActivity, so it gets the same
        // confirmation rule as the back icon.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveHomeActivity();
            }
        });


    }

    /**
     * Drawing waits for the first layout pass that gives the graph a nonzero height, because the
     * height is not known yet in onCreate.
     */
    private void initGraph() {
        cgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //layout이 다 그려지면 데이터를 입력 해준다 onCreate에 기기 높이값을 얻어 오는 것을 방지 하기 위함
                int pointSize = -1;
                // Layout passes with height 0 are skipped, and the listener stays registered until
                // a real height arrives.
                if (cgv.getHeight() != 0) {
                    // First draw uses point size -1; the listener is removed right after, so this
                    // block runs only once.
                    cgv.drawGraph(mContext, pointSize);

                    cgv.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                    // The second draw is scheduled only while the activity is not finishing, 500
                    // ms after the first.
                    if (!isFinishing()) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startMoveGraphPoint();
                            }
                        }, 500);
                    }

                }
            }
        });
    }

    /**
     * Redraws with point size 40 and then shows the reading and its unit.
     */
    private void startMoveGraphPoint() {
        cgv.drawGraph(mContext, 40);

        // For "ug/L" and "ug/100mL", the amount is cut to an integer, so 12.7 shows as "12". Other
        // units show two decimals, so 0.456 shows as "0.46". The default locale decides the
        // decimal separator.
        if (testData.getWeight_unit().equals("ug/L") || testData.getWeight_unit().equals("ug/100mL")) {
            tv_result_ppm.setText("" + (int) testData.getTrigger_amount());
        } else {
            tv_result_ppm.setText(String.format("%.02f", testData.getTrigger_amount()));
        }

        tv_unit_ppm.setText(testData.getWeight_unit());
    }

    /**
     * On the first call it creates the list; on later calls it empties the list and removes every
     * child of the circle container. Failures during the reset are only logged.
     */
    private void setIndicatorViewPager() {
        if (mIndicatorViews == null) {
            mIndicatorViews = new ArrayList<>();
        } else {
            try {
                mIndicatorViews.clear();
                ll_circle_addview_container.removeAllViews();
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
            }
        }
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ivShare) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click ivShare");
            // Share and email take the same capture path; the flag only changes where the finished
            // JPEG goes.
            sendShareView(false);
        } else if (v.getId() == R.id.ivBack) {
            moveHomeActivity();
        } else if (v.getId() == R.id.ivEmail) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click ivEmail");
            sendShareView(true);
        } else if (v.getId() == R.id.rl_btn_history) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click rl_btn_history");
            // Opens the result list for a result, using REQ_CODE_RESULT_LIST as the request code.
            startActivityForResult(new Intent(mContext, ResultListActivity.class), AppConstants.REQ_CODE_RESULT_LIST);
        }
    }

    /**
     * The share layout is inflated without a parent and never attached to a window. It therefore
     * has no size until shareResult calls layout on it by hand.
     */
    private void setShareView() {
        llShareView = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.layout_new_share_view_re, null);

        MyLog.log(TAG, "contentWidth : " + contentWidth + " contentHeight: " + contentHeight);

        // The share width is always the full device width; the height set here is replaced in
        // shareResult.
        contentWidth = BaseApplication.DEVICE_WIDTH;
        contentHeight = BaseApplication.DEVICE_HEIGHT;


        TextView tvShareViewTopNavi = llShareView.findViewById(R.id.tvShareViewTopNavi);
        if (Locale.getDefault().getLanguage().equals("ko") ||
                Locale.getDefault().getLanguage().equals("ja")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA);
            tvShareViewTopNavi.setText(dateFormat.format(testData.getTrigger_time()));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH);
            tvShareViewTopNavi.setText(dateFormat.format(testData.getTrigger_time()));
        }


    }

    /**
     * From Android 12 (API 31) the share starts directly. Below that, TedPermission first asks for
     * storage read and write permissions and shares only when they are granted. A denial shows a
     * toast listing the denied permissions.
     */
    private void sendShareView(boolean isEmail) {
        MyLog.log(TAG, "sendShareView start");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            shareResult(isEmail);
        } else {
            TedPermission.create()
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            MyLog.log(TAG, "sendShareView onPermissionGranted ");

                            shareResult(isEmail);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            Toast.makeText(mContext, deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    /**
     * The progress indicator shown here is dismissed by shareView, or by the catch below when
     * setup throws.
     */
    private void shareResult(boolean isEmail) {
        MyLog.log(TAG, "shareResult start");
        contentHeight = 0;
        ProgressShow();

        // A click calls this on the main thread, so runOnUiThread runs its block at once, inside
        // this try. The Glide and Handler callbacks run later, outside it.
        try {
            LinearLayout ll_share_image_container = llShareView.findViewById(R.id.ll_share_image_container);
            ImageView ivFoodResult = llShareView.findViewById(R.id.iv_food_result);

            // The share layout has three fixed image slots, filled in URL order.
            ArrayList<ImageView> imageViews = new ArrayList<>();
            ImageView iv_0 = llShareView.findViewById(R.id.iv_0);
            ImageView iv_1 = llShareView.findViewById(R.id.iv_1);
            ImageView iv_2 = llShareView.findViewById(R.id.iv_2);
            imageViews.add(iv_0);
            imageViews.add(iv_1);
            imageViews.add(iv_2);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Copies the on-screen graph area into the share layout as a bitmap, so the
                    // shared image matches what the user sees.
                    Bitmap gBitmap = getViewBitmap(mLayout_ll_graph_result);
                    ImageView iv_result_graph_view = llShareView.findViewById(R.id.iv_result_graph_view);

                    iv_result_graph_view.setImageBitmap(gBitmap);
                    // The share height is the top bar plus the result view, less 30 dp when the
                    // circle container is visible. For example, 150 + 1200 px, with 30 dp equal to
                    // 90 px, gives 1260 px.
                    contentHeight = layout_rl_top_navi.getHeight() + llResultView.getHeight();
                    if (ll_circle_addview_container.getVisibility() == View.VISIBLE) {
                        contentHeight = contentHeight - BaseApplication.getPxFromDp(mContext, 30) ;
                    }

                    imageDrawCount = 0;
                    // Gives the detached share layout its size; getViewBitmap later reads this
                    // width and height.
                    llShareView.layout(0, 0, contentWidth, contentHeight);
                    LinearLayout ll_bottom_comment_view = llShareView.findViewById(R.id.ll_bottom_comment_view);

                    if (newMargin > 0) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                                ll_bottom_comment_view.getLayoutParams();
                        lp.setMargins(0, newMargin, 0, 0);

                    }


                    if (testData.getImage_url() != null && testData.getImage_url().size() > 0) {

                        // Slots beyond the number of URLs are hidden, so with two URLs iv_0 and
                        // iv_1 show and iv_2 is gone.
                        for (int i = 0; i < imageViews.size(); i++) {
                            if (i > testData.getImage_url().size() - 1) {
                                imageViews.get(i).setVisibility(View.GONE);
                            } else {
                                imageViews.get(i).setVisibility(View.VISIBLE);
                            }
                        }

                        for (int i = 0; i < testData.getImage_url().size(); i++) {

                            ll_share_image_container.setVisibility(View.VISIBLE);

                            ImageView imageView = imageViews.get(i);



                            // Each image gets the device width split evenly, less 4 dp per image
                            // and another 4 dp. For example, 1080 px, two images and 4 dp = 12 px
                            // give 540 − 24 − 12 = 504 px.
                            float imageWidth = BaseApplication.DEVICE_WIDTH / testData.getImage_url().size()
                                    - (BaseApplication.getPxFromDp(mContext, 4) * testData.getImage_url().size())
                                    - BaseApplication.getPxFromDp(mContext, 4);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                            layoutParams.setMargins(BaseApplication.getPxFromDp(mContext, 4), 0, 0, 0);
                            imageView.setLayoutParams(layoutParams);
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            MyLog.log(TAG, "shareResult img width : " + imageWidth + " ,imageDrawCount: " + imageDrawCount + " url:" + testData.getImage_url().get(i).getUrl());
                            // Glide loads each URL asynchronously and calls back on the main
                            // thread. The loads can finish in any order, so completion is tracked
                            // by the shared counter rather than by the loop index.
                            Glide.with(mContext).asBitmap().load(testData.getImage_url().get(i).getUrl()).into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(resource);
                                    imageDrawCount++;


                                    MyLog.log(TAG, "shareResult glide getBitmap : height: " + imageView.getHeight()
                                            + " ,width : " + imageView.getWidth() + " ,imageDrawCount: " + imageDrawCount + " ,byteCount:" + resource.getByteCount());

                                    // The share starts only once every URL has delivered a bitmap
                                    // or failed. Each callback increments the counter, so the last
                                    // one to arrive triggers it.
                                    if (imageDrawCount == testData.getImage_url().size()) {
                                        // The share runs 50 ms after the last image is set, on the
                                        // main thread.
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            MyLog.log(TAG, "shareResult: imageView getChildCount(): " + ll_share_image_container.getChildCount() + "  height: " + imageView.getHeight() + " ,width : " + imageView.getWidth());
                                            shareView(isEmail, llShareView, "ketoscanSmart.jpeg");
                                        }, 50);
                                    }
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    // An image that cannot be loaded leaves its slot empty but is
                                    // counted, so the share still goes ahead.
                                    imageDrawCount++;
                                    if (imageDrawCount == testData.getImage_url().size()) {
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> shareView(isEmail, llShareView, "ketoscanSmart.jpeg"), 50);
                                    }
                                }
                            });
                        }

                    } else {
                        // With no images, the image strip is hidden. If the bottom comment view
                        // has no height yet, 16 dp is added and the layout is redone before
                        // capture.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            ll_share_image_container.setVisibility(View.GONE);
                            if (ll_bottom_comment_view.getHeight() == 0) {
                                contentHeight = contentHeight + BaseApplication.getPxFromDp(mContext, 16);
                                llShareView.layout(0, 0, contentWidth, contentHeight);
                            }
                            shareView(isEmail, llShareView, "ketoscanSmart.jpeg");
                        }, 50);
                    }


                }
            });

        } catch (Exception e) {
            // A setup failure only closes the progress indicator; nothing is shared.
            ProgressDissMiss();
        }
    }

    /**
     * Captures the given view and writes it to a folder under app-private storage, creating that
     * folder when missing. A fixed file name means each share overwrites the previous image.
     */
    void shareView(boolean isEmail, View view, String saveFileName) {
        // 공유하기 동작 method
        MyLog.log(TAG, "shareView start");
        String savePath = mContext.getFilesDir() + "/ketoscanMini";
        File f = new File(savePath);
        if (!f.isDirectory()) {
            f.mkdirs();
            MyLog.log(TAG, "mkdir savePath: " + savePath);
        } else {
            MyLog.log(TAG, "f isDirectory savePath: " + savePath);
        }

        Bitmap shareViewBitmap = getViewBitmap(view);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath + "/" + saveFileName);
            // JPEG at quality 80.
            shareViewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The progress indicator closes whether or not the write succeeded.
        ProgressDissMiss();
        File file = new File(f, saveFileName);
        if (!isEmail) {

            // The authority is the package name plus ".provider"; FileProvider throws unless a
            // provider with that authority is declared and its paths cover this folder.
            Uri fileUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getPackageName() + ".provider",
                    file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Sends the image through a system chooser, with the content URI as the stream extra.
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(intent, "Choose"));
        } else {
            MyLog.log(TAG, "share img path: " + file.getPath());
            // The email path passes the absolute file path, not a content URI, under
            // "IMAGE_FILE_URL".
            Intent intent = new Intent(mContext, EmailShareActivity.class);
            intent.putExtra("IMAGE_FILE_URL", file.getPath());
            startActivity(intent);
        }
    }

    /**
     * Renders any view at its current width and height. It re-measures the view with exact specs
     * and lays it out at the origin, which lets the detached share layout draw. A width or height
     * of 0 makes createBitmap throw. ARGB_8888 uses 4 bytes per pixel, so 1080×1260 takes about
     * 5.4 MB.
     */
    Bitmap getViewBitmap(View v){
        int width = v.getWidth();
        int height = v.getHeight();

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        //Cause the view to re-layout
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        //Create a bitmap backed Canvas to draw the view into
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.draw(c);
        return b;
    }


    /**
     * Only the ActivityType.Comment request is handled, and only on RESULT_OK, where the returned
     * intent is read without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ActivityType.Comment.getValue()) {
            if (resultCode == RESULT_OK) {
                String testDataString = data.getStringExtra("EXTRA_TEST_DATA");
                TestData newTestData = new Gson().fromJson(testDataString, TestData.class);
                // Only the two calorie fields are copied from the returned TestData; the rest of
                // the record stays as loaded.
                testData.setCalorieminus(newTestData.getCalorieminus());
                testData.setCalorieplus(newTestData.getCalorieplus());

                String comment = data.getStringExtra("EXTRA_COMMENT_STRING");
                ArrayList<UrlData> image_url;
                // The uploaded images are rebuilt into UrlData entries, and null or blank URIs are
                // dropped. For example, "a", " " and null give one entry. A missing list leaves an
                // empty image list, which clears the images.
                ArrayList<ImageInfoData> urlList = (ArrayList<ImageInfoData>) data.getSerializableExtra("UPLOADED_URL_LIST");
                image_url = new ArrayList<>();
                if (urlList != null) {
                    for (int i = 0; i < urlList.size(); i++) {
                        UrlData item = new UrlData();
                        try {

                            String urlString = urlList.get(i).getUri();
                            MyLog.log(TAG, "onActivityResult urlString: " + urlString);
                            if (urlString != null && urlString.trim().length() > 0) {
                                item.setUrl(urlString);
                                image_url.add(item);
                            }
                        } catch (Exception e) {
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                        }
                    }
                }

                testData.setComment(comment);
                testData.setImage_url(image_url);

                // The circle container is reset, then the edited record is saved and, if it
                // already has a trigger id, sent to the server.
                setIndicatorViewPager();
                testDataUpload(false);

            }

        }

    }

    /**
     * Saves the record locally and then decides whether to send it. For a just-finished test, the
     * weight unit is first overwritten with the unit from preferences.
     */
    private void testDataUpload(boolean isnewTest) {
        if (isTestDone) {
            try {
                testData.setWeight_unit(SharedPreferenceHelper.getAlcoUnit(mContext));
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }
        }

        MyLog.log(TAG, "testDataUpload() 로컬 testData.getId(): " + testData.getId());

        // An id of 0 means the row does not exist yet, so it is inserted and the new key is kept.
        // That key lets a later edit update the same row instead of inserting a duplicate.
        if (testData.getId() == 0) {
            //신규테스트
            long pk = mTestDataRepo.insert(testData);
            testData.setId(pk);
        } else { //기존 comment, image_url 만 변경

            mTestDataRepo.update(testData);
        }

        //서버에 올라간 데이터 수정이거나 신규 테스트에 서버전송 체크 시
        if (((!isnewTest && testData.getTrigger_id() != null && testData.getTrigger_id().trim().length() != 0) ||
                (isnewTest && SharedPreferenceHelper.getServerTransfer(mContext)))) {
            MyLog.d("testDataUpload() 실행 testData:: " + testData.toString());


            // The API path is set on the object that is sent.
            testData.setApiuri("/v3.0/trigger/alco");
            ApiClient.instance().insertAndUpdateAlco(testData).enqueue(new Callback<ApiModel<TestData>>() {
                @Override
                public void onResponse(Call<ApiModel<TestData>> call, Response<ApiModel<TestData>> response) {
                    // On success, the server's trigger id is stored in the record and the
                    // database, so later edits qualify for upload. A failed call changes nothing.
                    if (response.body() != null && response.body().success) {
                        //테스트 업로드 성공시 trigger_id 값 저장
                        testData.setTrigger_id(response.body().data.getTrigger_id());
                        mTestDataRepo.updatetriggeridbyid(testData);
                    }
                }

                @Override
                public void onFailure(Call<ApiModel<TestData>> call, Throwable t) {

                }
            });

            if (isTestDone) {
                try {
                    testData.setWeight_unit(SharedPreferenceHelper.getAlcoUnit(mContext));
                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }
            }
        } else {
            MyLog.e("testDataUpload() 서버꺼짐 설정으로 미실행");
        }
    }


    void moveHomeActivity() {
        // Leaves at once unless the last command was "T11". Then, in test result mode, it leaves
        // only when the dialog's right button is pressed.
        if (!mPreCommand.equals("T11")) {
            setResult(RESULT_OK);
            finish();
        } else if (isTestResultMode) {
            BaseApplication.showDialog(mContext, null, getString(R.string.msg_ready_device), getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                @Override
                public void callback(DialogInterface dialog, boolean isRight) {
                    if (isRight) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is registered only for a just-finished test; in other cases Android
            // throws here, and the exception is only logged.
            unregisterReceiver(protocolReceiver);

        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
        }
    }


    /**
     * Listens for PROTOCOL_BROADCAST while a just-finished test is shown.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            // Null or empty commands are ignored and do not change mPreCommand.
            if (command == null || command.isEmpty()) {
                return;
            }
            // Every non-empty command is remembered before branching, so any command other than
            // "T11" lets moveHomeActivity leave without asking.
            mPreCommand = command;
            // Branches on the first byte of the command's encoded form; only one value is handled,
            // and all others are only recorded.
            switch (command.getBytes()[0]) {
                // Test
                case 0x54: {
                    try {
                        // When DEVICE_OFF is set, a dialog asks the user. Accepting calls
                        // finishAffinity, which closes this activity and the ones below it in the
                        // task with the same affinity.
                        if (intent.getBooleanExtra("DEVICE_OFF", false) == true) {
                            try {
                                BaseApplication.showDialog(mContext, null, getString(R.string.msg_device_off), getString(R.string.label_accept), getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                                    @Override
                                    public void callback(DialogInterface dialogInterface, boolean isOK) {
                                        if (isOK) {
                                            finishAffinity();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                            }

                        }
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                    }
                }
                break;
            }
        }
    };


}
