/*
 * Holds the label texts, value range and text measurements for a chart axis, together with a Paint
 * for drawing them. Two sizes are kept up to date by setters. setTextHeight makes the item height
 * equal to the text height. setTextWidth makes the item width equal to sidePadding plus the text
 * width. The Context constructor sets up a centred, anti-aliased Paint with the default colour and
 * size.
 */
package com.tornevex.ketoscanmini.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class LabelInfo {
    /**
     * The default text colour, applied by the Context constructor.
     */
    private final int TEXT_COLOR = Color.parseColor("#b1b1b1");
    private ArrayList<String> labelTextList;
    private float max;
    private float min;
    private int textColor;
    private int textSize;
    private int sidePadding;

    Paint paint;
    Context context;
    float textHeight;
    float labelItemWidth;
    float labelItemHeight;
    float bottomTextDescent;

    public ArrayList<String> getLabelTextList() {
        return labelTextList;
    }

    public void setLabelTextList(ArrayList<String> labelTextList) {
        this.labelTextList = labelTextList;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getSidePadding() {
        return sidePadding;
    }

    /**
     * labelItemWidth is not worked out again here. Call this before setTextWidth, or the item
     * width keeps the old padding.
     */
    public void setSidePadding(int sidePadding) {
        this.sidePadding = sidePadding;
    }

    public float getLabelItemWidth() {
        return labelItemWidth;
    }

    public float getLabelItemHeight() {
        return labelItemHeight;
    }

    public float getBottomTextDescent() {
        return bottomTextDescent;
    }

    public void setBottomTextDescent(float bottomTextDescent) {
        this.bottomTextDescent = bottomTextDescent;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(float textHeight) {
        this.textHeight = textHeight;
        this.labelItemHeight = textHeight;
    }

    public float getTextWidth() {
        return textWidth;
    }

    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
        // Uses sidePadding as it is now. For example, a padding of 30 and a text width of 50 give
        // an item width of 80.
        this.labelItemWidth = sidePadding + textWidth;
    }

    /**
     * The raw measured text width, without the side padding added in setTextWidth.
     */
    float textWidth;

    @Override
    public String toString() {
        return "LabelInfo{" +
                "TEXT_COLOR=" + TEXT_COLOR +
                ", max=" + max +
                ", labelTextList=" + labelTextList +
                ", min=" + min +
                ", textColor=" + textColor +
                ", textSize=" + textSize +
                ", sidePadding=" + sidePadding +
                ", paint=" + paint +
                ", context=" + context +
                ", textHeight=" + textHeight +
                ", labelItemWidth=" + labelItemWidth +
                ", labelItemHeight=" + labelItemHeight +
                ", bottomTextDescent=" + bottomTextDescent +
                ", textWidth=" + textWidth +
                '}';
    }

    public LabelInfo(Context context) {
        this.context = context;
        // Text size and side padding come from MyUtils.sp2px and dip2px applied to 10.
        textSize = MyUtils.sp2px(context, 10);
        sidePadding = MyUtils.dip2px(context, 10);
        textColor = TEXT_COLOR;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // With centre alignment, the x given to drawText is the middle of each label.
        paint.setTextAlign(Paint.Align.CENTER);

    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Stores the colour and size only. The Paint gets neither until setTextColor or setTextSize is
     * called. Context stays null and sidePadding stays 0.
     */
    public LabelInfo(int color, int size) {
        paint = new Paint();
        textColor = color;
        textSize = size;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Keeps the field and the Paint in step, so what is drawn matches what getTextColor
        // reports.
        paint.setColor(textColor);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // The int size goes to the Paint as is, in the same pixel units.
        paint.setTextSize(textSize);
    }
}
