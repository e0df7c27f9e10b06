/*
 * Draws a gauge of bars fanned along an arc and colours them by level. onMeasure caches the view
 * size, getLevel maps a reading to a threshold index, and drawGraph builds one
 * RoundCornerRectShape per threshold, keeping its path and paint for onDraw. drawGraph must run
 * after measuring, or every bar gets zero size at the top-left corner.
 */
package com.tornevex.ketoscanmini.Renewal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tornevex.ketoscanmini.util.MyLog;

import java.util.ArrayList;

public class CircleGraphView extends View {

    float mWidth;
    float mHeight;

    ArrayList<Path> pathArrayList;
    ArrayList<Paint> paintArrayList;
    /**
     * A 220-degree sweep; with the screen's y axis pointing down it runs from lower left, over the
     * top, to lower right.
     */
    float START_DEGREE = 160;
    float END_DEGREE = 380;
    /**
     * Level thresholds, 27 entries; the last, far above 60, catches any larger reading.
     */
    public final static float[] valArray = new float[]{0f, 1.0f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 5.5f, 6.0f, 6.5f, 7.0f, 7.5f, 8.0f, 8.5f, 9.0f, 9.5f, 10.0f, 15f, 20f, 25f, 30f, 35f, 40f, 60f,100000f};

    public CircleGraphView(Context context) {
        super(context);
    }

    public CircleGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredHeight = getSuggestedMinimumHeight();
        int height = getDefaultSize(desiredHeight, heightMeasureSpec);
        int desiredWidth = getSuggestedMinimumWidth();
        int width = getDefaultSize(desiredWidth, widthMeasureSpec);
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns the first index whose threshold is at least val: 3.2 gives 5 (3.5) and 0.5 gives 1,
     * while zero, negatives and readings past the last threshold give 0.
     */
    public int getLevel(float val) {
        if (val == 0)
            return 0;
        for (int i = 0; i < valArray.length; i++) {
            if (valArray[i] >= val) {
                return i;
            }
        }

        return 0;
    }

    public void drawGraph(Context context, int nLevel) {

        // A 700-pixel width gives bars 100 long and about 16.7 thick, starting 250 from the centre
        // so that their outer ends reach 350.
        float paddingLevel = 3.5f;
        float outerCircleRatio = 6;
        //원
        float outterCircleWidth = mWidth / 2 / paddingLevel;
        //outercircleWidth/outercircleWidthRatio
        float outterStrokeCircleWidth = outterCircleWidth / outerCircleRatio;
        //outerradius
        float outerRadius = mWidth / 2 - outterCircleWidth;


        //원포인트
        float circleX = mWidth / 2;
        float circleY = mHeight / 2;

        // Both lists are rebuilt on every call, so bars from an earlier call are dropped.
        paintArrayList = new ArrayList<>();
        pathArrayList = new ArrayList<>();

        MyLog.log("CircleGraphView","valArray.length: "+valArray.length+ " level: "+ nLevel);
        for (int i = 0; i < valArray.length; i++) {

            float currentIdx = i;
            // i = 13 gives 160 + 13 × 220 / 26 = 270, straight up.
            float degree = START_DEGREE + (currentIdx) * (END_DEGREE - START_DEGREE) / (valArray.length - 1);

            double currentRadian = (degree * Math.PI) / 180;

            float nx = circleX + (float) (outerRadius * Math.cos(currentRadian));
            float ny = circleY + (float) ((outerRadius * Math.sin(currentRadian)));


            // Level 25 gives every bar but the last case 2 and level 26 gives all bars case 3;
            // otherwise bars up to nLevel take case 1, so level 0 still lights bar 0.
            int nCase = 0;
            if (nLevel == valArray.length - 2) {
                if (currentIdx < valArray.length - 1)
                    nCase = 2;
                else
                    nCase = 0;
            } else if (nLevel == valArray.length - 1)
                nCase = 3;
            else {

                if (i <= nLevel) {
                    nCase = 1;
                } else {
                    nCase = 0;
                }
            }


            // Bar length goes in as outterCircleWidth and thickness as outterStrokeCircleWidth.
            RoundCornerRectShape roundCornerRectShape = new RoundCornerRectShape(nCase, nx, ny, degree, outterCircleWidth, outterStrokeCircleWidth);
            paintArrayList.add(roundCornerRectShape.getPaint());
            pathArrayList.add(roundCornerRectShape.getPath());


        }

        invalidate();


    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each loop pass in drawGraph adds one entry to each list, so indices stay paired.
        if (pathArrayList == null || paintArrayList == null) {
            return;
        } else {
            for (int i=0; i<pathArrayList.size(); i++) {
                canvas.drawPath(pathArrayList.get(i), paintArrayList.get(i));
            }
        }

    }
}
