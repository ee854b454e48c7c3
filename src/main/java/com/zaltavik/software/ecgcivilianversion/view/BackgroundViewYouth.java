package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundViewYouth extends View {
    private Paint paint = new Paint();

    //网格线画笔
    private Paint paint1 = new Paint();

    //绘制波形画笔
    private Paint paint2 = new Paint();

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
        paint.setColor(0xffACDDF7);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);
        paint.setPathEffect(pathEffect);


        paint1.setColor(0xffF9ADAD);
        paint1.setAntiAlias(true);
        paint1.setStrokeWidth(2f);

        paint2.setColor(0xff3F52A2);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(3f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        width = (float) widthSize;
        height = (float) heightSize;

        // Takes the spec sizes whatever their mode, so wrap_content fills all the space the parent
        // offers.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fifteen columns, while the rows below use a fixed count of ten. Cells are therefore
        // square only when the height is two thirds of the width.
        this. space = width / 15f;

        //横线间距，高度分为10格
        float mHeight = height / 10f;


        //绘制竖线
        for (int i = 1; i < 15; i++) {
            canvas.drawLine(space * i, 0, space * i, height, paint1);
            }

        //绘制横线
        for (int i = 0; i < 11; i++) {
            // i runs from 0 to 10 inclusive, so lines fall on both the bottom edge and the top
            // edge. The vertical lines skip x = 0 and x = width. Example: height 500 gives lines
            // every 50 from y 500 to 0.
            canvas.drawLine(0, height - i * mHeight, width - 1, height - i * mHeight, paint1);
        }


    }
}
