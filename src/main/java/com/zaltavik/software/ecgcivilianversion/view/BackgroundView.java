/*
 * Draws an ECG paper background: a grid 75 square cells wide, lines drawn from the bottom edge
 * upward, a rectangular calibration pulse on the left, and a scale label at the bottom right.
 * onMeasure takes the offered size as it is, and onDraw derives the cell size from the width on
 * each draw.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {

    //每5格的网格线画笔
    private Paint mediumLinePaint = new Paint();

    //细线画笔
    private Paint thinLinePaint = new Paint();

    //绘制波形画笔
    private Paint wavePaint = new Paint();

    //绘制文字画笔
    private Paint paintText;

    //长宽变量
    private float width;
    private float height;

    //绘制波形的Path
    private Path path;

    //每25格的网格线画笔
    private Paint thickLinePaint;

    //每个小格子的长宽
    private float space;



    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediumLinePaint.setColor(0xffF9ADAD);
        mediumLinePaint.setAntiAlias(true);
        mediumLinePaint.setStrokeWidth(1f);

        thinLinePaint.setColor(0x99F9ADAD);
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1f);

        wavePaint.setColor(0xff000000);
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(2f);
        wavePaint.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
        paintText.setColor(0xff000000);
        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(2f);
        paintText.setTextAlign(Paint.Align.CENTER);


        thickLinePaint = new Paint();
        thickLinePaint.setAntiAlias(true);
        thickLinePaint.setStrokeWidth(2f);
        thickLinePaint.setColor(0xffF9ADAD);

        path = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int  widthSize = MeasureSpec.getSize(widthMeasureSpec);
       int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        width = widthSize;
        height = heightSize;

        // Uses the spec sizes whatever the measure mode, so the view fills whatever size it is
        // offered.
        setMeasuredDimension(widthSize,heightSize);

        paintText.setTextSize(height / 40);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Cells are square, so the row count depends on the aspect ratio. A width of 750 gives a
        // space of 10, and a height of 400 then gives 40 rows.
        space = width / 75f;

        // Fractional, so a partial row may remain at the top.
        float rowCount = height / space;


        //绘制竖线
        for (int i = 1; i < 75; i++) {

            // Every 5th line uses the darker mediumLinePaint, and every 25th thickLinePaint.
            if (i % 5 == 0) {
                if(i%25==0){
                    canvas.drawLine(space * i, 0, space * i, height, thickLinePaint);
                }else{
                    canvas.drawLine(space * i, 0, space * i, height, mediumLinePaint);
                }

            } else {
                canvas.drawLine(space * i, 0, space * i, height, thinLinePaint);
            }
        }


        //绘制横线
        for (int i = 1; i < rowCount;i++) {
            if (i % 5 == 0) {
                if(i%25==0){
                    // Rows are measured up from the bottom edge, so any leftover partial cell sits
                    // at the top.
                    canvas.drawLine(0, height-i*space, width-1, height-i*space, thickLinePaint);
                }else{
                    canvas.drawLine(0, height-i*space, width-1, height-i*space, mediumLinePaint);
                }

            } else {
                canvas.drawLine(0, height-i*space, width - 1, height-i*space, thinLinePaint);
            }
        }


        //绘制标准电压波形

        path.reset();

        // The pulse starts at column 5, runs flat for 3 columns, rises by height/12 for 3 columns,
        // drops, and runs flat for 3 more. Its height scales with the view height, not with the
        // cell size.
        path.moveTo(width * 5f / 75f, height / 2f);
        path.lineTo(width * 8f / 75f, height / 2f);
        path.lineTo(width * 8f / 75f, height * 5f / 12f);
        path.lineTo(width * 11f / 75f, height * 5f / 12f);
        path.lineTo(width * 11f / 75f, height / 2f);
        path.lineTo(width * 14f / 75f, height / 2f);

        canvas.drawPath(path, wavePaint);

        // Centered horizontally at five-sixths of the width, with its baseline on the bottom edge.
        canvas.drawText("10mm/mV 25mm/s", width * 5f / 6f, height, paintText);

    }
}
