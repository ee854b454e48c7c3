/*
 * Draws grid paper. The width is split into 150 square cells, and the height takes as many cells
 * of the same size as fit. Lines are drawn at every cell, darker every 5th and thicker every 25th.
 * On top sit a small rectangular step pulse near the upper left and the label "10mm/mV 25mm/s"
 * along the bottom. All sizes come from the measured view size, so the whole grid scales with the
 * view's width.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LittleBackgroundView extends View{
    private float space;
    private float width, height;

    private Paint wavePaint, thinLinePaint, mediumLinePaint, thickLinePaint, paintText;
    private Path path;

    public LittleBackgroundView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        //wavePaint 为标定波形
        wavePaint = new Paint();
        wavePaint.setColor(0xFF000000);
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(2);

        //thinLinePaint 为小格
        thinLinePaint = new Paint();
        thinLinePaint.setColor(0x99F9ADAD);
        thinLinePaint.setAntiAlias(true);
        thinLinePaint.setStrokeWidth(1);

        //mediumLinePaint 为中格
        mediumLinePaint = new Paint();
        mediumLinePaint.setColor(0xFFF9ADAD);
        mediumLinePaint.setAntiAlias(true);
        mediumLinePaint.setStrokeWidth(1);

        //thickLinePaint 为大格
        thickLinePaint = new Paint();
        thickLinePaint.setColor(0xFFF9ADAD);
        thickLinePaint.setAntiAlias(true);
        thickLinePaint.setStrokeWidth(2);

        wavePaint.setStyle(Paint.Style.STROKE);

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

        // The label is one twenty-fifth of the height. It is set here because the height is known
        // only after measuring.
        paintText.setTextSize(this.height / 25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画布的宽度分为150个小格子
        space = width / 150;

        // countH can be fractional. The loop below draws every horizontal line that lies below the
        // top edge.
        float countH = this.height / space;

        for(int k = 1; k < 150; k ++){
            // Every 5th line uses the medium paint and every 25th the heavy one. So k = 25 goes to
            // thickLinePaint and k = 10 to mediumLinePaint.
            if(k % 5 != 0){
                canvas.drawLine(space * k, 0, space * k, this.height, thinLinePaint);
            } else {
                if(k % 25 == 0){
                    canvas.drawLine(space * k, 0, space * k, this.height, thickLinePaint);
                } else {
                    canvas.drawLine(space * k, 0, space * k, this.height, mediumLinePaint);
                }
            }
        }

        // Horizontal lines are counted up from the bottom, so the 5- and 25-cell lines line up
        // with the bottom edge and any partial cell ends up at the top.
        for(int k = 1; k < countH; k ++){

            if(k % 5 != 0){
                canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, thinLinePaint);
            } else {
                if(k % 25 == 0){
                    canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, thickLinePaint);
                } else {
                    canvas.drawLine(0, this.height - space * k , width - 1, this.height - space * k, mediumLinePaint);
                }
            }
        }

        path.reset();

        // The pulse starts at one third of the height, rises to one quarter at cell 8, drops back
        // at cell 11 and ends at cell 14. That makes it height/12 tall with a top three cells
        // wide. With width 600 the x points are 20, 32, 44 and 56.
        path.moveTo(width * 5 / 150, this.height / 3);
        path.lineTo(width * 8 / 150, this.height / 3);
        path.lineTo(width * 8 / 150, this.height * 3 / 12);
        path.lineTo(width * 11 / 150, this.height * 3 / 12);
        path.lineTo(width * 11 / 150, this.height / 3);
        path.lineTo(width * 14/ 150, this.height / 3);

        canvas.drawPath(path, wavePaint);
        // The text baseline is the bottom edge, and the text starts at three quarters of the
        // width.
        canvas.drawText("10mm/mV 25mm/s", width * 3 / 4, this.height, paintText);
    }
}
