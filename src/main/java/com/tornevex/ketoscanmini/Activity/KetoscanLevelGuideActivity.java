/*
 * Shows the ketone level guide image picked by the app's current language, under a fixed title.
 * The back icon and the confirm button both just close the screen. Only the image choice varies;
 * the layout and title do not.
 */
package com.tornevex.ketoscanmini.Activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevex.ketoscanmini.R;

public class KetoscanLevelGuideActivity extends BaseActivity {
    private final String TAG = KetoscanLevelGuideActivity.class.getSimpleName();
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

        tvMidText.setText(getString(R.string.nav_item_ketoscan_level_guide));
        ivBack.setOnClickListener(v -> finish());

        // Two-letter language code of the locale in the resources' configuration, such as "de" for
        // German.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();

        if (currentLanguage.equals("cs")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_cs);
        } else if (currentLanguage.equals("de")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_de);
        } else if (currentLanguage.equals("it")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_it);
        } else if (currentLanguage.equals("ja")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_ja);
        } else if (currentLanguage.equals("ko")) {
            // Korean uses the drawable with no language suffix.
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide);
        } else if (currentLanguage.equals("sv")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_sv);
        } else if (currentLanguage.equals("es")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_es);
        } else if (currentLanguage.equals("ru")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_ru);
        } else if (currentLanguage.equals("pl")) {
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_pl);
        } else {
            // Any language not matched above, such as "fr", falls back to the English image.
            iv_guide.setImageResource(R.drawable.ketoscan_level_guide_en);
        }

        rlConfirmBtn.setOnClickListener(v -> finish());
    }
}
