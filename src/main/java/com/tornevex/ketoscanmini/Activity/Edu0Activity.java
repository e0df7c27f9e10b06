/*
 * Shows a static education screen whose title comes from a string resource; the confirm button
 * just closes it.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class Edu0Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_00_re);

        // The top bar is set up by the base class with an empty string, and the title text is then
        // set separately on tv_title.
        initTopNaviBasic(true, false, false, "");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getText(R.string.intro_00_title_edu));

        Button btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
