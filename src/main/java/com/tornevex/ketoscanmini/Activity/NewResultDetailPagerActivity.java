/*
 * Pages left and right through the stored test results, starting at the one passed in as JSON, and
 * shows the current result's date in the top bar. The passed-in result picks the starting page by
 * id; after that, testData follows whichever page is selected. Share and email hand off to the
 * ResultDetailFragment on screen, which is found by its fragment tag. Back, by button or system
 * key, returns RESULT_OK to the caller and closes.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Adapter.ResultFragmentPagerAdapter;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.fragments.ResultDetailFragment;
import com.tornevex.ketoscanmini.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewResultDetailPagerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = NewResultDetailPagerActivity.class.getSimpleName();
    public static final String EXTRA_IS_TEST_DONE = "EXTRA_IS_TEST_DONE";
    /**
     * Key of the extra that carries a TestData serialized with Gson.
     */
    public static final String EXTRA_MODE_TEST_DATA = "EXTRA_MODE_TEST_DATA";
    boolean isTestDone;
    boolean isTestResultMode = false;
    Context mContext;
    ImageView ivBack, ivShare, ivEmail;
    TextView tvDate;

    RelativeLayout layout_rl_top_navi;

    ViewPager view_pager;
    ResultFragmentPagerAdapter mPagerAdapter;

    TestDataRepo mTestDataRepo;

    ResultDetailFragment mCurResultDetailFragment;

    ArrayList<TestData> mTestDataList = new ArrayList<>();
    TestData testData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result_pager);
        mContext = this;
        mTestDataRepo = new TestDataRepo();

        String testDataJson = getIntent().getStringExtra(EXTRA_MODE_TEST_DATA);
        isTestDone = false;
        isTestResultMode = false;

        MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber()
                + "] onCreate isTestDone: " + isTestDone);

        // With a nonzero id, the stored copy is read back from the repository and replaces the
        // snapshot from the intent; an id of 0 keeps the snapshot as it was passed.
        testData = new Gson().fromJson(testDataJson, TestData.class);
        if(testData.getId() != 0L) {
            testData = mTestDataRepo.getTestData(testData.getId());
        }

        view_pager = findViewById(R.id.view_pager);
        layout_rl_top_navi = findViewById(R.id.layout_rl_top_navi);

        ivBack = findViewById(R.id.ivBack);
        ivShare = findViewById(R.id.ivShare);

        ivBack.setImageResource(R.drawable.back_icon);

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

        tvDate = findViewById(R.id.tvDate);

        // Without a trigger time, the date label keeps the text it has in the layout.
        if(testData.getTrigger_time() != null) {
            setDateView(testData.getTrigger_time());
        }

        // Stays 0 when no listed result has the passed-in id, so the pager then opens on the first
        // result.
        int curPos = 0;

        mTestDataList = mTestDataRepo.getTestDataList(mContext, "0");

        mPagerAdapter = new ResultFragmentPagerAdapter(getSupportFragmentManager(), mTestDataList);
        view_pager.setAdapter(mPagerAdapter);

        // Linear search by id in which the first match wins; with ids [12, 9, 7] and a passed-in
        // id of 9, curPos becomes 1.
        for(int i = 0 ; i < mTestDataList.size() ; i++) {
            if(mTestDataList.get(i).getId() == testData.getId()) {
                curPos = i;
                break;
            }
        }

        // Set before the listener is attached, so onPageSelected does not run for the starting
        // page and mCurResultDetailFragment stays null until the first swipe or share/email tap.
        view_pager.setCurrentItem(curPos);

        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //페이지 슬라이드시 동작
            }

            @Override
            public void onPageSelected(int position) {
                //페이지 변환시 동작
                testData = mTestDataList.get(position);
                // testData now follows the selected page, so the header date matches what is
                // shown.
                setDateView(testData.getTrigger_time());
                // Finds the displayed fragment by the tag built from the pager's view id and its
                // current position; refreshImgs then redraws that fragment's images.
                Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.getCurrentItem());
                MyLog.d("[" + getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber()
                        + "] onPageSelected");
                mCurResultDetailFragment = (ResultDetailFragment) f;
                mCurResultDetailFragment.refreshImgs();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //페이지 상태 변화시 동작
            }
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveHomeActivity();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * Korean and Japanese default locales get a year-first numeric date with Korean weekday names;
     * every other locale gets an abbreviated English month, then day, year and English weekday.
     * Both formats use 24-hour time with seconds.
     */
    private void setDateView(Date d) {
        if(Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("ja")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd E HH:mm:ss", Locale.KOREA);
            String datetime = sdf.format(d);
            tvDate.setText(datetime);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd yyyy E HH:mm:ss", Locale.ENGLISH);
            String datetime = sdf.format(d);
            tvDate.setText(datetime);
        }
    }

    public int getTopNaviHeight() {
        // Returns 0 until the top bar has been laid out.
        return layout_rl_top_navi.getHeight();
    }

    @Override
    public void onClick(View v) {
        // Share and email both fall back to the tag lookup when no page change has set
        // mCurResultDetailFragment yet, then call sendShareView with true for email and false for
        // share.
        if(v.getId() == R.id.ivShare) {
            MyLog.log(TAG, "click ivShare");
            if(mCurResultDetailFragment == null){
                mCurResultDetailFragment = (ResultDetailFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.getCurrentItem());
            }
            mCurResultDetailFragment.sendShareView(false);
        } else if(v.getId() == R.id.ivBack) {
            moveHomeActivity();
        } else if (v.getId() == R.id.ivEmail) {
            MyLog.log(TAG, "click ivEmail");
            if(mCurResultDetailFragment == null){
                mCurResultDetailFragment = (ResultDetailFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.getCurrentItem());
            }
            mCurResultDetailFragment.sendShareView(true);
        }
    }

    void moveHomeActivity() {
        // Both the back icon and the system back key end here, and report RESULT_OK whatever was
        // viewed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
