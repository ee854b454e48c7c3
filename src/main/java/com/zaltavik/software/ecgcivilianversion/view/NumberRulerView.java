/*
 * Draws a horizontal ruler split into ten even divisions between min and max, with an orange
 * marker at the current value, the title and value-with-unit above it, and round minus and plus
 * buttons below it. onMeasure derives every text size and the ruler box from the measured size.
 * onDraw and onTouchEvent reuse the same fractions of mWidth and mHeight, so a change to the
 * layout has to be made in all three. A tap on the ruler band turns its x position into progress
 * and then into value, a tap in the bottom quarter steps value by one, and after either the
 * listener gets the value and the view redraws.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 提供一个可以调整数字的标尺控件
 */
public class NumberRulerView extends View {

    //用于取得控件长宽
    private int mHeight;
    private int mWidth;

    //最大值、最小值、当前值
    private int max;
    private int min;
    private int value;
    //用于计算
    private float progress;
    /**
     * Fraction of the ruler span taken from the last accepted tap; setProgress writes it and
     * setValue() turns it into value.
     */
    private float cursor;
    //标题文字与数值单位
    private String text;
    private String unit;
    private OnNumberChangeListener onNumberChangeListener;
    //用于绘制好看的圆角边框
    private RectF rect;
    private int textSize;
    private Paint textPaint = new Paint();
    //用于绘制数值
    private Paint numberPaint;
    //用于绘制标尺上的数字
    private Paint rulerNumberPaint;
    //用于绘制标尺
    private Paint rulerPaint;
    //用于绘制指示数值的游标
    private Paint cursorPaint;
    private Path cursorPath;

    public NumberRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xff00afec);

        numberPaint = new Paint();
        numberPaint.setAntiAlias(true);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setColor(0xff00afec);

        rulerNumberPaint = new Paint();
        rulerNumberPaint.setAntiAlias(true);
        rulerNumberPaint.setTextAlign(Paint.Align.CENTER);
        rulerNumberPaint.setColor(0xff00afec);

        rulerPaint = new Paint();
        rulerPaint.setAntiAlias(true);
        rulerPaint.setTextAlign(Paint.Align.CENTER);
        rulerPaint.setColor(0xffb6cdd9);
        rulerPaint.setStyle(Paint.Style.STROKE);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0xfff39700);
        cursorPaint.setTextAlign(Paint.Align.CENTER);

        cursorPath = new Path();

        min = 0;
        max = 100;
        value = 50;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Every size is a fraction of the height; for example, height 300 gives title 30, value 50
        // and ruler labels 10.
        textPaint.setTextSize(mHeight / 10);
        numberPaint.setTextSize(mHeight / 6);
        rulerNumberPaint.setTextSize(mHeight / 30);
        rulerPaint.setTextSize(mHeight / 15);
        // The box runs from W/24 to 23W/24 and from H/2 to 3H/4, so the ticks from W/12 to 11W/12
        // sit inside it with half a division to spare on each side.
        rect = new RectF(mWidth / 24, mHeight / 2, mWidth * 23 / 24, mHeight * 3 / 4);
        cursorPaint.setTextSize(mHeight / 16);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(rect, mWidth / 60, mWidth / 60, rulerPaint);
        // Eleven major ticks lie at W/12 + i*W/12, and each of the first ten gets a shorter minor
        // tick half a step to its right; width 1200 gives majors at 100, 200, … 1100 and minors at
        // 150, … 1050.
        for (int i = 0; i < 11; i++) {
            if (i < 10) {
                canvas.drawLine(mWidth / 12 + mWidth * i / 12 + mWidth / 24, mHeight / 2, mWidth / 12 + mWidth * i / 12 + mWidth / 24, mHeight * 13 / 24, rulerPaint);
            }
            canvas.drawLine(mWidth / 12 + mWidth * i / 12, mHeight / 2, mWidth / 12 + mWidth * i / 12, mHeight * 7 / 12, rulerPaint);
            // Label i is min + (max-min)*i/10 in floating point, so the range 0–100 reads 0.0,
            // 10.0, … 100.0 even when a step is not whole.
            canvas.drawText(String.format("%.1f", (float) min + (float) (max - min) * i / 10.f), mWidth / 12 + mWidth * i / 12, mHeight * 15 / 24, rulerNumberPaint);
        }
        // Maps value onto the tick span with integer math: width 1200, range 0–100 and value 50
        // give 50*1200*10/12/100 = 500, plus 100, so the marker is centred over the middle tick at
        // 600.
        canvas.drawText("▼", (value - min) * mWidth * 10 / 12 / (max - min) + mWidth / 12, mHeight / 2, cursorPaint);
        // The circles sit at the outer tick positions, but the touch zones in onTouchEvent are
        // wider: the outer sixths of the width below 3H/4.
        canvas.drawCircle(mWidth / 12, mHeight * 7 / 8, mHeight / 16, rulerPaint);
        canvas.drawCircle(mWidth * 11 / 12, mHeight * 7 / 8, mHeight / 16, rulerPaint);
        canvas.drawText("-", mWidth / 12, mHeight * 7 / 8 + mHeight / 32, textPaint);
        canvas.drawText("+", mWidth * 11 / 12, mHeight * 7 / 8 + mHeight / 32, textPaint);

        canvas.drawText(text, mWidth / 2, mHeight / 6, textPaint);
        canvas.drawText(value + unit, mWidth / 2, mHeight / 3, numberPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        //点击事件
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only taps strictly inside the outer ticks count, which keeps progress between 0 and
            // 1 and so keeps value within min..max.
            if (y > mHeight / 3 & y < mHeight * 3 / 4 & x > mWidth / 12 & x < mWidth * 11 / 12) {
                setProgress(x);
                setValue();
            }
            if (y > mHeight * 3 / 4) {
                if (x < mWidth * 2 / 12) {
                    sub();
                } else if (x > mWidth * 10 / 12) {
                    add();
                }
            }
            // This runs on every down event, even one that hit no control and left value
            // unchanged.
            if (onNumberChangeListener != null) {
                onNumberChangeListener.onNumberChange(value);
            }
            postInvalidate();
        }
        //抬起或在view以外的地方操作
        if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) | (event.getAction() == MotionEvent.ACTION_UP)) {
            postInvalidate();
            return false;
        }
        return true;
    }

    public int getValue() {
        return value;
    }

    public void setValue() {
        // Rounds to the nearest integer: progress 0.5 over 0–100 gives 50, and progress 0.004
        // gives round(0.4) = 0. It does not redraw; onTouchEvent does that afterwards.
        value = Math.round(progress * (max - min) + min);
    }

    public void setValue(int value) {
        // Unlike taps and the buttons, this stores the value without holding it inside min..max.
        this.value = value;
        postInvalidate();
    }

    private void add() {
        if (value < max) {
            value++;
        }
    }

    private void sub() {
        if (value > min) {
            value--;
        }
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getMax() {
        return max;
    }

    /**
     * setMax and setMin do not adjust value or redraw; the new bounds show on the next draw.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public float getProgress() {
        return progress;
    }

    private void setProgress(float x) {
        // Inverse of the tick mapping: x 600 on width 1200 gives (600 - 100) / 1000 = 0.5, where
        // the divisor is an integer division done before the float one.
        progress = (x - mWidth / 12) / (mWidth * 10 / 12);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener onNumberChangeListener) {
        this.onNumberChangeListener = onNumberChangeListener;
    }

    public interface OnNumberChangeListener {
        void onNumberChange(int value);
    }
}
