/*
 * Shows a static education screen with a title read from a string resource and a back icon that
 * closes it.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class Edu3Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the other education screens, this one skips the base class's top-bar setup and
        // has no confirm button.
        setContentView(R.layout.activity_edu_03);

        ImageView ivBack = findViewById(R.id.ivBack);
        TextView tvTitle = findViewById(R.id.tv_title);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvTitle.setText(getString(R.string.edu_title_3));
    }


}
