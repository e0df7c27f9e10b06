/*
 * Turns one ppm reading into display text. setData picks the band and fills the level, its label,
 * the result message and title, and the hourly figure that setFlphAText builds in the weight unit
 * SharedPreferenceHelper holds. Results live in fields, so callers run setData first and then read
 * the getters; a later setData overwrites them. ppmTitle, ppmEval and unit are only stored and
 * returned, never computed here.
 */
package com.tornevex.ketoscanmini.Model;

import android.content.Context;

import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.R;

/**
 * Maps a ppm reading to a level from 0 to 12, with its label, messages and hourly text. All of
 * these come from resources, so mContext must be non-null.
 */
public class NewResultConvertModel {
    /**
     * Used for every string lookup and for reading the stored weight unit; a null context makes
     * setData throw a NullPointerException on its first getString.
     */
    Context mContext;
    private float ppm;
    /**
     * Stays 0 and the texts stay null until setData runs, so a fresh instance reads as level 0
     * with no label.
     */
    private int level;
    private String levelString;
    private String ppmResultMsg, ppmResultMsgTitle;
    private String ppmTitle;
    private String ppmEval;
    private String flphAText;
    /**
     * Set only through setunit; setFlphAText reads the unit from SharedPreferenceHelper, not from
     * this field.
     */
    private String unit;


    public String getunit() {
        return unit;
    }

    public void setunit(String unit) {
        this.unit = unit;
    }



    public String getFlphAText() {
        return flphAText;
    }

    public void setFlphAText(String flphAText) {
        this.flphAText = flphAText;
    }

    public String getLevelString() {
        return levelString;
    }

    public void setLevelString(String levelString) {
        this.levelString = levelString;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getPpmResultMsg() {
        return ppmResultMsg;
    }

    public void setPpmResultMsg(String ppmResultMsg) {
        this.ppmResultMsg = ppmResultMsg;
    }

    public String getPpmEval() {
        return ppmEval;
    }

    public void setPpmEval(String ppmEval) {
        this.ppmEval = ppmEval;
    }

    public String getPpmResultMsgTitle() {
        return ppmResultMsgTitle;
    }

    public void setPpmResultMsgTitle(String ppmResultMsgTitle) {
        this.ppmResultMsgTitle = ppmResultMsgTitle;
    }



    public NewResultConvertModel(Context context){
        mContext = context;
    }
    /**
     * Level n covers [n, n+1) for n from 0 to 9. Level 10 covers 10 up to and including 40, level
     * 11 covers above 40 up to 60, and level 12 covers above 60. Negative readings fall into level
     * 0. For example, 40.0 is level 10 and 40.5 is level 11.
     */
    public void setData(float ppm){
        this.ppm = ppm;
        // Any float other than NaN lands in exactly one branch below, and each of those branches
        // sets level, label, message, title and hourly text together.
        if(this.ppm <1){
            //레벨 0
            level = 0;
            // Numbered levels join the label resource, a space and the digit, so level 3 becomes
            // the label followed by " 3".
            levelString = mContext.getString(R.string.label_level)+" 0";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_0);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_0_title);
            setFlphAText(0,0);

        }else if(this.ppm >=1 && this.ppm <2){
            //레벨 1
            level = 1;
            levelString = mContext.getString(R.string.label_level)+" 1";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_1);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_1_title);
            setFlphAText(0,0);
        }else if(this.ppm >=2 && this.ppm <3){
            //레벨 2
            level = 2;
            levelString = mContext.getString(R.string.label_level)+" 2";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_2);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_2_title);
            // Each call passes a gram and an ounce rate, and only one is shown, chosen by the
            // stored unit: 1.5 gives "1.5 g/hour" and 0.05 gives "0.05 oz/hour".
            setFlphAText(1.5f,0.05f);
        }else if(this.ppm >=3 && this.ppm <4){
            //레벨 3
            level = 3;
            levelString = mContext.getString(R.string.label_level)+" 3";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_3);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_3_title);
            setFlphAText(2.3f,0.08f);
        }else if(this.ppm >=4 && this.ppm <5){
            //레벨 4
            level = 4;
            levelString = mContext.getString(R.string.label_level)+" 4";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_4);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_4_title);
            // Float concatenation keeps the trailing zero, so 3.0 shows as "3.0 g/hour".
            setFlphAText(3.0f,0.11f);
        }else if(this.ppm >=5 && this.ppm <6){
            //레벨 5
            level = 5;
            levelString = mContext.getString(R.string.label_level)+" 5";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_5);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_5_title);
            setFlphAText(3.8f,0.13f);
        }else if(this.ppm >=6 && this.ppm <7){
            //레벨 6
            level = 6;
            levelString = mContext.getString(R.string.label_level)+" 6";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_6);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_6_title);
            setFlphAText(4.5f,0.16f);
        }else if(this.ppm >=7 && this.ppm <8){
            //레벨 7
            level = 7;
            levelString = mContext.getString(R.string.label_level)+" 7";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_7);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_7_title);
            setFlphAText(5.3f,0.19f);
        }else if(this.ppm >=8 && this.ppm <9){
            //레벨 8
            level = 8;
            levelString = mContext.getString(R.string.label_level)+" 8";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_8);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_8_title);
            setFlphAText(6.0f,0.21f);
        }else if(this.ppm >=9 && this.ppm <10){
            //레벨 9
            level = 9;
            levelString = mContext.getString(R.string.label_level)+" 9";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_9);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_9_title);
            setFlphAText(6.8f,0.24f);
        }else if(this.ppm >=10 && this.ppm <=40.0){
            //레벨 10
            level = 10;
            levelString = mContext.getString(R.string.label_level)+" 10";
            ppmResultMsg = mContext.getString(R.string.result_msg_level_10);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_10_title);
            // 7.0 is the only gram value equal to 7, so level 10 alone gets the more-than wrapper,
            // around "7.0 g/hour" or "0.25 oz/hour"; the test looks at the gram value even when
            // ounces are shown.
            setFlphAText(7.0f,0.25f);
        }else if(this.ppm >40.0 && this.ppm <=60){
            //레벨 caution
            level = 11;
            // Caution and danger use their own label resources with no number, while level still
            // reads 11 or 12.
            levelString = mContext.getString(R.string.label_level_caution);
            ppmResultMsg = mContext.getString(R.string.result_msg_level_caution);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_caution_title);
            // 100 is above 7, so setFlphAText shows "-" for both the caution and danger bands.
            setFlphAText(100f,1f);
        }else if(this.ppm >60){
            //레벨 danger
            level = 12;
            levelString = mContext.getString(R.string.label_level_danger);
            ppmResultMsg = mContext.getString(R.string.result_msg_level_danger);
            ppmResultMsgTitle = mContext.getString(R.string.result_msg_level_danger_title);
            setFlphAText(100f,1f);
        }else{
            //예외처리
            ppmResultMsg = "";
            ppmResultMsgTitle= "";

        }
    }

    /**
     * "kg" selects the gram figure; any other stored unit, or none, selects the ounce figure. For
     * example, level 3 gives "2.3 g/hour" or "0.08 oz/hour", and levels 0 and 1 give "0.0 g/hour".
     */
    private void setFlphAText(float gFlphAValue, float ozFlphAValue){
        // The empty start is always replaced by one of the two branches below.
        String flphA = "";
        // With the literal first, a null stored unit does not throw and selects ounces; the match
        // is case-sensitive, so "KG" also selects ounces.
        if( "kg".equals(SharedPreferenceHelper.getWeightUnit(mContext)))
            flphA = gFlphAValue + " g/hour";
        else
            flphA = ozFlphAValue + " oz/hour";

        // Exactly 7 marks the level-10 band and is wrapped in the more-than resource. Values above
        // 7 show "-".
        if(gFlphAValue ==7f)
            flphAText = mContext.getString(R.string.more_than_underline_android, flphA);
        else if(gFlphAValue >7f)
            flphAText = "-";
        else
            flphAText = flphA;
    }

    /**
     * Returns the last value given to setData or setPpm; after setPpm it may not match level.
     */
    public float getPpm() {
        return ppm;
    }

    /**
     * Only stores the value; level and the texts are recomputed only by setData.
     */
    public void setPpm(float ppm) {
        this.ppm = ppm;
    }

    public String getPpmTitle() {
        return ppmTitle;
    }

    public void setPpmTitle(String ppmTitle) {
        this.ppmTitle = ppmTitle;
    }
}
