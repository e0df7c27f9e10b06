/*
 * Converts weight, height and alcohol values between a base unit and alternatives, choosing the
 * unit by its index in string-array resources. Methods that take a unit argument convert into the
 * base unit by dividing (weight, height) or by per-index factors (alcohol). The
 * convertValueWithSaved* methods read the stored unit from SharedPreferenceHelper and apply the
 * inverse factor, so a round trip returns the input apart from floating-point error. On an
 * exception, getKgConvert, getCmConvert and the saved-unit methods return 0, while getglConvert
 * returns its input.
 */
package com.tornevex.ketoscanmini.util;

import android.content.Context;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;

public class UnitConvert {
    /**
     * Multiply to go from index 0 to index 1, divide to go back: 70 × 2.20459 ≈ 154.32, and 154.32
     * / 2.20459 ≈ 70.
     */
    private static final double VAL_KG_TO_LB = 2.20459; //1kg=2.20459lb
    /**
     * Same pattern for height: 180 × 0.032808 ≈ 5.905, and 5.905 / 0.032808 ≈ 180.
     */
    private static final double VAL_CM_TO_FT = 0.032808; //1cm=0.032808ft

    /**
     * Only a unit equal to index 1 is scaled (70 becomes about 154.32); any other string returns
     * val unchanged. There is no try/catch here, so resource errors reach the caller.
     */
    public static double getWeight(Context context, double val, String unit) {
        String[] weightUnit = context.getResources().getStringArray(R.array.weight_unit);
        double value = val;
        if (!weightUnit[0].equals(unit) && weightUnit[1].equals(unit)) {
            value *= VAL_KG_TO_LB;
        }
        return value;
    }

    public static double getKgConvert(Context context, float val, String unit) {
        double value = 0;

        try {
            String[] weightUnit = context.getResources().getStringArray(R.array.weight_unit);
            value = val;

            // Index 0 keeps the value; index 1 divides, so 154.32 becomes about 70. An unmatched
            // unit returns val, but a failed resource lookup returns 0 because value is still
            // unset.
            if (weightUnit[0].equals(unit)) {

            } else if (weightUnit[1].equals(unit)) {
                value /= VAL_KG_TO_LB;
            }
        } catch (Exception e) {

        }
        return value;
    }

    public static double getCmConvert(Context context, float val, String unit) {
        double value = 0;
        try {
            String[] heightUnit = context.getResources().getStringArray(R.array.height_unit);
            value = val;

            // Index 1 divides by the cm factor: 5.905 becomes about 180.
            if (heightUnit[0].equals(unit)) {

            } else if (heightUnit[1].equals(unit)) {
                value /= VAL_CM_TO_FT;
            }
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Any stored unit not equal to index 0, including a missing one, is treated as index 1 and
     * multiplied.
     */
    public static double convertValueWithSavedChartWeightUnit(Context context, float val) {
        String unit = SharedPreferenceHelper.getWeightUnit(context);
        double value = 0;
        try {
            String[] weightUnit = context.getResources().getStringArray(R.array.weight_unit);
            if (weightUnit[0].equals(unit)) {
                value = val;
            } else {
                value = val * VAL_KG_TO_LB;
            }
        } catch (Exception e) {

        }


        return value;
    }
    /**
     * Mirrors the weight version: a non-index-0 stored unit multiplies by VAL_CM_TO_FT, so 180
     * gives about 5.905.
     */
    public static double convertValueWithSavedChartHeightUnit(Context context, float val) {
        String unit = SharedPreferenceHelper.getHeightUnit(context);
        double value = 0;
        try {
            String[] heightUnit = context.getResources().getStringArray(R.array.height_unit);
            if (heightUnit[0].equals(unit)) {
                value = val;
            } else {
                value = val * VAL_CM_TO_FT;
            }
        } catch (Exception e) {

        }


        return value;
    }

    // Converts a value in the given alcohol unit back to g/L
    public static double getglConvert(Context context, double val, String unit) {
        try {
            String[] alcoUnit = context.getResources().getStringArray(R.array.alco_unit);
            double value = val;

            // Per-index factors: indices 0 and 1 unchanged, 2 multiplies by 10, 3 by 2, 4 divides
            // by 100, 5 by 500 and 6 by 50; for example 200 at index 5 gives 0.4.
            if (alcoUnit[0].equals(unit)) {

            } else if (alcoUnit[1].equals(unit)) {

            } else if (alcoUnit[2].equals(unit)) {
                value *= 10;
            } else if (alcoUnit[3].equals(unit)) {
                value *= 2;
            } else if (alcoUnit[4].equals(unit)) {
                value /= 100;
            } else if (alcoUnit[5].equals(unit)) {
                value /= 500;
            } else if (alcoUnit[6].equals(unit)) {
                value /= 50;
            } else {
                // An unmatched unit falls back to the unchanged value, the same result as indices
                // 0 and 1.
                return value;
            }

            return value;
        } catch (Exception e) {

        }

        return val;
    }

    // Converts a g/L value into the saved alcohol unit; unknown units give 0
    public static double convertValueWithSavedUnit(Context context, double val) {
        String unit = SharedPreferenceHelper.getAlcoUnit(context);
        double value = 0;
        try {
            String[] alcoUnit = context.getResources().getStringArray(R.array.alco_unit);
            if (alcoUnit[0].equals(unit)) {
                value = val;
            } else if (alcoUnit[1].equals(unit)) {
                value = val;
            } else if (alcoUnit[2].equals(unit)) {
                value = val / 10;
            } else if (alcoUnit[3].equals(unit)) {
                value = val / 2;
            } else if (alcoUnit[4].equals(unit)) {
                value = val * 100;
            } else if (alcoUnit[5].equals(unit)) {
                value = val * 500;
            } else if (alcoUnit[6].equals(unit)) {
                value = val * 50;
            }
        } catch (Exception e) {

        }


        return value;
    }
}
