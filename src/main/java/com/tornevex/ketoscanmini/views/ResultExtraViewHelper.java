package com.tornevex.ketoscanmini.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tornevex.ketoscanmini.Helper.CommonUtils;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;

/**
 * Fills the food box of a result (layout_result_extra) from the record's FatSecret day: the date,
 * carbohydrate, protein and fat, and the calories taken in and burned. The box is hidden when the
 * record has no fatsecretdate. Everything happens in the constructor.
 */
public class ResultExtraViewHelper {

    public ResultExtraViewHelper(Context context, View layoutResultExtra, TestData testData) {
        if (testData.getFatsecretdate() == null || testData.getFatsecretdate().length() == 0) {
            layoutResultExtra.setVisibility(View.GONE);
            return;
        }
        layoutResultExtra.setVisibility(View.VISIBLE);

        ((TextView) layoutResultExtra.findViewById(R.id.tv_extra_date)).setText(testData.getFatsecretdate());
        ((TextView) layoutResultExtra.findViewById(R.id.tv_extra_carbohydrate))
                .setText(context.getString(R.string.label_carbohydrate) + " : " + valueOrZero(testData.getCarbohydrate()) + "g");
        ((TextView) layoutResultExtra.findViewById(R.id.tv_extra_protein))
                .setText(context.getString(R.string.label_protein) + " : " + valueOrZero(testData.getProtein()) + "g");
        ((TextView) layoutResultExtra.findViewById(R.id.tv_extra_fat))
                .setText(context.getString(R.string.label_fat) + " : " + valueOrZero(testData.getFat()) + "g");
        ((TextView) layoutResultExtra.findViewById(R.id.tv_extra_calorie))
                .setText(context.getString(R.string.comment_got_cal) + " : " + valueOrZero(testData.getCalorieplus()) + "kcal"
                        + "  |  " + context.getString(R.string.comment_used_cal) + " : " + valueOrZero(testData.getCalorieminus()) + "kcal");
    }

    private static String valueOrZero(String value) {
        return CommonUtils.IsNullOrEmpty(value) ? "0" : value;
    }
}
