/*
 * Shows one test result and lets the user annotate, store, upload and share it. onCreate reads a
 * TestData passed as JSON and reloads it from TestDataRepo when it has a nonzero id. It then fills
 * the header, comment, calorie, food and image sections, and animates the circle graph from level
 * 0 up to the result's level before the final values fade in. When opened right after a test, it
 * also registers a receiver for device commands and saves and uploads the result through
 * testDataUpload. The comment screen's result updates testData, redraws the sections and uploads
 * again. Sharing draws an off-screen layout with snapshots and loaded images into a JPEG.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.tornevex.ketoscanmini.Adapter.ImagePagerAdapter;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Helper.CommonUtils;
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
import com.tornevex.ketoscanmini.views.ResultExtraViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewResultDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag passed to MyLog.log throughout this class.
     */
    private static final String TAG = NewResultDetailActivity.class.getSimpleName();
    View layout_result_extra;
    LinearLayout ll_bottom_btn_view;
    RelativeLayout layout_rl_top_navi, rlComment, rl_btn_history;
    ImageView ivBack, ivShare, ivEmail;
    CircleGraphView cgv;
    TestDataRepo mTestDataRepo;
    TestData testData;
    NewResultConvertModel newResultConvertModel;
    NewResultConvertModel curResultConvertModel;
    ScrollView scrollView;
    LinearLayout llResultView, ll_bottom_comment_view, mLayout_ll_graph_result, ll_vp_container, ll_circle_addview_container;
    RelativeLayout llShareView;
    TextView tv_result_ppm, tv_result_word_1, tv_result_word_2, tv_result_level, tv_result_g_hour, mTv_comment_result, mTv_cal_result;
    TextView tvResultTopMsg, tvResultTopMsg1;
    ViewPager vp_images;
    ImagePagerAdapter imagePagerAdapter;
    /**
     * Set from EXTRA_IS_TEST_DONE and cleared by the first upload response, whether it succeeds or
     * fails. While it is true, testDataUpload refills weight, unit, the fatsecret flag and missing
     * burned calories.
     */
    boolean isTestDone;
    public static final String EXTRA_MODE_TEST_DATA = "EXTRA_MODE_TEST_DATA";
    public static final String EXTRA_IS_TEST_DONE = "EXTRA_IS_TEST_DONE";
    /**
     * Copy of the same extra that is never cleared. The bottom padding and the back-button
     * confirmation keep the after-test behaviour even once isTestDone has gone false.
     */
    boolean isTestResultMode = false;
    /**
     * Backing list handed to ImagePagerAdapter. Later refreshes clear and refill this same list so
     * the adapter keeps its reference.
     */
    ArrayList<UrlData> mImageUrlList;
    /**
     * One inflated indicator dot per image, filled only when there are two or more images.
     * onPageSelected walks it to highlight the current page.
     */
    ArrayList<View> mIndicatorViews;
    /**
     * Top margin that pushes the bottom comment view toward the screen bottom. It stays 0 until
     * setAdjustScrollViewSize computes it, and shareResult reuses it only when it is positive.
     */
    int newMargin = 0;
    /**
     * Level the graph point is drawn at. It starts at 0, climbs by one per animation step and is
     * left at the goal level afterwards.
     */
    int curLevel = 0;
    /**
     * Running ppm shown during the animation. Because it is an int, each += of the float ppmUnit
     * truncates the sum.
     */
    int curPpm = 0;
    /**
     * Size the off-screen share layout is laid out at: the device width, and a height measured
     * from the on-screen content in shareResult.
     */
    int contentWidth;
    int contentHeight;
    /**
     * Ppm added per animation step, computed as the result's ppm divided by its level.
     */
    float ppmUnit = 0F;
    /**
     * Number of share images loaded or failed so far. Sharing waits until this equals the image
     * count.
     */
    int imageDrawCount;
    /**
     * Last command received by protocolReceiver. It starts at "U11", so moveHomeActivity takes its
     * confirmation branch until some other command arrives.
     */
    String mPreCommand = "U11";

    Context mContext;

    /**
     * Setup order matters: setComment must run before setFoodView, which can only turn the bottom
     * comment view on. setShareView must run before any share, because shareResult reads
     * llShareView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result_re);
        mContext = this;

        mTestDataRepo = new TestDataRepo();
        Intent intent = getIntent();
        // Callers must pass EXTRA_MODE_TEST_DATA, since every step below dereferences the parsed
        // testData. Both flags default to false when the boolean extra is absent.
        String testDataString = intent.getStringExtra(EXTRA_MODE_TEST_DATA);
        isTestResultMode = isTestDone = intent.getBooleanExtra(EXTRA_IS_TEST_DONE, false);
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onCreate isTestDone: " + isTestDone);
        testData = new Gson().fromJson(testDataString, TestData.class);
        // An id of 0 means the record is not stored yet; testDataUpload inserts it later. Any
        // other id replaces the passed copy with the stored row.
        if (testData.getId() != 0) {
            testData = mTestDataRepo.getTestData(testData.getId());
        }

        // Only logging is wrapped, so a failure while building the log text is recorded without
        // stopping onCreate.
        try {
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onCreate testData:: " + testData.getDevice_name());
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onCreate testDataString:: " + testDataString);
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e);
        }


        ll_bottom_btn_view = findViewById(R.id.ll_bottom_btn_view);

        layout_rl_top_navi = findViewById(R.id.layout_rl_top_navi);
        rlComment = findViewById(R.id.rlComment);
        ivBack = findViewById(R.id.ivBack);
        ivShare = findViewById(R.id.ivShare);
        ivBack.setImageResource(R.drawable.back_icon);

        scrollView = findViewById(R.id.scrollView);
        llResultView = findViewById(R.id.llResultView);

        ivShare.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlComment.setOnClickListener(this);

        ivEmail = findViewById(R.id.ivEmail);
        ivEmail.setOnClickListener(this);


        ivBack.setVisibility(View.VISIBLE);
        ivShare.setVisibility(View.VISIBLE);
        ivEmail.setVisibility(View.VISIBLE);

        // These resources replace the back icon set a few lines earlier, so they are the ones that
        // show.
        ivBack.setImageResource(R.drawable.back);
        ivShare.setImageResource(R.drawable.share);
        ivEmail.setImageResource(R.drawable.email_3x);


        rl_btn_history = findViewById(R.id.rl_btn_history);

        TextView tvDate = findViewById(R.id.tvDate);
        tvResultTopMsg = findViewById(R.id.tv_result_top_0);
        tvResultTopMsg1 = findViewById(R.id.tv_result_top_1);

        ll_bottom_comment_view = findViewById(R.id.ll_bottom_comment_view);
        ll_bottom_comment_view.setOnClickListener(this);

        mLayout_ll_graph_result = findViewById(R.id.layout_ll_graph_result);
        cgv = findViewById(R.id.cgv);
        tv_result_ppm = findViewById(R.id.tv_result_ppm);
        tv_result_g_hour = findViewById(R.id.tv_result_g_hour);
        tv_result_word_1 = findViewById(R.id.tv_result_word_1);
        tv_result_word_2 = findViewById(R.id.tv_result_word_2);
        tv_result_level = findViewById(R.id.tv_result_level);

        ll_vp_container = findViewById(R.id.ll_vp_container);
        vp_images = findViewById(R.id.vp_images);
        ll_circle_addview_container = findViewById(R.id.ll_circle_addview_container);

        mTv_comment_result = findViewById(R.id.tv_comment_result);
        mTv_cal_result = findViewById(R.id.tv_cal_result);
        layout_result_extra = findViewById(R.id.layout_result_extra);
        // Korean and Japanese locales get the year-first pattern formatted with Locale.KOREA.
        // Every other language gets the month-name pattern in English. setShareView applies the
        // same rule to the shared image's header.
        if(Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            tvDate.setText(new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA).format(testData.getTrigger_time()));
        } else {
            tvDate.setText(new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH).format(testData.getTrigger_time()));
        }



        // Stays null when the user has neither nickname nor email, or when reading the user data
        // throws. The line is then hidden, and the layout listener stops waiting for its height.
        topText = null;
        try {
            // A non-empty nickname is preferred. The email is used only when the nickname is null
            // or empty.
            if (UserManager.getInstance().getUserData(mContext).getNickname() != null && UserManager.getInstance().getUserData(mContext).getNickname().length() != 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getNickname());
            } else if (UserManager.getInstance().getUserData(mContext).getEmail() != null && UserManager.getInstance().getUserData(mContext).getEmail().length() > 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getEmail());
            }
        } catch(Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e);
        }

        if(topText != null) {
            tvResultTopMsg.setText(topText);
        } else {
            tvResultTopMsg.setVisibility(View.GONE);
        }
        // Built the same way as in setWeight, which rebuilds it after the comment screen returns.
        // A weight of 0 adds no weight part.
        resultTopGuideLine2 = null;
        if(testData.getWeight() != 0) {
            resultTopGuideLine2 = getString(R.string.weight) + " : " + testData.getWeight() + testData.getWeight_unit();
        }
        // An empty body fat value, "0" or "0.0" is left out. With weight 70 and unit "kg" plus body fat
        // "20", the line reads "<weight> : 70.0kg, <body fat> : 20%".
        if(testData.getBodyfat() != null && testData.getBodyfat().length() != 0 && !"0".equals(testData.getBodyfat()) && !"0.0".equals(testData.getBodyfat())) {
            String resultTopGuideLine1 = getString(R.string.private_label_body_fat) + " : " + testData.getBodyfat() + "%";
            if(resultTopGuideLine2 != null) {
                resultTopGuideLine2 = resultTopGuideLine2 + ", " + resultTopGuideLine1;
            } else {
                resultTopGuideLine2 = resultTopGuideLine1;
            }
        }
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] resultTopGuideLine2: " + resultTopGuideLine2);
        // The line shows only when there is text and the weight-show preference is on; otherwise
        // it is hidden.
        if(resultTopGuideLine2 != null) {
            if(SharedPreferenceHelper.getWeightShow(mContext)) {
                tvResultTopMsg1.setVisibility(View.VISIBLE);
                tvResultTopMsg1.setText(resultTopGuideLine2);
            } else {
                tvResultTopMsg1.setVisibility(View.GONE);
            }

        } else {
            tvResultTopMsg1.setVisibility(View.GONE);
        }

        // Two converters: newResultConvertModel holds the final amount, and curResultConvertModel
        // is reloaded with each intermediate ppm while the graph animates.
        newResultConvertModel = new NewResultConvertModel(mContext);
        curResultConvertModel = new NewResultConvertModel(mContext);
        newResultConvertModel.setData((float) testData.getTrigger_amount());

        setComment();

        setFoodView();

        // Hides the level and both message lines until setTestDataViewsDone reveals them at the
        // end of the animation.
        initTestDataViews();
        setViewPagerViews();
        setIndicatorViewPager();
        initGraph();

        setShareView();

        // Only a fresh result registers the receiver, stores and uploads, and shows the history
        // button.
        if (isTestDone) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("PROTOCOL_BROADCAST");

            // The receiver is registered as not exported, so only broadcasts from this app reach
            // it; below API 33 ContextCompat keeps it so with the app's own signature permission.
            ContextCompat.registerReceiver(this, protocolReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Saves locally first, inserting when the id is 0. It uploads only if the
            // server-transfer preference is on.
            testDataUpload(true);
            // The offline notice appears only when transfer is enabled. Its callback does nothing,
            // and the upload attempt made just before still reports through onFailure.
            if(!BaseApplication.isNetWork(mContext)) {
                if(SharedPreferenceHelper.getServerTransfer(mContext)) {
                    BaseApplication.showDialog(mContext, null, getString(R.string.msg_network_offline), getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                        @Override
                        public void callback(DialogInterface dialog, boolean confirm) {
                        }
                    });
                }
            }
            rl_btn_history.setVisibility(View.VISIBLE);
            rl_btn_history.setOnClickListener(this);
        } else {
            rl_btn_history.setVisibility(View.GONE);
        }


        // The system back action goes through the same moveHomeActivity path as the back icon.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveHomeActivity();
            }
        });

    }

    /**
     * Read later by the layout listener in setAdjustScrollViewSize to decide whether the header
     * lines must be laid out before it measures.
     */
    String topText;
    String resultTopGuideLine2;


    /**
     * With at least one image, it shows the pager, the container and the indicator row, and any
     * tap opens the comment screen. Without images, all three are hidden. Each call ends by
     * registering a new one-shot layout listener.
     */
    private void setViewPagerViews() {
        if (testData.getImage_url() != null && testData.getImage_url().size() > 0) {
            ll_vp_container.setVisibility(View.VISIBLE);
            vp_images.setVisibility(View.VISIBLE);
            ll_vp_container.setOnClickListener(v -> {
                moveCommentActivity();
            });

            // The adapter is created once. Later calls refill mImageUrlList in place and notify
            // the adapter instead of replacing it.
            if (imagePagerAdapter == null) {
                mImageUrlList = new ArrayList<>();
                mImageUrlList.addAll(testData.getImage_url());
                imagePagerAdapter = new ImagePagerAdapter(mContext, mImageUrlList, () -> {
                    moveCommentActivity();
                });
                vp_images.setAdapter(imagePagerAdapter);
            } else {
                mImageUrlList.clear();
                mImageUrlList.addAll(testData.getImage_url());
                imagePagerAdapter.notifyDataSetChanged();
            }
            ll_circle_addview_container.setVisibility(View.VISIBLE);
            vp_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Highlights the dot whose index matches the selected page and greys the rest.
                    // With a single image, mIndicatorViews is empty and nothing changes.
                    for (int curSelect = 0; curSelect < mIndicatorViews.size(); curSelect++) {
                        if (curSelect == i) {
                            ((ImageView) mIndicatorViews.get(curSelect).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_white);
                        } else {
                            ((ImageView) mIndicatorViews.get(curSelect).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_grey_cdcd);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        } else {
            ll_vp_container.setVisibility(View.GONE);
            vp_images.setVisibility(View.GONE);
            ll_circle_addview_container.setVisibility(View.GONE);
        }

        setAdjustScrollViewSize();
    }

    /**
     * Waits for a layout pass in which the result view, the graph, both word lines and at least
     * one of the pager, comment or calorie views have nonzero heights. The header lines must also
     * be laid out when they have text. Only then does it remove itself and measure, so sizes come
     * from the laid-out content.
     */
    private void setAdjustScrollViewSize() {
        llResultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (llResultView.getHeight() != 0) {
                    if (vp_images.getHeight() != 0 || mTv_comment_result.getHeight() != 0 || mTv_cal_result.getHeight() != 0) {
                        if (cgv.getHeight() != 0 && tv_result_word_1.getHeight() != 0 && tv_result_word_2.getHeight() != 0) {
                            if (topText != null && tvResultTopMsg.getHeight() == 0) {
                                return;
                            }
                            if (resultTopGuideLine2 != null && tvResultTopMsg1.getHeight() == 0) {
                                return;
                            }

                            llResultView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Free space left below the content, plus 6 dp. For example, a 2000 px
                            // screen with a 150 px bar, 1500 px of content and 6 dp = 18 px gives
                            // 368 px.
                            newMargin = BaseApplication.DEVICE_HEIGHT - layout_rl_top_navi.getHeight() - llResultView.getHeight() + BaseApplication.getPxFromDp(mContext, 6);
                            MyLog.log(TAG, "setAdjustScrollViewSize isTestDone: " + isTestDone);
                            // After a test, the content only gets 54 dp of bottom padding.
                            // Otherwise a positive margin pushes the bottom comment view down by
                            // the free space.
                            if (isTestResultMode) {
                                MyLog.log(TAG, "ll_bottom_comment_view setAdjustScrollViewSize VISIBLE: " + ll_bottom_comment_view.getVisibility());
                                llResultView.setPadding(0, 0, 0, BaseApplication.getPxFromDp(mContext, 54));
                            } else {
                                if (newMargin > 0) {
                                    ((LinearLayout.LayoutParams) ll_bottom_comment_view.getLayoutParams()).setMargins(0, newMargin, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws the graph once it has a height, then removes the listener so this runs once. The
     * count-up starts 500 ms later unless the activity is already finishing.
     */
    private void initGraph() {
        cgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cgv.getHeight() != 0) {
                    cgv.drawGraph(mContext, -1);
                    cgv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!isFinishing()) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            startMoveGraphPoint();
                        }, 500);
                    }

                }
            }
        });
    }

    /**
     * Each call draws the point at curLevel. While curLevel is below the goal, it posts a 40 ms
     * step that increments curLevel, calls itself again and shows the intermediate ppm. The step
     * that reaches the goal shows the final values instead. For a goal level of 3, levels 0, 1, 2
     * and 3 are drawn about 40 ms apart. A goal level of 0 skips the animation and goes straight
     * to the final values.
     */
    private void startMoveGraphPoint() {
        float goalPpm = (float) testData.getTrigger_amount();
        int goalLevel = cgv.getLevel(goalPpm);
        MyLog.log(TAG, "goalLevel: " + goalLevel + " goalPpm:" + goalPpm + " curLevel: " + curLevel);

        // For example, 30 ppm at level 5 gives 6 per step, so curPpm shows 6, 12, 18 and 24 before
        // the final step.
        ppmUnit = goalPpm / ((float) goalLevel);
        curPpm += ppmUnit;

        cgv.drawGraph(mContext, curLevel);
        if (goalLevel == 0) {
            setTestDataViewsDone();
        } else {
            if (curLevel < goalLevel) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    curLevel++;
                    MyLog.log(TAG, "in handler goalLevel: " + goalLevel + " goalPpm:" + goalPpm + " curLevel: " + curLevel);
                    startMoveGraphPoint();

                    // The final step shows the exact values from newResultConvertModel and resets
                    // the step fields, while curLevel stays at the goal.
                    if (curLevel == goalLevel) {
                        setTestDataViewsDone();
                        ppmUnit = 0F;
                        curPpm = 0;
                    } else {
                        setTestDataViewsDone(curPpm);
                    }
                }, 40);
            }
        }
    }

    /**
     * Shows one animation frame. The ppm, the rate text and the level badge come from
     * curResultConvertModel loaded with the running ppm. The two message texts are already set
     * from the final model but stay invisible until the final step. A ppm of 10 or more is rounded
     * through getRoundNum, and smaller values print as the raw float, e.g. "3.5".
     */
    private void setTestDataViewsDone(float ppm) {
        runOnUiThread(() -> {
            curResultConvertModel.setData(ppm);

            float changePpm = curResultConvertModel.getPpm();
            if(changePpm >= 10) {
                tv_result_ppm.setText("" + BaseApplication.getRoundNum(changePpm));
            } else {
                tv_result_ppm.setText("" + changePpm);
            }
            tv_result_g_hour.setText(Html.fromHtml(curResultConvertModel.getFlphAText()));

            tv_result_word_1.setText(newResultConvertModel.getPpmResultMsgTitle());
            tv_result_word_2.setText(newResultConvertModel.getPpmResultMsg());

            tv_result_level.setText(curResultConvertModel.getLevelString());
            tv_result_level.setVisibility(View.VISIBLE);
            // Badge colour by level: 11 is yellow, 12 is red, 0 and 1 are grey, and any other
            // level is purple. setTestDataViewsDone() uses the same mapping.
            if(curResultConvertModel.getLevel() == 11) {
                tv_result_level.setBackgroundResource(R.drawable.re_bg_yellow_radi_5);
            } else if(curResultConvertModel.getLevel() == 12) {
                tv_result_level.setBackgroundResource(R.drawable.re_bg_red_radi_5);
            } else {
                if (curResultConvertModel.getLevel() == 0 || curResultConvertModel.getLevel() == 1) {
                    tv_result_level.setBackgroundResource(R.drawable.re_bg_grey_radi_5);
                } else {
                    tv_result_level.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                }
            }


        });
    }

    private void initTestDataViews() {
        tv_result_level.setVisibility(View.INVISIBLE);
        tv_result_word_1.setVisibility(View.INVISIBLE);
        tv_result_word_2.setVisibility(View.INVISIBLE);
    }

    /**
     * Final frame. It fills every value from the final model, shows the badge and fades the two
     * message lines in. Each fade lasts 1 s; the second starts 500 ms later, and fillAfter keeps
     * both fully opaque afterwards.
     */
    private void setTestDataViewsDone() {
        MyLog.log(TAG, "setTestDataViewsDone \uc2e4\ud589");

        runOnUiThread(() -> {
            float changePpm = newResultConvertModel.getPpm();
            if(changePpm >= 10) {
                tv_result_ppm.setText("" + BaseApplication.getRoundNum(changePpm));
            } else {
                tv_result_ppm.setText("" + changePpm);
            }

            tv_result_g_hour.setText(Html.fromHtml(newResultConvertModel.getFlphAText()));

            tv_result_level.setText(newResultConvertModel.getLevelString());
            tv_result_level.setVisibility(View.VISIBLE);

            tv_result_word_1.setText(newResultConvertModel.getPpmResultMsgTitle());
            tv_result_word_2.setText(newResultConvertModel.getPpmResultMsg());

            if(newResultConvertModel.getLevel() == 11) {
                tv_result_level.setBackgroundResource(R.drawable.re_bg_yellow_radi_5);
            } else if(newResultConvertModel.getLevel() == 12) {
                tv_result_level.setBackgroundResource(R.drawable.re_bg_red_radi_5);
            } else {
                if (newResultConvertModel.getLevel() == 0 || newResultConvertModel.getLevel() == 1) {
                    tv_result_level.setBackgroundResource(R.drawable.re_bg_grey_radi_5);
                } else {
                    tv_result_level.setBackgroundResource(R.drawable.re_bg_purple_radi_5);
                }
            }

            tv_result_word_1.setVisibility(View.VISIBLE);
            tv_result_word_2.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(0);
            anim.setFillAfter(true);
            tv_result_word_1.startAnimation(anim);

            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(500);
            anim.setFillAfter(true);
            tv_result_word_2.startAnimation(anim);
        });
    }

    /**
     * Drops the dots from any earlier call before inflating new ones. One dot is made per image,
     * and only when there are at least two. The initial highlight follows the pager's current
     * item.
     */
    private void setIndicatorViewPager() {
        if (mIndicatorViews == null) {
            mIndicatorViews = new ArrayList<>();
        } else {

            try {
                mIndicatorViews.clear();
                ll_circle_addview_container.removeAllViews();
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e);
            }
        }

        if (testData.getImage_url() != null && testData.getImage_url().size() > 1) {
            for (int i = 0; i < testData.getImage_url().size(); i++) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_indicator, null);
                ll_circle_addview_container.addView(view);
                mIndicatorViews.add(view);
            }

            for (int curSelect = 0; curSelect < mIndicatorViews.size(); curSelect++) {
                if (curSelect == vp_images.getCurrentItem()) {
                    ((ImageView) mIndicatorViews.get(curSelect).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_white);
                } else {
                    ((ImageView) mIndicatorViews.get(curSelect).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_grey_cdcd);
                }
            }
        }
    }

    /**
     * Sends the current comment and the whole testData as JSON. onActivityResult handles the reply
     * under the Comment request code.
     */
    public void moveCommentActivity() {
        Intent intent = new Intent(mContext, CommentNewActivity2.class);
        intent.putExtra("EXTRA_COMMENT_STRING", testData.getComment());
        intent.putExtra("EXTRA_TEST_DATA", new Gson().toJson(testData));
        startActivityForResult(intent, ActivityType.Comment.getValue());
    }

    /**
     * Share and email run the same snapshot path and differ only in the isEmail flag. The history
     * list's result is not read here, because onActivityResult acts only on the comment request
     * code.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivShare) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click ivShare");
            sendShareView(false);
        } else if (v.getId() == R.id.ivBack) {
            moveHomeActivity();
        } else if (v.getId() == R.id.rlComment) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click rlComment");
            moveCommentActivity();
        } else if (v.getId() == R.id.ll_bottom_comment_view) {
            moveCommentActivity();
        } else if (v.getId() == R.id.ivEmail) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click ivEmail");
            sendShareView(true);
        } else if (v.getId() == R.id.rl_btn_history) {
            MyLog.log(TAG, "[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] click rl_btn_history");
            Intent intent = new Intent(mContext, ResultListActivity.class);
            startActivityForResult(intent, AppConstants.REQ_CODE_RESULT_LIST);
        }
    }

    /**
     * Inflates the share layout with no parent, so it is never attached to the window and must be
     * laid out by hand before it is drawn. Its size starts as the device size, and shareResult
     * replaces the height before drawing.
     */
    private void setShareView() {

        llShareView = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_new_share_view_re, null);
        MyLog.log(TAG, "contentWidth : " + contentWidth + " contentHeight: " + contentHeight);

        contentWidth = BaseApplication.DEVICE_WIDTH;
        contentHeight = BaseApplication.DEVICE_HEIGHT;

        TextView tvShareViewTopNavi = llShareView.findViewById(R.id.tvShareViewTopNavi);
        if(Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            tvShareViewTopNavi.setText(new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA).format(testData.getTrigger_time()));
        } else {
            tvShareViewTopNavi.setText(new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH).format(testData.getTrigger_time()));
        }
    }

    /**
     * From API 31 sharing starts at once. Below that, storage read and write permissions are
     * requested first, and a denial shows a toast listing the denied permissions.
     */
    private void sendShareView(boolean isEmail) {
        MyLog.log(TAG, "sendShareView start");

        if (Build.VERSION.SDK_INT >= 31) {
            shareResult(isEmail);
        } else {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    MyLog.log(TAG, "sendShareView onPermissionGranted ");
                    shareResult(isEmail);
                }
                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Toast.makeText(mContext, deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                }
            };

            TedPermission.create().setPermissionListener(permissionlistener)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    /**
     * Fills the off-screen share layout, then calls shareView once every image slot is settled.
     * Every path that reaches shareView dismisses the progress shown here. An exception escaping
     * the setup only dismisses the progress.
     */
    private void shareResult(boolean isEmail) {
        MyLog.log(TAG, "shareResult start");

        contentHeight = 0;
        ProgressShow();
        try {
            final LinearLayout ll_share_image_container = llShareView.findViewById(R.id.ll_share_image_container);
            final ImageView iv_food_result = llShareView.findViewById(R.id.iv_food_result);
            // The share layout has three fixed image slots.
            ArrayList<View> imageViews = new ArrayList<>();
            imageViews.add(llShareView.findViewById(R.id.iv_0));
            imageViews.add(llShareView.findViewById(R.id.iv_1));
            imageViews.add(llShareView.findViewById(R.id.iv_2));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure to snapshot the food section is logged, and the graph snapshot
                        // and the rest of the fill still run.
                        Bitmap bitmapView = getViewBitmap(layout_result_extra);
                        iv_food_result.setImageBitmap(bitmapView);
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
                    }

                    Bitmap bitmapView = getViewBitmap(mLayout_ll_graph_result);
                    ((ImageView)llShareView.findViewById(R.id.iv_result_graph_view)).setImageBitmap(bitmapView);

                    // Share height is the top bar plus the result content, less 30 dp while the
                    // indicator row is visible. For example, 150 + 1500 − 90 gives 1560 px at 3x
                    // density.
                    contentHeight = layout_rl_top_navi.getHeight() + llResultView.getHeight();

                    if (ll_circle_addview_container.getVisibility() == View.VISIBLE) {
                        contentHeight -= BaseApplication.getPxFromDp(mContext, 30);
                    }

                    // Reset before any load starts, so the Glide callbacks count from zero for
                    // this share.
                    imageDrawCount = 0;

                    // Gives the detached view a size, so getViewBitmap in shareView has a nonzero
                    // width and height to draw into.
                    llShareView.layout(0, 0, contentWidth, contentHeight);
                    TextView tvShareresult = llShareView.findViewById(R.id.tv_cal_result);
                    TextView comments = llShareView.findViewById(R.id.tv_comment_result);

                    if (testData.getComment() != null && testData.getComment().length() > 0) {
                        comments.setVisibility(View.VISIBLE);
                        comments.setText(testData.getComment());
                    } else {
                        comments.setVisibility(View.GONE);
                    }
                    String result_text = null;
                    // Same rules as setComment. Both values give "<got> : 300kcal  |  <used> :
                    // 120kcal", one value gives only its part, and neither hides the line.
                    if (CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                        tvShareresult.setVisibility(View.GONE);
                    } else {
                        tvShareresult.setVisibility(View.VISIBLE);
                        if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus())) {
                            result_text = getString(R.string.comment_got_cal) + " : " + testData.getCalorieplus() + "kcal";
                            if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                                result_text += "  |  " + getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                            }
                        } else if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                            result_text = getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                        }
                    }
                    if(result_text != null) {
                        tvShareresult.setText(result_text);
                    }
                    LinearLayout ll_bottom_comment_view = llShareView.findViewById(R.id.ll_bottom_comment_view);
                    if (newMargin > 0) {
                        ((LinearLayout.LayoutParams) ll_bottom_comment_view.getLayoutParams()).setMargins(0, newMargin, 0, 0);
                    }

                    if (testData.getImage_url() != null && testData.getImage_url().size() > 0) {
                        // Slots past the number of URLs are hidden; with two URLs, iv_2 is gone.
                        for (int i = 0; i < imageViews.size(); i++) {
                            if (i > testData.getImage_url().size() - 1) {
                                imageViews.get(i).setVisibility(View.GONE);
                            } else  {
                                imageViews.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                        for (int i = 0; i < testData.getImage_url().size(); i++) {
                            ll_share_image_container.setVisibility(View.VISIBLE);
                            final ImageView imageView = (ImageView) imageViews.get(i);
                            // Each slot is the device width divided by the image count, minus 4 dp
                            // per image and 4 dp more. For example, with 1080 px, two images and 4
                            // dp = 12 px: 540 − 24 − 12 = 504 px.
                            float width = BaseApplication.DEVICE_WIDTH / testData.getImage_url().size() - BaseApplication.getPxFromDp(mContext, 4)* testData.getImage_url().size() - BaseApplication.getPxFromDp(mContext, 4);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.MATCH_PARENT);
                            params.setMargins(BaseApplication.getPxFromDp(mContext, 4), 0, 0, 0);
                            imageView.setLayoutParams(params);
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            MyLog.log(TAG, "shareResult img width : " + width + " ,imageDrawCount: " + imageDrawCount + " url:" + testData.getImage_url().get(i).getUrl());
                            // Glide loads each bitmap asynchronously and calls back on the main
                            // thread, so the counter below is updated on one thread.
                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(testData.getImage_url().get(i).getUrl())
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap loadedImage, Transition<? super Bitmap> transition) {
                                            imageView.setImageBitmap(loadedImage);

                                            // Counts loaded images. imageDrawCount was reset to 0
                                            // above, so sharing starts only after every image has
                                            // been drawn into its slot or has failed. The 50 ms
                                            // delay leaves time for a layout pass first.
                                            imageDrawCount = imageDrawCount + 1;
                                            MyLog.log(TAG, "shareResult glide getBitmap : height: " + imageView.getHeight() + " ,width : " + imageView.getWidth() + " ,imageDrawCount: " + imageDrawCount+ " ,byteCount:" + loadedImage.getByteCount());
                                            // share only once every image has been drawn
                                            if (imageDrawCount == testData.getImage_url().size()) {
                                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                    MyLog.log(TAG, "shareResult: imageView getChildCount(): " + ll_share_image_container.getChildCount() + "  height: " + imageView.getHeight() + " ,width : " + imageView.getWidth());
                                                    shareView(isEmail, llShareView, "ketoscanMini.jpeg");
                                                }, 50);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            // An image that cannot be loaded leaves its slot empty
                                            // but is counted, so the share still goes ahead.
                                            imageDrawCount = imageDrawCount + 1;
                                            if (imageDrawCount == testData.getImage_url().size()) {
                                                new Handler(Looper.getMainLooper()).postDelayed(() -> shareView(isEmail, llShareView, "ketoscanMini.jpeg"), 50);
                                            }
                                        }
                                    });
                        }
                    } else {
                        // With no images, it hides the image row and waits 50 ms. If the bottom
                        // comment view still has no height, it adds 16 dp to the share height and
                        // lays the view out again before sharing.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ll_share_image_container.setVisibility(View.GONE);

                                if (ll_bottom_comment_view.getHeight() == 0) {
                                    contentHeight = contentHeight + BaseApplication.getPxFromDp(mContext, 16);
                                    llShareView.layout(0, 0, contentWidth, contentHeight);
                                }
                                shareView(isEmail, llShareView, "ketoscanMini.jpeg");
                            }
                        }, 50);
                    }
                }
            });
        } catch (Exception e) {
            ProgressDissMiss();
        }

    }


    /**
     * Draws the view and writes it as a JPEG at quality 80 to ketoscanMini/<fileNm> under the
     * app's files directory, replacing any earlier file of that name. A write error is only
     * printed, and the share still uses whatever file exists. The plain share hands a FileProvider
     * URI to a chooser; email passes the file path to EmailShareActivity.
     */
    void shareView(boolean isEmail, View view, String fileNm) {
        MyLog.log(TAG, "shareView start");

        String path = mContext.getFilesDir() + "/ketoscanMini";

        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
            MyLog.log(TAG, "mkdir savePath: " + path);
        } else {
            MyLog.log(TAG, "f isDirectory savePath: " + path);
        }

        Bitmap bitmapView = getViewBitmap(view);

        try {
            FileOutputStream fos = new FileOutputStream(path + "/" + fileNm);
            bitmapView.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ProgressDissMiss();
        File file = new File(f, fileNm);
        if (!isEmail) {
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for this app.
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(shareIntent, "Choose"));
        } else {
            MyLog.log(TAG, "share img path: " + file.getPath());
            Intent intent = new Intent(mContext, EmailShareActivity.class);
            intent.putExtra("IMAGE_FILE_URL", file.getPath());
            startActivity(intent);
        }

    }

    /**
     * Measures the view at exactly its current width and height and lays it out at the origin,
     * then draws it into a new ARGB_8888 bitmap. A view with zero width or height makes
     * Bitmap.createBitmap throw, so the share layout must be laid out beforehand.
     */
    Bitmap getViewBitmap(View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }


    /**
     * The helper's constructor fills the food section and the instance is not kept. A non-empty
     * fatsecret date only turns the bottom comment view on and never hides it, which is why
     * callers run setComment first.
     */
    public void setFoodView() {
        new ResultExtraViewHelper(mContext, layout_result_extra, testData);
        if (testData.getFatsecretdate() != null && testData.getFatsecretdate().length() > 0) {
            ll_bottom_comment_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the weight and body-fat header line from the current testData, using the same rules
     * as onCreate.
     */
    private void setWeight() {
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setWeight ");

        resultTopGuideLine2 = null;
        if(testData.getWeight() != 0) {
            resultTopGuideLine2 = getString(R.string.weight) + " : " + testData.getWeight() + testData.getWeight_unit();
        }
        if(testData.getBodyfat() != null && testData.getBodyfat().length() != 0 && !"0".equals(testData.getBodyfat()) && !"0.0".equals(testData.getBodyfat())) {
            String resultTopGuideLine1 = getString(R.string.private_label_body_fat) + " : " + testData.getBodyfat() + "%";
            if(resultTopGuideLine2 != null) {
                resultTopGuideLine2 = resultTopGuideLine2 + ", " + resultTopGuideLine1;
            } else {
                resultTopGuideLine2 = resultTopGuideLine1;
            }
        }
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] resultTopGuideLine2: " + resultTopGuideLine2);
        if(resultTopGuideLine2 != null) {
            if(SharedPreferenceHelper.getWeightShow(mContext)) {
                tvResultTopMsg1.setVisibility(View.VISIBLE);
                tvResultTopMsg1.setText(resultTopGuideLine2);
            } else {
                tvResultTopMsg1.setVisibility(View.GONE);
            }
        } else {
            tvResultTopMsg1.setVisibility(View.GONE);
        }

    }

    /**
     * With no comment, no calories and no images, it shows the rlComment prompt and hides the
     * bottom view. Otherwise the bottom view shows whichever of the comment and calorie lines have
     * content, with the comment text drawn in white.
     */
    private void setComment() {
        String comments = testData.getComment();
        if (CommonUtils.IsNullOrEmpty(comments) && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())
                && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) && (testData.getImage_url() == null || testData.getImage_url().size() <= 0)) {
            rlComment.setVisibility(View.VISIBLE);
            ll_bottom_comment_view.setVisibility(View.GONE);
        } else {
            rlComment.setVisibility(View.GONE);
            ll_bottom_comment_view.setVisibility(View.VISIBLE);
            if (CommonUtils.IsNullOrEmpty(comments)) {
                mTv_comment_result.setVisibility(View.GONE);
            } else {
                mTv_comment_result.setVisibility(View.VISIBLE);
                mTv_comment_result.setText(comments);
                mTv_comment_result.setTextColor(Color.parseColor("#ffffff"));
            }
            String result_text = null;
            if (CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                mTv_cal_result.setVisibility(View.GONE);
            } else {
                mTv_cal_result.setVisibility(View.VISIBLE);
                if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus())) {
                    result_text = getString(R.string.comment_got_cal) + " : " + testData.getCalorieplus() + "kcal";
                    if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                        result_text += "  |  " + getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                    }
                } else if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                    result_text = getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                }
            }
            if(result_text != null) {
                mTv_cal_result.setText(result_text);
            }
        }
    }

    /**
     * On a saved comment, it copies the calories and weight, keeps only non-blank image URIs, and
     * redraws the sections in the same order as onCreate. It then uploads as an edit. The weight
     * is also saved as text, e.g. 65.0 becomes "65.0", which testDataUpload parses back while
     * isTestDone is true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityType.Comment.getValue()) {
            if (resultCode == RESULT_OK) {
                String testDataString = data.getStringExtra("EXTRA_TEST_DATA");
                TestData curData = new Gson().fromJson(testDataString, TestData.class);

                testData.setCalorieminus(curData.getCalorieminus());
                testData.setCalorieplus(curData.getCalorieplus());
                testData.setWeight(curData.getWeight());
                SharedPreferenceHelper.setWeightVal(mContext, "" +curData.getWeight());

                String comment = data.getStringExtra("EXTRA_COMMENT_STRING");

                ArrayList<ImageInfoData> requestLists = (ArrayList<ImageInfoData>) data.getSerializableExtra("UPLOADED_URL_LIST");

                ArrayList<UrlData> imageList = new ArrayList<>();
                if (requestLists != null) {
                    for (int i = 0; i < requestLists.size(); i++) {
                        UrlData imageUrl = new UrlData();

                        String urlString;
                        try {
                            urlString = requestLists.get(i).getUri();
                            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onActivityResult urlString: " + urlString);

                            // Null or blank URIs are dropped, and an entry that throws is logged
                            // and skipped, so imageList can be shorter than requestLists.
                            if (urlString != null) {
                                if (urlString.trim().length() > 0) {
                                    imageUrl.setUrl(urlString);
                                    imageList.add(imageUrl);
                                }
                            }
                        } catch(Exception e) {
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                        }
                    }
                }
                testData.setComment(comment);
                testData.setImage_url(imageList);

                MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] before setweight");
                setWeight();
                setComment();
                setFoodView();
                setViewPagerViews();

                setIndicatorViewPager();

                // As an edit, this uploads only when the record already has a nonblank trigger id
                // from an earlier upload.
                testDataUpload(false);
            }
        }
    }

    /**
     * Always saves testData locally, inserting when its id is 0 and updating otherwise. A new
     * result uploads only when server transfer is on. An edit uploads only when a trigger id
     * exists. Server-filled fields are copied back only for a new result.
     */
    private void testDataUpload(boolean isNew) {

        if(isTestDone) {
            try {
                MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] isTestDone");
                // A weight preference that fails to parse leaves the current weight, and the error
                // is logged.
                testData.setWeight(Float.parseFloat(SharedPreferenceHelper.getWeightVal(mContext)));
                testData.setWeight_unit(SharedPreferenceHelper.getWeightUnit(mContext));
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
            }

            // The fatsecret flag is "1" only when the fitness sync setting equals 2, and "0" for
            // every other value.
            if (SharedPreferenceHelper.getSyncFitness(mContext) == 2) {
                testData.setFatsecret("1");
            } else {
                testData.setFatsecret("0");
            }
            try {
                // The stored burned-calorie value fills calorieminus only when it is null or
                // blank, so a value typed by the user is kept.
                if (BaseApplication.calorieMinusGoogleFit != null) {
                    if (testData.getCalorieminus() == null || testData.getCalorieminus().trim().length() == 0) {
                        testData.setCalorieminus(BaseApplication.calorieMinusGoogleFit);
                    }
                }
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e);
            }
        }

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] testDataUpload() \ub85c\uceec testData.getId(): " + testData.getId());
        if (testData.getId() == 0) {
            long id = mTestDataRepo.insert(testData);
            // The returned row id is stored so that later calls, such as after a comment edit,
            // update this row instead of inserting again.
            testData.setId(id);
        } else {
            mTestDataRepo.update(testData);
        }

        MyLog.log(TAG, "testDataUpload isNew: " + isNew + " SharedPreferenceHelper.getServerTransfer(mContext):" + SharedPreferenceHelper.getServerTransfer(mContext));
        if (((!isNew && testData.getTrigger_id() != null && testData.getTrigger_id().trim().length() != 0)
                || (isNew && SharedPreferenceHelper.getServerTransfer(mContext)))) {
            MyLog.d("testDataUpload() \uc2e4\ud589 testData:: " + testData.toString());
            // The full addresses come back once the upload is answered; a success then replaces them.
            final ArrayList<UrlData> shownImageUrls = testData.getImage_url();
            if (testData != null) {
                if (testData.getImage_url() != null && testData.getImage_url().size() > 0) {
                    // strip the CDN prefix so only the relative image path is uploaded, on copies
                    ArrayList<UrlData> uploadImageUrls = new ArrayList<>();
                    for (int i = 0; i < testData.getImage_url().size(); i++) {
                        String newUrlString = testData.getImage_url().get(i).getUrl().replace("https://cdn.vendor.example/comment/", "");
                        uploadImageUrls.add(new UrlData());
                        uploadImageUrls.get(i).setUrl(newUrlString);
                    }
                    testData.setImage_url(uploadImageUrls);
                }
                // New results go to the v3.0 trigger path, and edits to the v2.0 path.
                if (isNew) {
                    testData.setApiuri("/v3.0/trigger");
                } else {
                    testData.setApiuri("/v2.0/trigger");
                }
            }

            try {
                MyLog.log(TAG, "testDataUpload: upload testData: " + testData.toString());
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e.toString());
            }


            ApiClient.instance().registerAndUpdateTrigger(testData).enqueue(new Callback<ApiModel<TestData>>() {
                @Override
                public void onResponse(Call<ApiModel<TestData>> call, Response<ApiModel<TestData>> response) {
                    testData.setImage_url(shownImageUrls);
                    if (response.body() != null) {
                        if (response.body().success) {
                            // Cleared after the first answer, so a later comment edit no longer
                            // pulls weight and calories from preferences.
                            if (isTestDone) {
                                isTestDone = false;
                            }

                            if (isNew) {
                                testData.setTrigger_id(response.body().data.getTrigger_id());
                                testData.setProtein(response.body().data.getProtein());
                                testData.setCarbohydrate(response.body().data.getCarbohydrate());
                                testData.setFat(response.body().data.getFat());
                                testData.setFatsecretdate(response.body().data.getFatsecretdate());
                                testData.setCalorieminus(response.body().data.getCalorieminus());
                                testData.setCalorieplus(response.body().data.getCalorieplus());
                            }
                            // The server's image list replaces the local one on every success.
                            testData.setImage_url(response.body().data.getImage_url());

                            // The merged record, including the server's image list, is written
                            // back before the sections are redrawn from it.
                            mTestDataRepo.update(testData);

                            setComment();
                            setFoodView();
                            setViewPagerViews();
                            setIndicatorViewPager();
                        } else {
                            // A body whose success is false shows its error text. A null body
                            // changes nothing beyond restoring the image list.
                            Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + response.body().error);
                        }

                    }
                }

                @Override
                public void onFailure(Call<ApiModel<TestData>> call, Throwable t) {
                    testData.setImage_url(shownImageUrls);
                    // A failed call also clears the flag, so the after-test refill happens only
                    // once whatever the outcome.
                    if (isTestDone) {
                        isTestDone = false;
                    }
                    MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ t.getMessage());
                    Toast.makeText(mContext, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            MyLog.e("testDataUpload() \uc11c\ubc84\uaebc\uc9d0 \uc124\uc815\uc73c\ub85c \ubbf8\uc2e4\ud589");
        }
    }

    /**
     * Every path ends by finishing with RESULT_OK. When the last command is still "U11" in
     * after-test mode, it first shows a dialog and finishes only on confirm; dismissing the dialog
     * keeps the screen open.
     */
    void moveHomeActivity() {

        if (mPreCommand.equals("U11")) {
            if (isTestResultMode) {
                BaseApplication.showDialog(mContext, null, getString(R.string.msg_ready_device), getString(R.string.confirm), null, new BaseApplication.DialogButtonClickListener() {
                    @Override
                    public void callback(DialogInterface dialog, boolean confirm) {
                        if (confirm) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Stores every non-empty command in mPreCommand. It acts only on commands whose first byte is
     * 0x55 and whose intent sets DEVICE_OFF. It then asks for confirmation and, on confirm,
     * finishAffinity closes this activity and those below it in the task. A null or empty command
     * is ignored and leaves mPreCommand unchanged.
     */
    BroadcastReceiver protocolReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("PROTOCOL_BROADCAST_COMMAND");
            if (command == null || command.isEmpty()) {
                return;
            }
            mPreCommand = command;
            byte[] cmd = command.getBytes();
            if (cmd[0] == 0x55) {
                try {
                    if (intent.getBooleanExtra("DEVICE_OFF", false)) {
                        try {
                            BaseApplication.showDialog(mContext, null, getString(R.string.msg_device_off), getString(R.string.label_accept), getString(R.string.cancel), new BaseApplication.DialogButtonClickListener() {
                                @Override
                                public void callback(DialogInterface dialog, boolean confirm) {
                                    if(confirm) {
                                        finishAffinity();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e.toString());
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e.toString());
                }
            }
        }
    };

    /**
     * The receiver is registered only after a test. For other results unregisterReceiver throws
     * IllegalArgumentException, which is caught and logged here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(protocolReceiver);
        } catch (Exception e) {
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] "+ e.toString());
        }
    }

}
