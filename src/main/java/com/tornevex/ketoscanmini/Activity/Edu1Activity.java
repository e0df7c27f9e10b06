/*
 * Shows a static education screen whose title comes from a string resource; both the back icon and
 * the confirm button close it and return to the previous screen.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class Edu1Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_01_re);

        // The back icon is wired here directly to finish, apart from the base class's top-bar
        // setup below.
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView textView = findViewById(R.id.tv_intro_title);
        initTopNaviBasic(true, false, false, "");
        final Button button = findViewById(R.id.btn_confirm);
        // getText keeps any styling held in the string resource.
        textView.setText(getText(R.string.intro_01_title_edu));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
