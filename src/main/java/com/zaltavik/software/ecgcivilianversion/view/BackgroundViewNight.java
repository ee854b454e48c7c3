/*
 * Draws a night-style chart background: a faint dashed grid 15 square cells wide, rows counted up
 * from the bottom, and a solid calibration pulse. Sizes come from onMeasure, and each onDraw
 * computes the cell size from the width.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundViewNight extends View {

    //虚线画笔
    private Paint dashPaint = new Paint();

    //网格线画笔
    private Paint gridPaint = new Paint();

    //绘制波形画笔
    private Paint wavePaint = new Paint();

    /**
     * Dashes of 1 pixel drawn and 2 pixels skipped, starting 1 pixel into the pattern.
     */
    private DashPathEffect pathEffect = new DashPathEffect(new float[]{1, 2}, 1);

    //长宽变量
    float width;
    float height;


    //绘制波形的Path
    private Path path;

    //每个小格子的长宽
    float space;

    public BackgroundViewNight(Context context, AttributeSet attrs) {
        super(context, attrs);
        dashPaint.setColor(0xffACDDF7);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(2f);
        dashPaint.setPathEffect(pathEffect);


        // An alpha of 0x22 keeps the grid faint behind the waveform.
        gridPaint.setColor(0x22ACDDF7);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setPathEffect(pathEffect);

        wavePaint.setColor(0xffB6CDD9);
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(3f);

        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        width = widthSize;
        height = heightSize;

        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this. space = width / 15f;

        float rowCount = height / space;


        //绘制竖线
        for (int i = 1; i < 15; i++) {
            canvas.drawLine(space * i, 0, space * i, height, gridPaint);
        }


        //绘制横线
        for (int i = 1; i < rowCount; i++) {
            canvas.drawLine(0, height - i * space, width - 1, height - i * space, gridPaint);
        }


        //绘制标准电压波形
        canvas.drawLine(width / 15f, height * 6f / 12f, width * 8f / 75f, height * 6f / 12f, wavePaint);
        canvas.drawLine(width * 8f / 75f, height * 6f / 12f, width * 8f / 75f, height * 5f / 12f, wavePaint);
        canvas.drawLine(width * 8f / 75f, height * 5f / 12f, width * 11f / 75f, height * 5f / 12f, wavePaint);
        canvas.drawLine(width * 11f / 75f, height * 5f / 12f, width * 11f / 75f, height * 6f / 12f, wavePaint);
        canvas.drawLine(width * 11f / 75f, height * 6f / 12f, width * 14f / 75f, height * 6f / 12f, wavePaint);


    }
}
