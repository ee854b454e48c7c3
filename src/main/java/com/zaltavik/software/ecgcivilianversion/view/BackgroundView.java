package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {

    //每5格的网格线画笔
private Paint paint = new Paint();

    //细线画笔
    private Paint paint1 = new Paint();

    //绘制波形画笔
    private Paint paint2 = new Paint();

    //绘制文字画笔
    private Paint paintText;

    //长宽变量
    private float width;
    private float height;

    //绘制波形的Path
    private Path path;

    //每25格的网格线画笔
    private Paint paint3;

    //每个小格子的长宽
    private float space;



    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffF9ADAD);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        paint1.setColor(0x99F9ADAD);
        paint1.setAntiAlias(true);
        paint1.setStrokeWidth(1f);

        paint2.setColor(0xff000000);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(2f);
        paint2.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
        paintText.setColor(0xff000000);
        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(2f);
        paintText.setTextAlign(Paint.Align.CENTER);


        paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setStrokeWidth(2f);
        paint3.setColor(0xffF9ADAD);

        path = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int  widthSize = MeasureSpec.getSize(widthMeasureSpec);
       int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        width = (float)widthSize;
        height = (float)heightSize;

        // Takes the spec sizes whatever their mode, so wrap_content fills all the space the parent
        // offers.
        setMeasuredDimension(widthSize,heightSize);

        paintText.setTextSize(height / 40);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The width always holds 75 small squares, so square size follows the view width.
        space = width / 75f;

        // This is the count of rows fitting the height and may be fractional. Lines count up from
        // the bottom, so any partial row sits at the top. Example: width 750 and height 400 give
        // space 10 and lines from y 390 up to 10.
        float mHeight = height / space;


        //绘制竖线
        for (int i = 1; i < 75; i++) {

            // Every 5th line uses the darker paint, and every 25th uses the thicker paint3.
            if (i % 5 == 0) {
                if(i%25==0){
                    canvas.drawLine(space * i, 0, space * i, height, paint3);
                }else{
                    canvas.drawLine(space * i, 0, space * i, height, paint);
                }

            } else {
                canvas.drawLine(space * i, 0, space * i, height, paint1);
            }
        }


        //绘制横线
        for (int i = 1; i < mHeight;i++) {
            if (i % 5 == 0) {
                if(i%25==0){
                    canvas.drawLine(0, height-i*space, width-1, height-i*space, paint3);
                }else{
                    canvas.drawLine(0, height-i*space, width-1, height-i*space, paint);
                }

            } else {
                canvas.drawLine(0, height-i*space, width - 1, height-i*space, paint1);
            }
        }


        //绘制标准电压波形

        path.reset();

        // The step runs flat from square 5 to 8, rises by height/12, goes across to 11, drops back
        // and runs flat to 14. Its height follows the view, not the grid.
        path.moveTo(width * 5f / 75f, height / 2f);
        path.lineTo(width * 8f / 75f, height / 2f);
        path.lineTo(width * 8f / 75f, height * 5f / 12f);
        path.lineTo(width * 11f / 75f, height * 5f / 12f);
        path.lineTo(width * 11f / 75f, height / 2f);
        path.lineTo(width * 14f / 75f, height / 2f);

        canvas.drawPath(path, paint2);

        // The baseline sits on the bottom edge, centred at five sixths of the width.
        canvas.drawText("10mm/mV 25mm/s", width * 5f / 6f, height, paintText);

    }
}
