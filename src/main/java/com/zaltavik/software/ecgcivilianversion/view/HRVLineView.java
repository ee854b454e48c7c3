/*
 * Plots a series as a polyline. Point i takes its x from subs[i] scaled against dataLength, and
 * its y from hrrts[i] scaled between min and max. Six time labels run along the bottom and six
 * value labels down the left edge. setMax, setMin, setSubs and setDataLength only store values,
 * while setList stores the series and requests a redraw, so the other setters are called before
 * setList for that frame to use them.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

public class HRVLineView extends View {
    private static final String TAG = HRVLineView.class.getSimpleName();
    /**
     * mapWidth is 90% of the width; plotted x runs from mWidth/20 to mWidth/20 + mapWidth, which
     * is 5% to 95%.
     */
    private int mWidth, mHeight,mapWidth;               //大小的整形变量
    private int times = 1;                  //放大倍数
    private int[] durations;
    private float base;//设定一个起始标准，
    private double nLenStart = 0;

    private Paint paintLine;                            //折线画笔
    private Paint paintText;                            //文本画笔
    private Paint paintBackground;                      //背景画笔
    private Paint paintLabel;//标签文字

    private Path path;                                  //绘制折线的路径

    private int[] hrrts;
    private int max;
    private int min;
    private int dataLength;
    private int[] subs;
    private float startX = 0;
    private int labelStep;





    public HRVLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(2.0f);

        paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);

        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(1);
        paintLine.setAntiAlias(true);

        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                paintLine.setColor(Color.BLACK);
                paintText.setColor(-12561758);
                break;
            case SettingManager.STYLE_YOUTH:
                paintLine.setColor(Color.BLACK);
                paintText.setColor(Color.BLACK);
                break;
        }

        paintBackground = new Paint();
        paintBackground.setColor(0xFFFFFDFD);
        paintLabel=new Paint();
        paintLabel.setAntiAlias(true);
        paintLabel.setColor(0xFF000000);

        durations = getResources().getIntArray(R.array.duration_time);
        path = new Path();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        mapWidth=mWidth*9/10;
        paintText.setTextSize(mWidth / 45);
        paintLabel.setTextSize(mWidth / 42);
        Log.e(TAG,mWidth/20+"wid/20");

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Five equal steps between max and min for the y labels. Integer division drops any
        // remainder, so with max 143 and min 40 the step is 20 and the lowest label reads 43.
        labelStep = (max - min) / 5;
        if (hrrts != null) {
            for (int i = 0; i < hrrts.length; i++) {
                if (i == 0) {
                    path.reset();
                    Log.e(TAG,subs[i]+">"+(subs[i]*mapWidth/dataLength+mWidth/20));
                    // y is inverted so that max sits at the top. With height 400, min 40 and max
                    // 140, a value of 90 maps to 400 - (36000 - 16000)/100 = 200. All of this is
                    // integer arithmetic, and it needs subs to be at least as long as hrrts,
                    // dataLength to be non-zero and max to differ from min.
                    path.moveTo(subs[i]*mapWidth/dataLength+mWidth/20, mHeight - (hrrts[i] * mHeight - min * mHeight) / (max - min));
                } else {

                    path.lineTo(subs[i]*mapWidth/dataLength+mWidth/20, mHeight - (hrrts[i] * mHeight - min * mHeight) / (max - min));
                }
            }
            canvas.drawPath(path, paintLine);
        }
        for(int i=0;i<=5;i++){
            canvas.drawText(getDate(i),mapWidth*i/5+mWidth/20,mHeight,paintText);
        }
        for(int i=0;i<6;i++){
            // Label i reads max - i*labelStep, and its baseline sits at 5% of the height plus 19%
            // per step, so the sixth label lands on the bottom edge.
            canvas.drawText(""+(i*-labelStep+max),0,mHeight*19*i/100+mHeight/20,paintLabel);//Y轴文字
        }
    }

    //设置线条
    public void setList(int[] hrrts) {
        this.hrrts = hrrts;

        times = 1;
        base = 0;
        postInvalidate();
    }


    //横轴上第position个时间标签
    public String getDate(int position) {
        Log.e(TAG,dataLength+">dataLength");
        // Uses the first span whose value times 100 is at least dataLength and labels fifths of
        // that span. For example, if an entry is 60 and dataLength is 5000, position 2 reads
        // 60*2/5 = 24 seconds, shown as "0:24". If no span fits, dataLength/100 is split into
        // fifths instead.
        for (int i=0;i<durations.length;i++){
            if (dataLength<=durations[i]*100)
                return getDateString(durations[i]*position/5);
       }
            return getDateString(dataLength*position/500);
    }

    public String getDateString(int date) {
        // Formats seconds as minutes:seconds with two-digit seconds, so 125 becomes "2:05".
        return date % 60 < 10 ? date / 60 + ":0" + date % 60 : date / 60 + ":" + date % 60;
    }



    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int[] getSubs() {
        return subs;
    }

    public void setSubs(int[] subs) {
        this.subs = subs;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }


    //x与base的差值
    public void setBase(float base) {
        // Adds the delta and clamps the result to the range 0..mWidth*(times-1); while times is 1,
        // as setList leaves it, base is set back to 0.
        if (times > 1) {
            if (this.base + base > mWidth * (times - 1)) {
                this.base = mWidth * (times - 1);
            } else {
                if (this.base + base < 0) {
                    this.base = 0;
                } else {
                    this.base += base;
                }
            }
        } else {
            this.base = 0;
        }
        Log.e("myview", "base" + this.base);
    }
}
