/*
 * Draws a plain grid background with solid lines, 15 columns across the width and a fixed 10 rows
 * down the height, so cells are square only when the height is two-thirds of the width.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundViewYouth extends View {
    private Paint dashPaint = new Paint();

    //网格线画笔
    private Paint gridPaint = new Paint();

    //绘制波形画笔
    private Paint wavePaint = new Paint();

    private DashPathEffect pathEffect = new DashPathEffect(new float[]{1, 2}, 1);

    //长宽变量
    float width;
    float height;


    //绘制波形的Path
    private Path path = new Path();

    //每个小格子的宽度
    float space;

    public BackgroundViewYouth(Context context, AttributeSet attrs) {
        super(context, attrs);
        dashPaint.setColor(0xffACDDF7);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(2f);
        dashPaint.setPathEffect(pathEffect);


        gridPaint.setColor(0xffF9ADAD);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2f);

        wavePaint.setColor(0xff3F52A2);
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(3f);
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

        // Only the column spacing comes from the width. The row spacing is set separately below.
        this. space = width / 15f;

        //横线间距，高度分为10格
        float rowSpacing = height / 10f;


        //绘制竖线
        for (int i = 1; i < 15; i++) {
            canvas.drawLine(space * i, 0, space * i, height, gridPaint);
            }

        //绘制横线
        for (int i = 0; i < 11; i++) {
            canvas.drawLine(0, height - i * rowSpacing, width - 1, height - i * rowSpacing, gridPaint);
        }


    }
}
