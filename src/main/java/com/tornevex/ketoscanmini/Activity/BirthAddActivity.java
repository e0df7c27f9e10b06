/*
 * Date-picker screen that stores the user's birth date through SharedPreferenceHelper as
 * yyyy-MM-dd text. The stored date is set to an empty string as soon as the screen opens, so
 * cancelling or backing out leaves it empty.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.MyLog;

public class BirthAddActivity extends BaseActivity {

    private String TAG = "BirthAddActivity";

    Context mContext;

    TextView tv_cancel_btn,tv_save_btn;
    DatePicker dp_date;
    String mDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_birth_re);

        mContext = this;

        initTopNaviBasic(true, false, false, getString(R.string.private_label_birth));

        dp_date = findViewById(R.id.dp_date);
        tv_cancel_btn = findViewById(R.id.tv_cancel_btn);
        tv_save_btn = findViewById(R.id.tv_save_btn);

        SharedPreferenceHelper.setBirthDate(mContext, "");

        tv_save_btn.setOnClickListener(view -> {
            int year = dp_date.getYear();
            // DatePicker months are zero-based, so month index 0 is stored as "01".
            int month = dp_date.getMonth();
            int day = dp_date.getDayOfMonth();
            int mont = month + 1;
            // Month and day are zero-padded to two digits: year 1990, month index 2 and day 5 give
            // "1990-03-05".
            mDate = year + "-" + (mont < 10 ? "0" + mont : "" + mont) + "-" + (day < 10 ? "0" + day : "" + day);
            SharedPreferenceHelper.setBirthDate(mContext, mDate);
            MyLog.log(TAG, "onCreate:onClick:tv_save_btn:mDate: " + mDate);
            finish();
        });
        tv_cancel_btn.setOnClickListener(view -> {
            finish();
        });
    }
}
