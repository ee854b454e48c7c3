package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * ECG paper background: 150 small columns across the width, with the same spacing used vertically
 * so the cells are square, plus a calibration step and a scale label.
 */
public class LittleBackgroundView extends View{
    private float space;
    private float width, height;

    private Paint paint, paint1, paint2, paint3, paintText;
    private Path path;

    public LittleBackgroundView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        //paint 为标定波形
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        //paint1 为小格
        paint1 = new Paint();
        paint1.setColor(0x99F9ADAD);
        paint1.setAntiAlias(true);
        paint1.setStrokeWidth(1);

        //paint2 为中格
        paint2 = new Paint();
        paint2.setColor(0xFFF9ADAD);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(1);

        //paint3 为大格
        paint3 = new Paint();
        paint3.setColor(0xFFF9ADAD);
        paint3.setAntiAlias(true);
        paint3.setStrokeWidth(2);

        paint.setStyle(Paint.Style.STROKE);

        path = new Path();

        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setColor(0XFF000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        this.width = width;
        this.height = height;

        setMeasuredDimension(width, height);

        // Text size depends on the measured height, so it is set here rather than in the
        // constructor. A height of 500 gives 20.
        paintText.setTextSize(this.height / 25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画布的宽度分为150个小格子
        space = width / 150;

        // Rows are counted up from the bottom edge with the same spacing. For example, width 600
        // and height 200 give space 4 and horizontal lines for k from 1 to 49.
        float countH = this.height / space;

        for(int k = 1; k < 150; k ++){
            // Every 5th line uses the medium paint and every 25th the heavy one. So k = 25 goes to
            // paint3 and k = 10 to paint2.
            if(k % 5 != 0){
                canvas.drawLine(space * k, 0, space * k, this.height, paint1);
            } else {
                if(k % 25 == 0){
                    canvas.drawLine(space * k, 0, space * k, this.height, paint3);
                } else {
                    canvas.drawLine(space * k, 0, space * k, this.height, paint2);
                }
            }
        }

        for(int k = 1; k < countH; k ++){

            if(k % 5 != 0){
                canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, paint1);
            } else {
                if(k % 25 == 0){
                    canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, paint3);
                } else {
                    canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, paint2);
                }
            }
        }

        path.reset();

        // Calibration pulse: a flat lead-in from 5/150 to 8/150, then a step up of height/12 (from
        // 1/3 to 1/4 of the height) lasting three small columns, then back down and flat to
        // 14/150.
        path.moveTo(width * 5 / 150, this.height / 3);
        path.lineTo(width * 8 / 150, this.height / 3);
        path.lineTo(width * 8 / 150, this.height * 3 / 12);
        path.lineTo(width * 11 / 150, this.height * 3 / 12);
        path.lineTo(width * 11 / 150, this.height / 3);
        path.lineTo(width * 14/ 150, this.height / 3);

        canvas.drawPath(path, paint);
        canvas.drawText("10mm/mV 25mm/s", width * 3 / 4, this.height, paintText);
    }
}
