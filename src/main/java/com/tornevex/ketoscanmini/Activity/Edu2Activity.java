/*
 * Shows a static education screen whose confirm button closes it; the title is set from a string
 * resource after the button is wired.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class Edu2Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_02_re);

        initTopNaviBasic(true, false, false,"");
        Button btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.tv_title);
        // setText with a resource id loads the string itself, unlike the getText calls in the
        // other education screens.
        title.setText(R.string.intro_02_title_edu);

    }
}
