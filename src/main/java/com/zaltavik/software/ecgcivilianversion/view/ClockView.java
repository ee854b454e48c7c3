/*
 * Draws a dial of ten digit positions around concentric rings and three coloured hands, and turns
 * touches into a three-digit value. onMeasure fixes the centre, radii, ringSpacing and text size.
 * onDraw keeps the canvas in mCanvas and draws the rings and digit scale before the hands. A touch
 * picks a hand by its distance from the centre and a digit by its angle, stores it in digits,
 * reports the combined value and redraws. Positions run clockwise from 0 at the top.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Three-digit dial where hand i has length ringSpacing*(i+1) and shows digit digits[i]. From
 * shortest out, the hands are hundreds, tens and units, and the listener gets 0..999.
 */
public class ClockView extends View {

    /**
     * Called from setData after each accepted touch; may be null.
     */
    private OnValueChangedListener onValueChangedListener;
    private Paint paintLong;
    private Paint paintShort;
    private Paint paint0;
    private Paint paint1;
    private Paint paint2;
    private Paint paint3;
    private Paint paint4;
    /**
     * Number of digit positions around the dial. cosValue, sinValue and angle() all divide the
     * circle by it.
     */
    private int scale = 10;
    private int ringSpacing, midHeight, midWidth, radii, digitCount = 3,
            mWidth, mHeight;
    /**
     * Valid only during onDraw, where it is set for the drawing helpers.
     */
    private Canvas mCanvas;
    /**
     * Hundreds, tens and units. Each entry holds a position 0..scale-1 and is drawn along hand
     * index i.
     */
    private int[] digits = {1, 2, 5};
    private float textSize;
    private Paint paintRule = new Paint();

    public ClockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paintRule.setAntiAlias(true);
        paintRule.setTextAlign(Paint.Align.CENTER);
        paintRule.setColor(0x8F4682FF);
        paintShort = new Paint();
        paintShort.setAntiAlias(true);
        paintShort.setColor(0xff00ff00);
        paintLong = new Paint();
        paintLong.setAntiAlias(true);
        paintLong.setColor(0xffffffff);
        paintLong.setTextAlign(Paint.Align.CENTER);

        paint0 = new Paint();
        paint0.setColor(0xffFF0000);
        paint0.setAntiAlias(true);
        paint0.setStrokeWidth(3);

        paint1 = new Paint();
        paint1.setColor(0xffFFFF00);
        paint1.setAntiAlias(true);
        paint1.setStrokeWidth(3);

        paint2 = new Paint();
        paint2.setColor(0xffDA70D6);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(3);

        paint3 = new Paint();
        paint3.setColor(0xff00BFFF);
        paint3.setAntiAlias(true);
        paint3.setStrokeWidth(3);

        paint4 = new Paint();
        paint4.setColor(0xffEE82EE);
        paint4.setStrokeWidth(3);
        paint4.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mWidth < mHeight) {
            // The digit ring sits at radii, and ringSpacing splits it into digitCount+1 steps. A
            // width of 400 gives radii 180 and ringSpacing 45, with hands at 45, 90 and 135.
            radii = mWidth * 9 / 20;
            textSize = mWidth / 20;
        } else {
            radii = mHeight * 9 / 20;
            textSize = mHeight / 20;
        }
        ringSpacing = radii / (digitCount + 1);
        midWidth = mWidth / 2;
        midHeight = mHeight / 2;
        paintLong.setTextSize(textSize);
        paintRule.setTextSize(textSize);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        drawRule();
        drawMap();
    }

    /**
     * 画图
     */
    private void drawMap() {
        // Hands are drawn longest first, so the shorter ones lie on top near the centre.
        for (int i = digitCount - 1; i >= 0; i--) {
            mCanvas.drawLine(midWidth, midHeight, midWidth + ringSpacing * cosValue(digits[i]) * (i + 1), midHeight + ringSpacing * sinValue(digits[i]) * (i + 1), getPaint(i));
        }
        for (int i = 0; i < digitCount; i++) {
            mCanvas.drawCircle(midWidth + ringSpacing * cosValue(digits[i]) * (i + 1), midHeight + ringSpacing * sinValue(digits[i]) * (i + 1), textSize / 2, getPaint(i));
            // The baseline is lowered by 2/5 of the text size so the digit sits roughly centred in
            // the circle of radius textSize/2.
            mCanvas.drawText("" + digits[i], midWidth + ringSpacing * cosValue(digits[i]) * (i + 1), midHeight + ringSpacing * sinValue(digits[i]) * (i + 1) + textSize * 2 / 5, paintRule);
        }
    }

    /**
     * drawMap asks only for 0..digitCount-1.
     */
    private Paint getPaint(int i) {
        Paint mPaint;
        switch (i) {
            case 0:
                mPaint = paint0;
                break;
            case 1:
                mPaint = paint1;
                break;
            case 2:
                mPaint = paint2;
                break;
            case 3:
                mPaint = paint3;
                break;
            case 4:
                mPaint = paint4;
                break;
            default:
                mPaint = null;
        }
        return mPaint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setData(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    /**
     * @param initValue 最多三位
     */
    public void initClock(int initValue) {
        // Zero-pads to three characters, so 7 becomes 0,0,7 and 42 becomes 0,4,2; four or more
        // characters leave digits unchanged. Neither redraws nor calls the listener.
        String value = initValue + "";
        if (value.length() <= 3) {
            if (value.length() == 1) value = "00" + value;
            if (value.length() == 2) value = "0" + value;
            char[] chars = value.toCharArray();
            for (int i = 0; i < 3; i++) {
                digits[i] = Character.getNumericValue(chars[i]);
            }
        }
    }

    /**
     * 画刻度尺
     */
    private void drawRule() {
        // Draws digitCount+1 rings at multiples of ringSpacing; for a 400-wide view the outermost
        // is 4*45 = 180, equal to radii. paintRule keeps the default fill style, so the
        // translucent disks stack darker toward the centre.
        for (int i = 0; i < digitCount + 1; i++) {
            mCanvas.drawCircle(midWidth, midHeight, ringSpacing * (i + 1), paintRule);
        }
        // The scale markers and numerals lie on the circle of radius radii, outside the longest
        // hand.
        for (int i = 0; i < scale; i++) {
            mCanvas.drawCircle(midWidth + cosValue(i) * radii, midHeight + sinValue(i) * radii, textSize / 2, paintShort);
            mCanvas.drawText("" + i, midWidth + cosValue(i) * radii, midHeight + sinValue(i) * radii + textSize * 2 / 5, paintLong);
        }
    }

    /**
     * 根据触摸赋值
     *
     * @param x x
     * @param y y
     */
    public void setData(float x, float y) {
        if (Math.sqrt(getDistance(x, y)) / ringSpacing > digitCount + 0.4 | Math.sqrt(getDistance(x, y)) / ringSpacing < 0.51)
            return;
        // round(distance/ringSpacing) - 1 picks the hand. The 0.51..digitCount+0.4 bounds keep the
        // index in 0..digitCount-1 and the distance nonzero. 100 px with ringSpacing 45 gives 2.22,
        // so index 1, the tens.
        digits[(int) Math.round(Math.sqrt(getDistance(x, y)) / ringSpacing) - 1] = angle(x, y);
        // With digits {1, 2, 5} the listener gets 125.
        if (onValueChangedListener != null)
            onValueChangedListener.setValue(digits[0] * 100 + digits[1] * 10 + digits[2]);
        postInvalidate();
    }

    /**
     * 根据XY计算角度
     *
     * @param x x
     * @param y y
     * @return 角
     */
    private int angle(float x, float y) {
        // arc is the angle from straight up, 0..π, on either side.
        double arc = Math.acos(((midHeight - y) / Math.sqrt(getDistance(x, y))));
        int angle;
        // Right-hand touches count clockwise from 0, and left-hand ones count back from scale. A
        // touch straight down with x equal to midWidth takes the left branch: 10 - 10*π/2π = 5. A
        // touch 10° left of top gives 9.72, which rounds to 10 and wraps to 0.
        if (x > midWidth) {
            angle = (int) Math.round(scale * arc / Math.PI / 2);
        } else {
            angle = (int) Math.round(scale - scale * arc / Math.PI / 2);
        }
        if (angle == scale)
            angle = 0;
        return angle;
    }

    /**
     * @param x x
     * @param y y
     * @return 计算XY到中心点的距离
     */
    private float getDistance(float x, float y) {
        // Returns the squared distance; callers take the square root.
        return ((x - midWidth) * (x - midWidth) + (y - midHeight) * (y - midHeight));
    }

    /**
     * @param m 刻度
     * @return 余弦值
     */
    private float cosValue(int m) {
        // Subtracting π/2 puts position 0 at the top, and because callers add y to midHeight,
        // positions run clockwise on screen.
        return (float) Math.cos((Math.PI / scale) * 2 * m - Math.PI / 2);
    }

    /**
     * @param m 刻度
     * @return 正弦值
     */
    private float sinValue(int m) {
        return (float) Math.sin((Math.PI / scale) * 2 * m - Math.PI / 2);
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    public interface OnValueChangedListener {
        void setValue(int value);
    }
}
