/*
 * Plots a 30-point series as a smoothed curve over an axis frame. The frame has x ticks numbered 1
 * to 29, y ticks labeled 140 down to 80, arrowheads, a horizontal reference line and an "ms"
 * label. setDataMode fills the series with random values in a range chosen by the mode and
 * requests a redraw. onDraw reads dataArray, so setDataMode(0) or setDataMode(1) must run before
 * the first draw.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class TrendMapView extends View{

    private int mWidth;
    private int mHeight;

    //映射值域长宽
    private int mapWidth;
    private int mapHeight;

    private int[] dataArray;
    //数据模式
    private int dataMode;

    public int getDataMode() {
        return dataMode;
    }

    public void setDataMode(int dataMode) {
        this.dataMode = dataMode;
        // Modes other than 0 and 1 keep the current array.
        switch (dataMode){
            case 0:
                //P波时长
                initPWaveTime();
                break;
            case 1:
                initPRTime();
                break;
        }
        postInvalidate();
    }

    private Path path,pathUp,pathRight;

    private Random random=new Random();

    private Paint paint,paintText,paintBaseLine;

    public TrendMapView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //初始化
        paint=new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(0xff659ad2);

        paintText=new Paint();
        paintText.setColor(0xff659ad2);

        pathUp=new Path();
        pathRight=new Path();

        paintBaseLine=new Paint();
        paintBaseLine.setColor(0xff659ad2);
        paintBaseLine.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void initPWaveTime(){
        dataArray=new int[30];

        // Fills values from 80 to 119.
        for (int i=0;i<dataArray.length;i++)
            //P波范围
            dataArray[i]=random.nextInt(40)+80;
    }

    private void initPRTime(){
        dataArray=new int[30];
        // Fills values from 110 to 129.
        for (int i=0;i<dataArray.length;i++)
            //PR范围
            dataArray[i]=random.nextInt(20)+110;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth=MeasureSpec.getSize(widthMeasureSpec);
        mHeight=MeasureSpec.getSize(heightMeasureSpec);
        // A 300x240 view gives a plot area of 290 by 232.
        mapWidth=mWidth*29/30;
        mapHeight=mHeight*29/30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画曲线
        path=new Path();
        // A value v maps to y = mapHeight-(v-70)*mapHeight/80, so 70 lies on the x axis and 150 at
        // the top; with mapHeight 232, a value of 110 lands at y=116.
        path.moveTo(mapWidth/30+mapWidth/30,mapHeight-(dataArray[0]-70)*mapHeight/80);
        for (int i=0;i<dataArray.length-1;i++) {
            // Each segment uses point i as its control and ends midway to point i+1 at the average
            // of the two values, since (a+b-140)/160 equals ((a+b)/2-70)/80. This smooths the
            // curve through the midpoints. Points are shifted right by mapWidth/30, so point i
            // sits over tick i+1.
            path.quadTo(mapWidth * i / 30+mWidth/30+mapWidth/30,
                    mapHeight - (dataArray[i] - 70) * mapHeight / 80,
                    (float)(mapWidth * (i+0.5)/ 30)+mWidth/30+mapWidth/30,
                    mapHeight-(dataArray[i+1]-140+dataArray[i])*mapHeight/160);
        }
        path.lineTo(mapWidth+mWidth/30+mapWidth/30,
                mapHeight - (dataArray[dataArray.length-1] - 70) * mapHeight / 80);
        canvas.drawPath(path,paint);

        canvas.drawLine(mWidth/30,mapHeight,mWidth,mapHeight,paint);

        for (int i=1;i<30;i++)
            canvas.drawLine(mapWidth*i/30+mWidth/30,mapHeight-mHeight/100, mapWidth*i/30+mWidth/30,mapHeight,paint);

        for (int i=1;i<30;i++)
            canvas.drawText(String.valueOf(i), mapWidth*i/30+mWidth/30,mapHeight+15,paintText);

        canvas.drawLine(mWidth/30,mapHeight,mWidth/30,0,paint);

        for (int i=1;i<8;i++) {
            canvas.drawLine(mWidth/30,mapHeight * i / 8,mWidth/30+mWidth/100,mapHeight * i / 8, paint);
        }
        for (int i=1;i<8;i++) {
            // Label i reads 150-10*i at height i/8, which matches the value mapping, so the top
            // tick is 140.
            canvas.drawText(String.valueOf(150-i*10),mWidth/30-mWidth/40,mapHeight * i / 8, paintText);
        }

        pathRight.moveTo(mWidth,mapHeight);
        pathRight.lineTo(mWidth-10,mapHeight-5);
        pathRight.lineTo(mWidth-10,mapHeight+5);
        pathRight.close();
        canvas.drawPath(pathRight,paintText);

        pathUp.moveTo(mWidth/30,0);
        pathUp.lineTo(mWidth/30-5,10);
        pathUp.lineTo(mWidth/30+5,10);
        pathUp.close();
        canvas.drawPath(pathUp,paintText);

        // The reference line sits at 5/8 of the height (value 100) in mode 0, and at 3/8 (value
        // 120) otherwise.
        if(dataMode==0)
            canvas.drawLine(mWidth/30,mapHeight*5/8,mWidth,mapHeight*5/8,paintBaseLine);
        else
            canvas.drawLine(mWidth/30,mapHeight*3/8,mWidth,mapHeight*3/8,paintBaseLine);
        //填写描述
        canvas.drawText("ms",mWidth/30+5,30,paintText);
    }
}
