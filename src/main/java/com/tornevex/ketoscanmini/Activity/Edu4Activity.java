/*
 * Shows a static education screen with no title set in code; the back icon and the confirm button
 * both close it.
 */
package com.tornevex.ketoscanmini.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.tornevex.ketoscanmini.R;

public class Edu4Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_04_re);

        ImageView ivBack = findViewById(R.id.ivBack);
        // These lambdas behave the same as the anonymous listeners in the other education screens.
        ivBack.setOnClickListener(v -> finish());

        initTopNaviBasic(true, false, false, "");
        Button button = findViewById(R.id.btn_confirm);
        button.setOnClickListener(v -> finish());
    }
}
