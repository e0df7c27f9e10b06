package com.tornevex.ketoscanmini.Renewal;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class RoundCornerRectShape {

    /**
     * Indexed by nCase, so nCase must be 0 to 3. The top and bottom colours differ only for case
     * 1.
     */
    private int[] GRADIENT_TOP_COLOR_ARRAY = { Color.parseColor("#e6e6e6"), Color.parseColor("#492fee"), Color.parseColor("#fad502"), Color.parseColor("#e01e1e")};//흰색 파란색 노란색 빨간색
    private int[] GRADIENT_BOTTOM_COLOR_ARRAY = { Color.parseColor("#e6e6e6"), Color.parseColor("#800ff5"), Color.parseColor("#fad502"), Color.parseColor("#e01e1e")};//흰색 보라색 노란색 빨간색

    private Paint paint;
    private Path path;

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    public RoundCornerRectShape(int nCase, float cX, float cY, float degree, float length, float thickness) {

        paint = new Paint();
        path =new Path();

        // Builds a capsule from cX to cX plus length, thickness tall; the two thickness/2
        // terms cancel. Length must be at least thickness, or the straight edges run backwards.
        path.moveTo(cX + length, cY - thickness/2 + thickness/2);

        path.rQuadTo(0,-thickness/2,-thickness/2,-thickness/2);//1사분면 -> 오른쪽 위 좌표기준
        path.rLineTo(-(length - thickness/2*2), 0);//수평선그리기
        path.rQuadTo(-thickness/2,0,-thickness/2, +thickness/2);//2사분면 -> 오른쪽 중간
        path.rQuadTo(0,thickness/2,thickness/2, thickness/2);//3사분면 -> 오른쪽 아래
        path.rLineTo(length - thickness/2*2, 0);
        path.rQuadTo(thickness/2,0,thickness/2, -thickness/2);
        path.close();
        Matrix transform = new Matrix();
        transform.reset();
        // Rotating about (cX, cY) points the bar outward along the arc's radius.
        transform.postRotate(degree, cX, cY);
        path.transform(transform);
        /////////////////////////////////////////////////////////////////////
        //create Radialgradient

        double radius = 0;
        radius = thickness*2;//도형 의 중심에서 바깥쪽으로 얼마나 퍼질것인가.
        int mColor[] =new int[2];
        RadialGradient _shader;
        if(nCase == 1){
            mColor = new int[] {GRADIENT_TOP_COLOR_ARRAY[nCase], GRADIENT_BOTTOM_COLOR_ARRAY[nCase]};

            // The gradient starts at the bar's inner end. CLAMP holds the outer colour past 2 ×
            // thickness, which is a third of the bar with the ratios drawGraph passes.
            _shader = new RadialGradient(cX, cY,(float)radius, mColor[0], mColor[1], Shader.TileMode.CLAMP);//안쪽 컬러, 바깥쪽컬러

        }else{
            mColor = new int[] {GRADIENT_TOP_COLOR_ARRAY[nCase], GRADIENT_BOTTOM_COLOR_ARRAY[nCase]};

            _shader = new RadialGradient(cX, cY,(float)radius, mColor[0], mColor[1], Shader.TileMode.CLAMP);//안쪽 컬러, 바깥쪽컬러
        }

        paint.setShader(_shader);

    }


}
