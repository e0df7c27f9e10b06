/*
 * Walks a first-time user through four intro pages in a ViewPager with a row of four indicator
 * dots, then opens sign-in. Both the button and swipes move through the pages, and both go through
 * mPositon: the button handler reads it to choose the next page, and the page listener overwrites
 * it after every page change, so the two stay in step. setChangeIndicator repaints the dots and
 * the button label from a position. When sign-in reports success, this screen passes RESULT_OK
 * back to its own caller and closes.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.R;

public class IntroActivity extends BaseActivity {
    private ViewPager vpIntro;
    ImageView iv_indicator_0,iv_indicator_1,iv_indicator_2,iv_indicator_3;
    Button btn_start;
    /**
     * Time of the last back press that showed the exit toast, in milliseconds since the epoch;
     * starting at 0 means the first press always shows the toast.
     */
    private long backKeyPressedTime = 0;

    IntroPageAdapter introPageAdapter;
    ImageView[] indicators;
    /**
     * Index of the page on screen, 0 to 3, kept in step with the pager by onPageSelected.
     */
    int mPositon = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_re);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A second press within 2000 ms of the toast closes the whole task stack; after a
                // press at t=4000, a press at t=5000 finishes, while one at t=6500 only shows the
                // toast again.
                if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                    backKeyPressedTime = System.currentTimeMillis();
                    Toast.makeText(IntroActivity.this, getString(R.string.main_back_pressed), Toast.LENGTH_SHORT).show();
                } else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                    IntroActivity.this.finishAffinity();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        vpIntro = findViewById(R.id.vpIntro);
        iv_indicator_0 = findViewById(R.id.iv_indicator_0);
        iv_indicator_1 = findViewById(R.id.iv_indicator_1);
        iv_indicator_2 = findViewById(R.id.iv_indicator_2);
        iv_indicator_3 = findViewById(R.id.iv_indicator_3);


        btn_start = findViewById(R.id.btn_start);

        // Array order matches page indexes, so setChangeIndicator can index it directly by
        // position.
        indicators = new ImageView[]{iv_indicator_0,iv_indicator_1,iv_indicator_2,iv_indicator_3};

        introPageAdapter = new IntroPageAdapter(getApplicationContext());
        vpIntro.setAdapter(introPageAdapter);

        // The page listener is attached further down, so the first page's dots and label are
        // painted here.
        setChangeIndicator(0);

        // Each tap advances one page and repaints; on the last page it opens sign-in instead.
        // setCurrentItem also fires onPageSelected, which writes the same position again.
        btn_start.setOnClickListener(v ->{
            if(mPositon == 0) {
                mPositon = 1;
                setChangeIndicator(1);
                vpIntro.setCurrentItem(mPositon);
            }else if(mPositon == 1) {
                mPositon = 2;
                setChangeIndicator(2);
                vpIntro.setCurrentItem(mPositon);
            }else if(mPositon == 2) {
                mPositon = 3;
                setChangeIndicator(3);
                vpIntro.setCurrentItem(mPositon);
            }else if(mPositon == 3){
                moveSignInActivity();
            }
        });

        vpIntro.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //페이지 슬라이드시 동작
            }

            @Override
            public void onPageSelected(int position) {
                //페이지 변환시 동작
                mPositon = position;
                // Swipes update mPositon here, so the next button tap continues from the page the
                // user swiped to.
                setChangeIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //페이지 상태 변화시 동작
            }
        });

    }

    /**
     * Highlights the dot at position and greys the others. The button label is rewritten on every
     * pass, so the last dot (index 3) decides it: position 3 leaves the start label, and any other
     * position leaves the next label.
     */
    private void setChangeIndicator(int position) {
        for(int i = 0 ; i < indicators.length ; i++) {
            if (i != position) {
                indicators[i].setImageResource(R.drawable.circle_grey_cdcd);
                btn_start.setText(R.string.intro_btn_next);
            } else {
                indicators[i].setImageResource(R.drawable.re_circle_purple);
                btn_start.setText(R.string.intro_btn_start);
            }
        }
    }


    /**
     * Supplies the four intro pages as plain inflated views, where each page's key object is its
     * own view.
     */
    private class IntroPageAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        public IntroPageAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {  // 뷰페이저가 가져야 하는 전체 페이지 수

            // Must match the length of indicators and the last position the button handler knows.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        // 생성된 페이지 있는 것 실제로 보여주는 메소드
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if(position == 0){
                // Inflated with no parent and then added to the container explicitly; the returned
                // view is the key that isViewFromObject compares.
                view = mInflater.inflate(R.layout.layout_new_intro_00_re_v, null);
            }else if(position == 1){
                view = mInflater.inflate(R.layout.layout_new_intro_01_re_v, null);
            }else if(position == 2){
                view = mInflater.inflate(R.layout.layout_new_intro_02_re_v, null);
            }
            else if(position == 3){
                view = mInflater.inflate(R.layout.layout_new_intro_03_re_v, null);
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // Drops a page the pager no longer keeps, so it is inflated again when the user comes
            // back to it.
            container.removeView((View) object);
        }
    }

    void moveSignInActivity(){
        Intent intent = new Intent(this, SignInActivity.class);
        // The result comes back to onActivityResult under the same request code.
        startActivityForResult(intent, ActivityType.SignIn.getValue());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in closes the intro; any other result leaves the user on the last
        // page.
        if(requestCode == ActivityType.SignIn.getValue() && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

}
