/*
 * Shows one fixed FatSecret sync guide image, reusing the level-guide layout with its own title;
 * the back icon and the confirm button both just close the screen.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class KetoscanFatSecretGuideActivity extends BaseActivity {
    private final String TAG = KetoscanFatSecretGuideActivity.class.getSimpleName();
    Context mContext;
    ImageView ivBack, iv_guide;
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

        tvMidText.setText(getString(R.string.nav_item_sync_ketoscan_fatsecret));
        ivBack.setOnClickListener(v -> finish());

        // The same image is used for every language, unlike the level guide.
        iv_guide.setImageResource(R.drawable.fatsecret_200925);

        rlConfirmBtn.setOnClickListener(v -> finish());
    }
}
