/*
 * Guide screen that shows a Bluetooth connection image chosen by the default locale: the Korean
 * drawable when the language code is "ko", the English one for any other language. It reuses the
 * level-guide layout, sets its own title without initTopNaviBasic, and both the back arrow and the
 * confirm button just finish the activity.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

import java.util.Locale;

public class BluetoothConnectGuideActivity extends BaseActivity {

    private final String TAG = "BluetoothConnectGuideActivity";

    Context mContext;
    ImageView ivBack,iv_guide;
    TextView tvMidText;
    RelativeLayout rlConfirmBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ketoscan_level_guide);

        mContext = this;

        ivBack = findViewById(R.id.ivBack);
        tvMidText = findViewById(R.id.tvMidText);
        rlConfirmBtn = findViewById(R.id.rlConfirmBtn);
        iv_guide = findViewById(R.id.iv_guide);

        tvMidText.setText(getString(R.string.nav_sub_menu_connect_guide));

        // Only the language is compared, so every Korean locale gets the Korean image, whatever
        // its region.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            iv_guide.setImageResource(R.drawable.bluetooth_connect_guide_ko);
        } else {
            iv_guide.setImageResource(R.drawable.bluetooth_connect_guide_en);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rlConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
