/*
 * Draws a radar chart with sideNumber axes and choiceNumber nested polygon rings, then a polygon
 * through the level chosen on each axis, and lets a touch set the level of the nearest axis.
 * initView supplies paints, ring count, levels and labels. onMeasure derives ringSpacing and the
 * centre from the view size. onDraw stores the canvas in mCanvas so the drawMap and drawText
 * helpers can draw through it. Axis m points at angle 2πm/sideNumber counterclockwise from
 * straight up, via cosValue and sinValue, and angle() maps a touch back to that index.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ChoiceView extends View {
    private int mWidth;
    private int mHeight;
    private int midHeight;
    private int midWidth;
    private int ringSpacing;
    /**
     * 背景线条的宽度
     */
    private float strokeWidthBackground = 1;
    /**
     * polygon的宽度
     */
    private float strokeWidth = 3;
    /**
     * Set at the start of each onDraw so the helpers can draw; only meaningful during a draw.
     */
    private Canvas mCanvas;
    /**
     * 每条边上选中的等级
     */
    private int[] array = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * 边的个数
     */
    private int sideNumber = 10;
    /**
     * 等分个数
     */
    private int choiceNumber = 5;
    /**
     * One label per axis; an empty string leaves that axis unlabelled.
     */
    private String[] strings = {"咸", "甜", "辣", "酸", "冷", "", "油", "海", "菜", "果"};
    private final int BACK_GROUND = 0x8F4682FF;
    private final int MAP_COLOR = 0x40FFFF00;
    private Paint backgroundPaint;
    private Paint mapPaint;
    private Paint textPaint;

    public ChoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        mapPaint = new Paint();
        mapPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The array is kept by reference, so taps and clamping write into the caller's array. Paint
     * colours and widths are set only here.
     */
    public void initView(float strokeWidthBackground, float strokeWidth, float textStrokeWidth, float textSize, int textColor, int choiceNumber, int[] array, String[] strings) {
        backgroundPaint.setStrokeWidth(strokeWidthBackground);
        backgroundPaint.setColor(BACK_GROUND);
        mapPaint.setStrokeWidth(strokeWidth);
        mapPaint.setColor(MAP_COLOR);
        textPaint.setStrokeWidth(textStrokeWidth);
        textPaint.setColor(textColor);
        this.choiceNumber = choiceNumber;
        // A single-element array keeps the previous sideNumber while still replacing array.
        if (array.length > 1)
            this.sideNumber = array.length;
        this.array = array;
        // Short label lists are padded with 1-based numbers, so labels {"x", "y"} for four axes
        // become x, y, 3, 4.
        if (strings.length >= array.length) {
            this.strings = strings;
        } else {
            this.strings = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                if (i < strings.length) {
                    this.strings[i] = strings[i];
                } else {
                    this.strings[i] = (i + 1) + "";
                }
            }
        }
        // choiceNumber reaches ringSpacing only in onMeasure, so a change made after layout keeps
        // the old spacing until the next measure.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mWidth < mHeight) {
            // choiceNumber must be nonzero here. A 400-wide view with 5 levels gives 400*9/10 =
            // 360, /5 = 72, /2 = 36, so the outer ring has radius 180 and the text size is 20.
            ringSpacing = mWidth * 9 / 10 / choiceNumber / 2;
            textPaint.setTextSize(mWidth / 20);

        } else {
            ringSpacing = mHeight * 9 / 10 / choiceNumber / 2;
            textPaint.setTextSize(mHeight / 20);
        }
        midWidth = mWidth / 2;
        midHeight = mHeight / 2;
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        drawMap(choiceNumber, true);
        // Draws the outer ring with spokes first, then rings 1..choiceNumber-1, then the data
        // polygon, and finally the labels over everything.
        for (int i = 1; i < choiceNumber; i++)
            drawMap(i, false);
        drawMap();
        drawText();
    }

    /**
     * Labels sit on the outer ring's vertices, at radius ringSpacing*choiceNumber.
     */
    private void drawText() {
        for (int i = 0; i < sideNumber; i++)
            mCanvas.drawText(strings[i], midWidth + cosValue(i) * ringSpacing * choiceNumber, midHeight - sinValue(i) * ringSpacing * choiceNumber, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setData(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    public void setData(float x, float y) {
        // Touches with distance/ringSpacing outside 0.51..choiceNumber+0.4 are ignored, so
        // angle() never sees a zero distance. Otherwise 100 px with ringSpacing 36 gives 2.78,
        // which rounds to level 3.
        if (Math.sqrt(getDistance(x, y)) / ringSpacing > choiceNumber + 0.4 | Math.sqrt(getDistance(x, y)) / ringSpacing < 0.51)
            return;
        array[angle(x, y)] = (int) Math.round(Math.sqrt(getDistance(x, y)) / ringSpacing);
        postInvalidate();
    }

    private int angle(float x, float y) {
        // arc is the angle from straight up, 0..π, on either side.
        double arc = Math.acos(((midHeight - y) / Math.sqrt(getDistance(x, y))));
        int angle;
        // Right-hand touches count back from sideNumber because the axes run counterclockwise.
        // With 10 axes, a touch 10° right of top gives 10 - 10*10/360 = 9.72, which rounds to 10
        // and wraps to axis 0.
        if (x > midWidth) {
            angle = (int) Math.round(sideNumber - sideNumber * arc / Math.PI / 2);
        } else {
            angle = (int) (Math.round(sideNumber * arc / Math.PI / 2));
        }
        if (angle == sideNumber)
            angle = 0;
        return angle;
    }

    private float getDistance(float x, float y) {
        return ((x - midWidth) * (x - midWidth) + (y - midHeight) * (y - midHeight));
    }

    /**
     * Draws ring i as a regular polygon at radius i*ringSpacing; levels holds i for every axis.
     */
    private void drawMap(int i, boolean isMax) {
        Path path = new Path();
        int[] levels = new int[sideNumber];
        for (int j = 0; j < sideNumber; j++)
            levels[j] = i;
        // When isMax is set, an out-and-back line to the centre is added at each vertex, drawing
        // the spokes along with the outer ring.
        if (isMax) {
            for (int k = 0; k < levels.length; k++)
                if (k == 0) {
                    path.moveTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                    path.lineTo(midWidth, midHeight);
                    path.lineTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                } else {
                    path.lineTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                    path.lineTo(midWidth, midHeight);
                    path.lineTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                }
        } else {
            for (int k = 0; k < levels.length; k++)
                if (k == 0) {
                    path.moveTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                } else {
                    path.lineTo(midWidth + levels[k] * cosValue(k) * ringSpacing, midHeight - levels[k] * sinValue(k) * ringSpacing);
                }
        }
        // The paint keeps its default fill style, so each ring is a filled translucent polygon and
        // overlapping rings build up toward the centre.
        path.close();
        mCanvas.drawPath(path, backgroundPaint);
    }

    private void drawMap() {
        Path path = new Path();
        for (int i = 0; i < sideNumber; i++) {
            // Clamping writes back into array, so values from initView outside 1..choiceNumber
            // stay corrected for later taps and reads.
            if (array[i] > choiceNumber)
                array[i] = choiceNumber;
            if (array[i] < 1)
                array[i] = 1;
            if (i == 0) {
                path.moveTo(midWidth + array[i] * cosValue(i) * ringSpacing, midHeight - array[i] * sinValue(i) * ringSpacing);
            } else {
                path.lineTo(midWidth + array[i] * cosValue(i) * ringSpacing, midHeight - array[i] * sinValue(i) * ringSpacing);
            }
        }
        path.close();
        mCanvas.drawPath(path, mapPaint);
    }

    /**
     * Adding π/2 puts axis 0 at the top. Callers subtract the sine from midHeight because screen y
     * grows downward.
     */
    private float cosValue(int m) {
        return (float) Math.cos((Math.PI / sideNumber) * 2 * m + Math.PI / 2);
    }

    private float sinValue(int m) {
        return (float) Math.sin((Math.PI / sideNumber) * 2 * m + Math.PI / 2);
    }
}
