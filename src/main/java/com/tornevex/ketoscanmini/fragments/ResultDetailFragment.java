/*
 * Shows one stored measurement as a page of NewResultDetailPagerActivity and lets the user edit,
 * save and share it. onCreateView reads a TestData passed as JSON in the arguments, reloads it
 * from TestDataRepo when it has a nonzero id, and fills the value, level, weight and body-fat,
 * comment, calorie and image views from it; results in the seven alcohol units listed throughout
 * the file skip the level, comment and image views. Edits come back from CommentNewActivity2 into
 * onActivityResult, which merges them, rebuilds the views and calls testDataUpload to save locally
 * and sync with the server. Sharing draws a detached layout holding the graph, food view, comment,
 * calories and up to three downloaded images into a JPEG, then opens a chooser or
 * EmailShareActivity. Several steps read view heights, so they wait for layout through
 * global-layout listeners or short Handler delays.
 */
package com.tornevex.ketoscanmini.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Activity.BaseActivity;
import com.tornevex.ketoscanmini.Activity.CommentNewActivity2;
import com.tornevex.ketoscanmini.Activity.EmailShareActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailPagerActivity;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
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
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Clicks on rlComment and ll_bottom_comment_view arrive in onClick through the
 * View.OnClickListener interface; both open the comment editor.
 */
public class ResultDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ResultDetailFragment.class.getSimpleName();

    Context mContext;

    /**
     * The record being shown. It is replaced from the repository in onCreateView, changed in place
     * by onActivityResult and testDataUpload, and read again whenever a view is rebuilt or the
     * share picture is drawn.
     */
    TestData testData;
    /**
     * Built in onCreateView from the trigger amount and weight unit; for non-alcohol units it
     * supplies the ppm value, level number and texts that setTestDataViewsDone shows.
     */
    NewResultConvertModel newResultConvertModel;
    TestDataRepo mTestDataRepo;

    RelativeLayout rl_btn_history;
    RelativeLayout rlComment;
    RelativeLayout llShareView;

    TextView tvResultTopMsg;
    TextView tvResultTopMsg1;
    TextView mTv_comment_result;
    TextView mTv_cal_result;

    TextView tv_result_ppm;
    TextView tv_unit_ppm;
    TextView tv_result_g_hour;
    TextView tv_result_word_1;
    TextView tv_result_word_2;
    TextView tv_result_level;
    TextView tv_result_speed;
    TextView tv_acetone_text;

    LinearLayout ll_bottom_btn_view;
    LinearLayout llResultView;
    LinearLayout ll_bottom_comment_view;
    LinearLayout mLayout_ll_graph_result;

    LinearLayout ll_vp_container;
    ViewPager vp_images;
    ImagePagerAdapter imagePagerAdapter;
    /**
     * One inflated dot per image. The list is filled only when there are two or more images, so
     * with zero or one image onPageSelected loops over nothing.
     */
    ArrayList<View> mIndicatorViews;

    LinearLayout ll_circle_addview_container;
    View layout_result_extra;
    /**
     * A shallow copy of testData's image list handed to the pager adapter: the list is separate,
     * but the UrlData items are the same objects that testDataUpload rewrites in place.
     */
    ArrayList<UrlData> mImageUrlList;

    ScrollView scrollView;

    CircleGraphView cgv;
    /**
     * Size used to lay out the detached share view. setShareView sets both to the device size, and
     * shareResult recomputes the height from the on-screen result view.
     */
    int contentWidth;
    int contentHeight;

    /**
     * Text of the two top lines, or null when a line has nothing to show. setAdjustScrollViewSize
     * waits for a line's height only when its text is non-null, because a hidden line stays at
     * height zero.
     */
    String topText;
    String resultTopGuideLine2;

    NewResultDetailPagerActivity mActivity;
    /**
     * Both flags are reset to false in onCreateView. isTestResultMode picks bottom padding instead
     * of a top margin in setAdjustScrollViewSize; isTestDone makes testDataUpload copy weight and
     * sync settings from preferences and is cleared by every server reply.
     */
    boolean isTestResultMode = false;
    boolean isTestDone = false;

    /**
     * Counts Glide loads that have finished, whether they succeeded or failed, during one
     * shareResult call; the picture is saved when it reaches the image count.
     */
    int imageDrawCount;

    /**
     * Free space below the result view in pixels, computed in setAdjustScrollViewSize. shareResult
     * reuses it so the share picture's bottom view sits at the same offset as on screen; it stays
     * 0 until that listener has run.
     */
    int newMargin = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]onCreate ");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_test_result_re, container, false);

        mContext = getActivity();
        mTestDataRepo = new TestDataRepo();

        // The host must be a NewResultDetailPagerActivity, otherwise this cast throws
        // ClassCastException; its getTopNaviHeight is needed for the margin and share-height sums.
        mActivity = ((NewResultDetailPagerActivity) mContext);

        Bundle bundle = getArguments();
        String testDataString = bundle.getString("EXTRA_MODE_TEST_DATA");

        isTestDone = false;
        isTestResultMode = false;

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onCreate isTestDone: " + isTestDone);

        // An id of 0 marks a record not yet saved locally; any other id reloads the stored row, so
        // the stored comment, images and calories win over the JSON copy from the arguments.
        testData = new Gson().fromJson(testDataString, TestData.class);
        if (testData.getId() != 0) {
            testData = mTestDataRepo.getTestData(testData.getId());
        }

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "]onCreate testDataString:: " + testDataString);

        ll_bottom_btn_view = view.findViewById(R.id.ll_bottom_btn_view);
        rlComment = view.findViewById(R.id.rlComment);
        scrollView = view.findViewById(R.id.scrollView);
        llResultView = view.findViewById(R.id.llResultView);
        rlComment.setOnClickListener(this);
        rl_btn_history = view.findViewById(R.id.rl_btn_history);

        tvResultTopMsg = view.findViewById(R.id.tv_result_top_0);
        tvResultTopMsg1 = view.findViewById(R.id.tv_result_top_1);

        ll_bottom_comment_view = view.findViewById(R.id.ll_bottom_comment_view); //하단
        ll_bottom_comment_view.setOnClickListener(this);
        mLayout_ll_graph_result = view.findViewById(R.id.layout_ll_graph_result);

        cgv = view.findViewById(R.id.cgv);
        tv_result_ppm = view.findViewById(R.id.tv_result_ppm);
        tv_unit_ppm = view.findViewById(R.id.tv_unit_ppm);
        tv_result_g_hour = view.findViewById(R.id.tv_result_g_hour);
        tv_result_word_1 = view.findViewById(R.id.tv_result_word_1);
        tv_result_word_2 = view.findViewById(R.id.tv_result_word_2);
        tv_result_level = view.findViewById(R.id.tv_result_level);
        ll_vp_container = view.findViewById(R.id.ll_vp_container);
        vp_images = view.findViewById(R.id.vp_images);
        ll_circle_addview_container = view.findViewById(R.id.ll_circle_addview_container);

        mTv_comment_result = view.findViewById(R.id.tv_comment_result);
        mTv_cal_result = view.findViewById(R.id.tv_cal_result);

        layout_result_extra = view.findViewById(R.id.layout_result_extra);

        tv_acetone_text = view.findViewById(R.id.tv_acetone_text);
        tv_result_speed = view.findViewById(R.id.tv_result_speed);

        topText = null;
        // The greeting uses the nickname when it is non-empty, else the e-mail. Any exception, for
        // example from missing user data, leaves topText null, and the greeting line is then
        // hidden.
        try {
            if (UserManager.getInstance().getUserData(mContext).getNickname() != null &&
                    UserManager.getInstance().getUserData(mContext).getNickname().length() != 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getNickname());
            } else if (UserManager.getInstance().getUserData(mContext).getEmail() != null &&
                    UserManager.getInstance().getUserData(mContext).getEmail().length() > 0) {
                topText = String.format(getString(R.string.msg_result_name_guide), UserManager.getInstance().getUserData(mContext).getEmail());
            }
        } catch (Exception e) {
        }

        //알코올 타입 체크
        if (testData.getWeight_unit().equals("g/L") ||
                testData.getWeight_unit().equals("\u2030") ||
                testData.getWeight_unit().equals("%BAC") ||
                testData.getWeight_unit().equals("mg/L") ||
                testData.getWeight_unit().equals("mg/100mL") ||
                testData.getWeight_unit().equals("ug/L") ||
                testData.getWeight_unit().equals("ug/100mL")) {
            // For alcohol units the comment area, level badge, speed text and add-comment button
            // are hidden. The same seven-unit list is checked again in several methods below, so a
            // change to it has to be made in each of them.
            ll_bottom_comment_view.setVisibility(View.GONE);

            tv_result_level.setVisibility(View.GONE);
            tv_result_speed.setVisibility(View.GONE);
            rlComment.setVisibility(View.GONE);
        }

        if (topText != null) {
            tvResultTopMsg.setText(topText);
        } else {
            tvResultTopMsg.setVisibility(View.GONE);
        }

        resultTopGuideLine2 = null;
        // A weight of 0 counts as "not entered". The line is the weight label, " : ", the number
        // and the unit with no space, so a weight of 70 in kg reads as the label followed by the
        // number and "kg".
        if (testData.getWeight() != 0 &&
                !testData.getWeight_unit().equals("g/L") &&
                !testData.getWeight_unit().equals("\u2030") &&
                !testData.getWeight_unit().equals("%BAC") &&
                !testData.getWeight_unit().equals("mg/L") &&
                !testData.getWeight_unit().equals("mg/100mL") &&
                !testData.getWeight_unit().equals("ug/L") &&
                !testData.getWeight_unit().equals("ug/100mL")) {
            resultTopGuideLine2 = getString(R.string.weight) + " : " + testData.getWeight() + testData.getWeight_unit();
        }

        // A body fat of "0" counts as missing just like null or empty. When both values exist they
        // are joined by ", ", giving a line such as the weight part, ", " and the body-fat label
        // with the value and "%".
        if (testData.getBodyfat() != null && testData.getBodyfat().length() != 0 && !"0".equals(testData.getBodyfat()) && !testData.getWeight_unit().equals("g/L") &&
                !testData.getWeight_unit().equals("\u2030") &&
                !testData.getWeight_unit().equals("%BAC") &&
                !testData.getWeight_unit().equals("mg/L") &&
                !testData.getWeight_unit().equals("mg/100mL") &&
                !testData.getWeight_unit().equals("ug/L") &&
                !testData.getWeight_unit().equals("ug/100mL")) {

            String bodyfatString = getString(R.string.private_label_body_fat) + " : " + testData.getBodyfat() + "%";

            if (resultTopGuideLine2 != null) {
                resultTopGuideLine2 = resultTopGuideLine2 + ", " + bodyfatString;
            } else {
                resultTopGuideLine2 = bodyfatString;
            }
        }

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] resultTopGuideLine2: " + resultTopGuideLine2);
        if (resultTopGuideLine2 != null) {
            // A saved preference can hide the weight and body-fat line even when there is text for
            // it.
            if (SharedPreferenceHelper.getWeightShow(mContext)) {
                tvResultTopMsg1.setVisibility(View.VISIBLE);
                tvResultTopMsg1.setText(resultTopGuideLine2);
            } else {
                tvResultTopMsg1.setVisibility(View.GONE);
            }
        } else {
            tvResultTopMsg1.setVisibility(View.GONE);
        }

        // setData and setunit must both run before setTestDataViewsDone, which reads ppm, level
        // and texts from this model.
        newResultConvertModel = new NewResultConvertModel(mContext);
        newResultConvertModel.setData((float) testData.getTrigger_amount());
        MyLog.log(TAG, "testData: " + testData.toString());
        newResultConvertModel.setunit(testData.getWeight_unit());

        // Fills the value views at once; initGraph calls it again after the graph has been redrawn
        // with the real level.
        setTestDataViewsDone();


        if (!testData.getWeight_unit().equals("g/L") &&
                !testData.getWeight_unit().equals("\u2030") &&
                !testData.getWeight_unit().equals("%BAC") &&
                !testData.getWeight_unit().equals("mg/L") &&
                !testData.getWeight_unit().equals("mg/100mL") &&
                !testData.getWeight_unit().equals("ug/L") &&
                !testData.getWeight_unit().equals("ug/100mL")) {//알코올은 안보여줌.
            // Order matters: setComment decides whether the bottom comment view is shown,
            // setFoodView can then force it visible when a FatSecret date exists, and the dots are
            // built after the adapter so the pager's current item is known.
            setComment();
            setFoodView();
            setViewPagerViews();
            setIndicatorViewPager();
        }
        // Runs for every unit, since the graph is drawn for alcohol results too, only with a fixed
        // level.
        initGraph();

        // Prepares the detached share layout now so it is ready when sendShareView is called.
        setShareView();

        // The history button is hidden on every page; this file never sets a click listener on it.
        rl_btn_history.setVisibility(View.GONE);
        return view;
    }

    /**
     * The helper is given layout_result_extra and testData and is not stored. A non-empty
     * FatSecret date makes the bottom comment view visible even when setComment has just hidden
     * it.
     */
    public void setFoodView() {
        ResultExtraViewHelper mResultExtraViewHelper = new ResultExtraViewHelper(getActivity(), layout_result_extra, testData);

        if ((testData.getFatsecretdate() != null && testData.getFatsecretdate().length() > 0)) {
            ll_bottom_comment_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] ResultDetailFragment onStart");

        try {
            // Runs on each start of the fragment, after onCreateView has built the views. Each run
            // builds a new adapter and registers another page listener and another layout
            // listener; exceptions are swallowed.
            setViewPagerViews();
        } catch (Exception e) {

        }
    }

    private void setViewPagerViews() {
        //알코올 타입 체크
        if (testData.getWeight_unit().equals("g/L") ||
                testData.getWeight_unit().equals("\u2030") ||
                testData.getWeight_unit().equals("%BAC") ||
                testData.getWeight_unit().equals("mg/L") ||
                testData.getWeight_unit().equals("mg/100mL") ||
                testData.getWeight_unit().equals("ug/L") ||
                testData.getWeight_unit().equals("ug/100mL")) {
        } else {
            MyLog.log(TAG, "setViewPagerViews ");

            // With at least one image the pager is shown, and a tap on the container or on an
            // image (through the adapter's callback) opens the comment editor.
            if (testData.getImage_url() != null && testData.getImage_url().size() > 0) {
                ll_vp_container.setVisibility(View.VISIBLE);
                vp_images.setVisibility(View.VISIBLE);
                ll_vp_container.setOnClickListener(view1 -> moveCommentActivity());

                mImageUrlList = new ArrayList<>();
                mImageUrlList.addAll(testData.getImage_url());

                imagePagerAdapter = new ImagePagerAdapter(mContext, mImageUrlList, () -> {
                    moveCommentActivity();
                });
                vp_images.setAdapter(imagePagerAdapter);

                ll_circle_addview_container.setVisibility(View.VISIBLE);
                vp_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    // Marks the dot at the selected position white and all the others grey; the
                    // list index equals the pager position because dots are added in image order.
                    @Override
                    public void onPageSelected(int position) {
                        //set circles
                        for (int i = 0; i < mIndicatorViews.size(); i++) {
                            if (i == position) {
                                ((ImageView) mIndicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_white);
                            } else {
                                ((ImageView) mIndicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_grey_cdcd);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            } else {
                // With a null or empty image list the pager and dots are hidden, and the
                // scroll-size listener is still registered below.
                ll_vp_container.setVisibility(View.GONE);
                vp_images.setVisibility(View.GONE);
                ll_circle_addview_container.setVisibility(View.GONE);
            }

            // Registered for non-alcohol units only, so newMargin stays 0 for alcohol results.
            setAdjustScrollViewSize();
        }
    }

    /**
     * Waits until the result container, at least one of the pager, comment text and calorie text,
     * the graph, both result texts, and any top line that has text all have a nonzero height. It
     * then removes itself and computes newMargin as device height minus top bar height minus
     * result view height plus 6dp; for example 2000 - 150 - 1400 + 18 (6dp at 18px) gives 468px.
     */
    private void setAdjustScrollViewSize() {
        llResultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (llResultView.getHeight() != 0) {
                    if (vp_images.getHeight() != 0 || mTv_comment_result.getHeight() != 0 || mTv_cal_result.getHeight() != 0) {
                        if (cgv.getHeight() != 0) {
                            if (tv_result_word_1.getHeight() != 0 && tv_result_word_2.getHeight() != 0) {
                                if (topText != null) {
                                    if (tvResultTopMsg.getHeight() == 0) {
                                        // Returning early keeps the listener registered, so the
                                        // check repeats on the next layout pass until the line has
                                        // been measured.
                                        return;
                                    }
                                }

                                if (resultTopGuideLine2 != null) {
                                    if (tvResultTopMsg1.getHeight() == 0) {
                                        return;
                                    }
                                }

                                // Removed before the work so the margin is computed once per
                                // registration, not on every later layout pass.
                                llResultView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                newMargin = BaseApplication.DEVICE_HEIGHT - mActivity.getTopNaviHeight() - llResultView.getHeight() + BaseApplication.getPxFromDp(mContext, 6);

                                MyLog.log(TAG, "setAdjustScrollViewSize isTestDone: " + isTestDone);
                                //마진 조절
                                if (isTestResultMode) {
                                    MyLog.log(TAG, "ll_bottom_comment_view setAdjustScrollViewSize VISIBLE: " + ll_bottom_comment_view.getVisibility());

                                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llResultView.getLayoutParams();
                                    // In result mode a 54dp bottom padding replaces the margin
                                    // logic; newMargin is still computed and later used by
                                    // shareResult.
                                    llResultView.setPadding(0, 0, 0, BaseApplication.getPxFromDp(mContext, 54));
                                } else {
                                    // Only a positive value is applied; when the content is taller
                                    // than the screen the bottom view keeps its layout margin. The
                                    // top margin is set on the existing params object.
                                    if (newMargin > 0) {
                                        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_bottom_comment_view.getLayoutParams();
                                        params.setMargins(0, newMargin, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Draws the graph once with -1 as soon as it has a height, then after 500 ms draws it again
     * with the level of the trigger amount, or a fixed 40 for alcohol units, and refreshes the
     * value texts. The finishing check happens only when the delay is scheduled.
     */
    private void initGraph() {
        cgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cgv.getHeight() != 0) {
                    cgv.drawGraph(mContext, -1);
                    cgv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (!(getActivity().isFinishing())) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            float triggerAmount = (float) testData.getTrigger_amount();
                            // The level from the graph view is computed for every unit but used
                            // only in the non-alcohol branch.
                            int level = cgv.getLevel(triggerAmount);
                            if (testData.getWeight_unit().equals("g/L") ||
                                    testData.getWeight_unit().equals("\u2030") ||
                                    testData.getWeight_unit().equals("%BAC") ||
                                    testData.getWeight_unit().equals("mg/L") ||
                                    testData.getWeight_unit().equals("mg/100mL") ||
                                    testData.getWeight_unit().equals("ug/L") ||
                                    testData.getWeight_unit().equals("ug/100mL")) {
                                cgv.drawGraph(mContext, 40);
                            } else {
                                cgv.drawGraph(mContext, level);
                            }

                            setTestDataViewsDone();
                        }, 500);

                    }
                }
            }
        });
    }


    /**
     * Alcohol units show the raw trigger amount: ug units as a truncated integer (123.9 becomes
     * "123"), the others with two decimals (0.456 becomes "0.46", formatted with the default
     * locale, which may use a comma). Other units show the converted ppm, level text and messages.
     */
    private void setTestDataViewsDone() {
        MyLog.log(TAG, "setTestDataViewsDone 실행");
        if (testData.getWeight_unit().equals("g/L") ||
                testData.getWeight_unit().equals("\u2030") ||
                testData.getWeight_unit().equals("%BAC") ||
                testData.getWeight_unit().equals("mg/L") ||
                testData.getWeight_unit().equals("mg/100mL") ||
                testData.getWeight_unit().equals("ug/L") ||
                testData.getWeight_unit().equals("ug/100mL")) {
            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setTestDataViewsDone alco 실행");
            if (testData.getWeight_unit().equals("ug/L") ||
                    testData.getWeight_unit().equals("ug/100mL")) {
                tv_result_ppm.setText("" + (int) testData.getTrigger_amount());
            } else {
                tv_result_ppm.setText(String.format("%.02f", testData.getTrigger_amount()));
            }
            tv_acetone_text.setVisibility(View.GONE);
            tv_unit_ppm.setText(testData.getWeight_unit());

        } else {
            float ppm = newResultConvertModel.getPpm();
            // Values of 10 and above go through BaseApplication.getRoundNum; smaller values are
            // shown as the plain float text, for example "3.5".
            if (ppm >= 10) {
                tv_result_ppm.setText("" + BaseApplication.getRoundNum(ppm));
            } else {
                tv_result_ppm.setText("" + ppm);
            }

            tv_result_g_hour.setText(Html.fromHtml(newResultConvertModel.getFlphAText()));
            tv_result_level.setText(newResultConvertModel.getLevelString());

            tv_result_word_1.setText(newResultConvertModel.getPpmResultMsgTitle());
            tv_result_word_2.setText(newResultConvertModel.getPpmResultMsg());

            // Badge colour by level: 11 yellow, 12 red, 0 or 1 grey, and every other level purple.
            if (newResultConvertModel.getLevel() == 11) {
                tv_result_level.setBackgroundResource(R.drawable.re_bg_yellow_radi_5);
            } else if (newResultConvertModel.getLevel() == 12) {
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
        }
    }

    /**
     * Clears the old dots before rebuilding, so repeated calls after an edit or upload do not
     * stack extra dots. Dots are created only for two or more images, and the one at the pager's
     * current item starts white.
     */
    private void setIndicatorViewPager() {
        if (mIndicatorViews == null) {
            mIndicatorViews = new ArrayList<View>();
        } else {
            try {
                mIndicatorViews.clear();
                ll_circle_addview_container.removeAllViews();
            } catch (Exception e) {

            }
        }

        if (testData.getImage_url() != null) {
            if (testData.getImage_url().size() > 1) {
                for (int i = 0; i < testData.getImage_url().size(); i++) {
                    View indicatorView = LayoutInflater.from(mContext).inflate(R.layout.layout_indicator, null);
                    ll_circle_addview_container.addView(indicatorView);
                    mIndicatorViews.add(indicatorView);
                }

                for (int i = 0; i < mIndicatorViews.size(); i++) {

                    if (i == vp_images.getCurrentItem()) {
                        ((ImageView) mIndicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_white);
                    } else {
                        ((ImageView) mIndicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.circle_grey_cdcd);
                    }
                }
            }
        }
    }

    public void refreshImgs() {
    }

    /**
     * Sends the current comment and the whole record as JSON. Because the request is started from
     * the fragment, the reply comes to this fragment's onActivityResult, matched by the
     * ActivityType.Comment code.
     */
    public void moveCommentActivity() {
        Intent intent = new Intent(mContext, CommentNewActivity2.class);
        intent.putExtra("EXTRA_COMMENT_STRING", testData.getComment());
        intent.putExtra("EXTRA_TEST_DATA", new Gson().toJson(testData));
        startActivityForResult(intent, ActivityType.Comment.getValue());
    }

    @Override
    public void onClick(View view) {
        // Both comment entry points, the add-comment button and the filled bottom view, open the
        // same editor.
        if (view.getId() == R.id.rlComment) { //comment
            MyLog.log(TAG, "click rlComment");

            moveCommentActivity();
        } else if (view.getId() == R.id.ll_bottom_comment_view) { //comment
            moveCommentActivity();
        } else if (view.getId() == R.id.rl_btn_history) {
            MyLog.log(TAG, "click rl_btn_history");

            // The reply for this request code is not handled in onActivityResult, which only
            // checks the comment code.
            Intent intent = new Intent(mContext, ResultListActivity.class);
            startActivityForResult(intent, AppConstants.REQ_CODE_RESULT_LIST);

        }
    }

    /**
     * The share layout is inflated with no parent and never attached to the screen, so it has no
     * size until shareResult lays it out by hand. The date line uses a dotted year-month-day
     * pattern with a Korean locale for Korean or Japanese devices, and an English month-name
     * pattern otherwise.
     */
    private void setShareView() {
        llShareView = (RelativeLayout) LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.layout_new_share_view_re, null);
        MyLog.log(TAG, "contentWidth : " + contentWidth + " contentHeight: " + contentHeight);
        contentWidth = BaseApplication.DEVICE_WIDTH;
        contentHeight = BaseApplication.DEVICE_HEIGHT;
        TextView tvTopNavi = llShareView.findViewById(R.id.tvShareViewTopNavi);

        if (Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA);
            tvTopNavi.setText(sdf.format(testData.getTrigger_time()));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH);
            tvTopNavi.setText(sdf.format(testData.getTrigger_time()));
        }
    }

    /**
     * isEmail picks the in-app e-mail screen (true) or the system share chooser (false).
     */
    public void sendShareView(boolean isEmail) { //공유
        MyLog.log(TAG, "sendShareView start ");

        shareResult(isEmail);
    }


    /**
     * Shows the progress dialog, fills the share layout on the UI thread and, once all images are
     * in, calls shareView, which dismisses the dialog. Only an exception thrown while preparing
     * the slots dismisses it here.
     */
    private void shareResult(boolean isEmail) {
        MyLog.log(TAG, "sendShareView shareResult ");
        contentHeight = 0;
        ((BaseActivity) getActivity()).ProgressShow();
        try {

            LinearLayout ll_share_image_container = llShareView.findViewById(R.id.ll_share_image_container);
            ImageView iv_food_result = llShareView.findViewById(R.id.iv_food_result);
            // The share layout has exactly three image slots, so the image loop below expects at
            // most three images.
            ArrayList<ImageView> ivs = new ArrayList<>();
            ImageView iv_0 = llShareView.findViewById(R.id.iv_0);
            ImageView iv_1 = llShareView.findViewById(R.id.iv_1);
            ImageView iv_2 = llShareView.findViewById(R.id.iv_2);
            ivs.add(iv_0);
            ivs.add(iv_1);
            ivs.add(iv_2);

            getActivity().runOnUiThread(() -> {
                try { //음식 뷰 그리기
                    // The food view is copied as a bitmap; a failure there is logged and sharing
                    // goes on without it.
                    Bitmap bitmap_food = getViewBitmap(layout_result_extra);
                    iv_food_result.setImageBitmap(bitmap_food);

                } catch (Exception e) {
                    MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                }

                Bitmap bitmap = getViewBitmap(mLayout_ll_graph_result);
                ImageView iv_result_graph_view = llShareView.findViewById(R.id.iv_result_graph_view);
                iv_result_graph_view.setImageBitmap(bitmap);

                // The share picture is as tall as the top bar plus the on-screen result view,
                // minus 30dp when the dots are visible, because the dots are not part of the share
                // layout. For example 150 + 1400 - 90 (30dp at 90px) gives 1460px.
                contentHeight = mActivity.getTopNaviHeight() + llResultView.getHeight();
                if (ll_circle_addview_container.getVisibility() == View.VISIBLE) {
                    contentHeight -= BaseApplication.getPxFromDp(mContext, 30);
                }
                // Reset before any load starts so both Glide callbacks count from zero for this
                // share.
                imageDrawCount = 0;

                // Manual layout stands in for attachment; getViewBitmap later re-measures the view
                // with this width and height.
                llShareView.layout(0, 0, contentWidth, contentHeight);

                TextView tv_cal_result = llShareView.findViewById(R.id.tv_cal_result);
                TextView tv_comment_result = llShareView.findViewById(R.id.tv_comment_result);


                if (testData.getComment() != null && testData.getComment().length() > 0) {
                    tv_comment_result.setVisibility(View.VISIBLE);
                    tv_comment_result.setText(testData.getComment());
                } else {
                    tv_comment_result.setVisibility(View.GONE);
                }

                // Calories are joined as gained, "  |  ", used; with 300 gained and 120 used the
                // line reads "<gained label> : 300kcal  |  <used label> : 120kcal", and with only
                // used calories it shows the used part alone.
                String calorieString = null;
                if (CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                    tv_cal_result.setVisibility(View.GONE);
                } else {
                    tv_cal_result.setVisibility(View.VISIBLE);
                    if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus())) {
                        calorieString = getString(R.string.comment_got_cal) + " : " + testData.getCalorieplus() + "kcal";
                        if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                            calorieString += "  |  " + getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                        }
                    } else {
                        if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                            calorieString = getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                        }
                    }
                }

                if (calorieString != null) {
                    tv_cal_result.setText(calorieString);
                }

                // This lookup finds the bottom view inside the share layout, which shadows the
                // on-screen field of the same name.
                LinearLayout ll_bottom_comment_view = llShareView.findViewById(R.id.ll_bottom_comment_view);
                if (newMargin > 0) {
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_bottom_comment_view.getLayoutParams();
                    params.setMargins(0, newMargin, 0, 0);
                }

                // Without images the image row is hidden after 50 ms. When the bottom view has no
                // height, 16dp is added to the picture height and the view is laid out again
                // before it is shared.
                if (testData.getImage_url() == null || testData.getImage_url().size() <= 0) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_share_image_container.setVisibility(View.GONE); //이미지 없으면 뺀다.
                            if (ll_bottom_comment_view.getHeight() == 0) {
                                contentHeight += BaseApplication.getPxFromDp(mContext, 16);
                                llShareView.layout(0, 0, contentWidth, contentHeight);
                            }
                            shareView(isEmail, llShareView, "ketoscanMini.jpeg");
                        }
                    }, 50);
                } else {
                    // Slots past the image count are hidden; with two images iv_2 is GONE and
                    // iv_0, iv_1 are shown.
                    for (int i = 0; i < ivs.size(); i++) {
                        if (i > testData.getImage_url().size() - 1) {
                            ivs.get(i).setVisibility(View.GONE);
                        } else {
                            ivs.get(i).setVisibility(View.VISIBLE);
                        }
                    }

                    for (int i = 0; i < testData.getImage_url().size(); i++) {
                        ll_share_image_container.setVisibility(View.VISIBLE);
                        ImageView imageView = ivs.get(i);

                        // Slot width is device width divided by the image count, minus 4dp per
                        // image, minus another 4dp, then cast to int. With 1080px, two images and
                        // 4dp at 12px: 540 - 24 - 12 = 504px.
                        float ivWidth = BaseApplication.DEVICE_WIDTH / testData.getImage_url().size() - (BaseApplication.getPxFromDp(mContext, 4) * testData.getImage_url().size()) - BaseApplication.getPxFromDp(mContext, 4);

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) ivWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        param.setMargins(BaseApplication.getPxFromDp(mContext, 4), 0, 0, 0);
                        imageView.setLayoutParams(param);
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        MyLog.log(TAG, "shareResult img width : " + ivWidth + " ,imageDrawCount: " + imageDrawCount + " url:" + testData.getImage_url().get(i).getUrl());

                        // Glide loads each image asynchronously and calls these target methods on
                        // the main thread, so imageDrawCount is only changed on that thread.
                        Glide.with(mContext).asBitmap().load(testData.getImage_url().get(i).getUrl())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        imageView.setImageBitmap(resource);
                                        imageDrawCount++;
                                        MyLog.log(TAG, "shareResult glide getBitmap : height: "
                                                + imageView.getHeight() + " ,width : "
                                                + imageView.getWidth() + " ,imageDrawCount: " + imageDrawCount
                                                + " ,byteCount:" + resource.getByteCount());
                                        // The picture is shared only once every image has arrived
                                        // or failed (onLoadFailed); imageDrawCount is reset to zero
                                        // before any load starts.
                                        // The 50 ms delay lets the last bitmap lay out before it
                                        // is drawn.
                                        if (imageDrawCount == testData.getImage_url().size()) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MyLog.log(TAG, "shareResult: imageView getChildCount(): " + ll_share_image_container.getChildCount() + "  height: " + imageView.getHeight() + " ,width : " + imageView.getWidth());
                                                    shareView(isEmail, llShareView, "ketoscanMini.jpeg");
                                                }
                                            }, 50);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // An image that cannot be loaded still counts, so the
                                        // picture is shared without it.
                                        if (++imageDrawCount == testData.getImage_url().size()) {
                                            new Handler(Looper.getMainLooper()).postDelayed(() -> shareView(isEmail, llShareView, "ketoscanMini.jpeg"), 50);
                                        }
                                    }
                                });
                    }
                }
            });

        } catch (Exception e) {
            // Dismisses the progress dialog when preparing the share layout throws, since
            // shareView will not run to dismiss it.
            MyLog.log(TAG, "Exception e: " + e.toString());
            ((BaseActivity) getActivity()).ProgressDissMiss();
        }
    }

    /**
     * Writes the view as an 80-quality JPEG under a "ketoscanMini" folder in the app files
     * directory, overwriting the previous file of the same name, then hands it on. A write failure
     * is only printed and the flow continues with whatever file is on disk.
     */
    void shareView(boolean isEmail, View v1, String img_name) { // true: 이메일, false: 공유

        MyLog.log(TAG, "shareView start");

        String savePath = mContext.getFilesDir() + "/ketoscanMini";
        File f = new File(savePath);

        // mkdirs creates missing parent folders too; its result is not checked.
        if (!f.isDirectory()) {
            f.mkdirs();
            MyLog.log(TAG, "mkdir savePath: " + savePath);
        } else {
            MyLog.log(TAG, "f isDirectory savePath: " + savePath);
        }

        Bitmap bm = getViewBitmap(v1);

        try {
            FileOutputStream out = new FileOutputStream(savePath + "/" + img_name);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((BaseActivity) getActivity()).ProgressDissMiss();
        File file = new File(f, img_name);


        if (!isEmail) {
            // FileProvider needs a provider declared with the package name plus ".provider"
            // authority whose paths include this folder; getUriForFile throws
            // IllegalArgumentException otherwise.
            Uri photoUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    mContext.getPackageName() + ".provider", file);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_STREAM, photoUri);
            startActivity(Intent.createChooser(intent, "Choose"));
        } else {
            MyLog.log(TAG, "share img path: " + file.getPath());

            // The e-mail screen gets the plain file path instead of a content URI because it is an
            // activity of this app.
            Intent myIntent = new Intent(mContext, EmailShareActivity.class);
            myIntent.putExtra("IMAGE_FILE_URL", file.getPath());
            startActivity(myIntent);
        }
    }

    /**
     * Re-measures the view at its current width and height with EXACTLY specs, lays it out at the
     * origin and draws it into a new ARGB_8888 bitmap. A zero width or height makes createBitmap
     * throw. At 4 bytes per pixel, 1080 x 1460 takes about 6.3 MB.
     */
    Bitmap getViewBitmap(View v) {

        int width = v.getWidth();
        int height = v.getHeight();

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        //Cause the view to re-layout
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);

        return b;
    }

    /**
     * With no comment, no calories and no images, the add-comment button shows and the bottom view
     * hides; otherwise the reverse, with the comment in white and the calorie line built the same
     * way as in shareResult.
     */
    private void setComment() {
        String comment = testData.getComment();
        if (CommonUtils.IsNullOrEmpty(comment) &&
                CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus()) &&
                CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) &&
                (testData.getImage_url() == null || testData.getImage_url().size() <= 0)) {
            rlComment.setVisibility(View.VISIBLE);
            ll_bottom_comment_view.setVisibility(View.GONE);
        } else {
            rlComment.setVisibility(View.GONE);
            ll_bottom_comment_view.setVisibility(View.VISIBLE);

            if (CommonUtils.IsNullOrEmpty(comment)) {
                mTv_comment_result.setVisibility(View.GONE);
            } else {
                mTv_comment_result.setVisibility(View.VISIBLE);
                mTv_comment_result.setText(comment);
                mTv_comment_result.setTextColor(Color.parseColor("#ffffff"));
            }

            String calorieString = null;

            if (CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus()) && CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                mTv_cal_result.setVisibility(View.GONE);
            } else {
                mTv_cal_result.setVisibility(View.VISIBLE);

                if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieplus())) {
                    calorieString = getString(R.string.comment_got_cal) + " : " + testData.getCalorieplus() + "kcal";
                    if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                        calorieString += "  |  " + getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                    }
                } else {
                    if (!CommonUtils.IsNullOrEmptyOrZero(testData.getCalorieminus())) {
                        calorieString = getString(R.string.comment_used_cal) + " : " + testData.getCalorieminus() + "kcal";
                    }
                }
            }

            if (calorieString != null) {
                mTv_cal_result.setText(calorieString);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityType.Comment.getValue()) {
            if (resultCode == Activity.RESULT_OK) { //관련 코멘트 적용후 들어옴.
                // Only calories and weight are taken from the returned record; the comment and
                // image list come from separate extras below, and all other fields of testData
                // stay as they were.
                String testdateString = data.getStringExtra("EXTRA_TEST_DATA");
                TestData updateTestData = new Gson().fromJson(testdateString, TestData.class);

                testData.setCalorieminus(updateTestData.getCalorieminus());
                testData.setCalorieplus(updateTestData.getCalorieplus());
                testData.setWeight(updateTestData.getWeight());

                String comment = data.getStringExtra("EXTRA_COMMENT_STRING");
                // The editor must put this list; a null list throws on size(). Entries with a null
                // or blank URI are skipped, and an exception on one entry is logged without
                // stopping the rest.
                ArrayList<ImageInfoData> urlList = (ArrayList<ImageInfoData>) data.getSerializableExtra("UPLOADED_URL_LIST");

                ArrayList<UrlData> list = new ArrayList<>();

                for (int i = 0; i < urlList.size(); i++) {
                    UrlData urlData = new UrlData();
                    try {
                        String urlString = urlList.get(i).getUri();
                        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] onActivityResult urlString: " + urlString);
                        if (urlString != null && urlString.trim().length() > 0) {
                            urlData.setUrl(urlString);
                            list.add(urlData);
                        }
                    } catch (Exception e) {
                        MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
                    }
                }

                testData.setComment(comment);
                // The previous image list is replaced entirely, so images removed in the editor
                // disappear here too.
                testData.setImage_url(list);

                MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] before setweight");
                // Rebuilds the top line because the weight may have changed.
                setWeight();

                setComment();
                setFoodView();
                setViewPagerViews();
                setIndicatorViewPager();

                // false marks an update of an existing record, so the server call happens only
                // when a trigger id already exists.
                testDataUpload(false);
            }
        }
    }

    /**
     * Builds the weight and body-fat line as onCreateView does, but without the alcohol-unit
     * check, and applies the same weight-show preference.
     */
    private void setWeight() {
        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] setWeight ");
        resultTopGuideLine2 = null;

        if (testData.getWeight() != 0) {
            resultTopGuideLine2 = getString(R.string.weight) + " : " + testData.getWeight() + testData.getWeight_unit();
        }

        if (testData.getBodyfat() != null && testData.getBodyfat().length() != 0 && !"0".equals(testData.getBodyfat())) {

            String bodyfatString = getString(R.string.private_label_body_fat) + " : " + testData.getBodyfat() + "%";

            if (resultTopGuideLine2 != null) {
                resultTopGuideLine2 = resultTopGuideLine2 + ", " + bodyfatString;
            } else {
                resultTopGuideLine2 = bodyfatString;
            }
        }

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] resultTopGuideLine2: " + resultTopGuideLine2);
        if (resultTopGuideLine2 != null) {
            if (SharedPreferenceHelper.getWeightShow(mContext)) {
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
     * Saves testData locally, inserting when the id is 0 and updating otherwise, then sends it to
     * the server when it is an existing record with a trigger id, or a new record while server
     * transfer is enabled.
     */
    private void testDataUpload(boolean isNew) { //도큐먼트 업데이트 및 저장

        if (isTestDone) {
            try {
                // A preference value that is not a number throws here; the error is logged and the
                // weight and unit are left unchanged.
                testData.setWeight(Float.parseFloat(SharedPreferenceHelper.getWeightVal(mContext)));
                testData.setWeight_unit(SharedPreferenceHelper.getWeightUnit(mContext));
            } catch (Exception e) {
                MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + e);
            }


            // A fitness sync setting of 2 marks the record with "1" in the fatsecret field, any
            // other setting with "0".
            if (SharedPreferenceHelper.getSyncFitness(mContext) == 2) { //동기화설정되어 있다면
                testData.setFatsecret("1");
            } else {
                testData.setFatsecret("0");
            }
        }

        MyLog.log(TAG, "testDataUpload() 로컬 testData.getId(): " + testData.getId());

        if (testData.getId() == 0) {
            long newId = mTestDataRepo.insert(testData);
            // Keeping the generated id makes the next save an update instead of a second insert.
            testData.setId(newId);
        } else {
            mTestDataRepo.update(testData);
        }

        MyLog.log(TAG, "testDataUpload isNew: " + isNew + " SharedPreferenceHelper.getServerTransfer(mContext):" + SharedPreferenceHelper.getServerTransfer(mContext));
        if ((!isNew && testData.getTrigger_id() != null && testData.getTrigger_id().trim().length() != 0) ||
                isNew && SharedPreferenceHelper.getServerTransfer(mContext)) {
            MyLog.d("testDataUpload() 실행 testData:: " + testData.toString());

            // sentUrls is the same list object as testData's image list, so the URLs shortened
            // below can be restored in place in the callbacks.
            final ArrayList<UrlData> sentUrls = testData.getImage_url();
            final ArrayList<String> shownUrls = new ArrayList<>();
            if (testData != null && testData.getImage_url() != null && testData.getImage_url().size() > 0) {
                for (int i = 0; i < testData.getImage_url().size(); i++) {
                    String uploadUrl = testData.getImage_url().get(i).getUrl();
                    shownUrls.add(uploadUrl);
                    // Only the part after the comment image prefix is sent. The list in testData
                    // is changed in place; the server's list replaces it on success, and the full
                    // addresses in shownUrls are put back on any other reply.
                    uploadUrl = uploadUrl.replace("https://cdn.vendor.example/comment/", "");

                    testData.getImage_url().get(i).setUrl(uploadUrl);
                }
            }

            // New records use the v3.0 trigger path and updates the v2.0 path; the path travels
            // inside the record itself.
            if (isNew) {
                testData.setApiuri("/v3.0/trigger");
            } else {
                testData.setApiuri("/v2.0/trigger");
            }

            ApiClient.instance().registerAndUpdateTrigger(testData).enqueue(new Callback<ApiModel<TestData>>() {
                @Override
                public void onResponse(Call<ApiModel<TestData>> call, Response<ApiModel<TestData>> response) {
                    if (isTestDone) {
                        isTestDone = false;
                    }
                    // Full URLs are put back before the body is checked, so the record holds them
                    // again on error bodies and empty replies as well.
                    for (int i = 0; i < shownUrls.size(); i++) sentUrls.get(i).setUrl(shownUrls.get(i));

                    if (response.body() != null) {
                        if (response.body().success == true) {
                            //트리거 아이디 저장
                            if (isNew) {
                                // The trigger id is stored only for new records; an update keeps
                                // the id it was sent with.
                                testData.setTrigger_id(response.body().data.getTrigger_id());
                            }

                            // The server's image list replaces the local one and is saved, then
                            // the views are rebuilt from it.
                            testData.setImage_url(response.body().data.getImage_url());

                            mTestDataRepo.update(testData);

                            // The views are rebuilt only while the page is shown; a detached
                            // fragment has no resources to build them with.
                            if (!isAdded()) return;
                            setComment();
                            setFoodView();
                            setViewPagerViews();
                            setIndicatorViewPager();

                        } else {
                            if (isTestDone) {
                                isTestDone = false;
                            }
                            MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + response.body().error);
                            // The server's error text is shown as a toast; the local copy keeps
                            // the changes saved before the call.
                            Toast.makeText(mContext, response.body().error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiModel<TestData>> call, Throwable t) {
                    if (isTestDone) {
                        isTestDone = false;
                    }
                    for (int i = 0; i < shownUrls.size(); i++) sentUrls.get(i).setUrl(shownUrls.get(i));
                    MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] " + t.getMessage());
                    // On network failure the record stays saved locally with its full URLs, and
                    // the failure message is shown as a toast.
                    Toast.makeText(mContext, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Reached when sync is off for a new record, or when an existing record has no trigger
            // id; only the local save above has happened.
            MyLog.e("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber() + "] testDataUpload() 서버꺼짐 설정으로 미실행");
        }
    }
}
