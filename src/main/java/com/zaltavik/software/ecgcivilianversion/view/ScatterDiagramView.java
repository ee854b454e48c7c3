/*
 * Plots each pair of neighbouring entries of an int array as a point on a square chart that has
 * axes labelled 0 to 2, ticks, and both diagonals. onMeasure fits the square to the shorter side
 * and sets the bottom-left origin that onDraw measures from. Until setRrhts supplies an array,
 * only the axes are drawn; after that each redraw replots the whole array. The axis colour follows
 * the style read from SettingManager once, at construction.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

public class ScatterDiagramView extends View {

    private boolean isInit = false;
    private int mapLength, zeroWidth, zeroHeight, mHeight, mWidth, padding;
    private Paint paint = new Paint();
    private Paint paintMap;

    private int[] rrhts;

    private String[] unit;

    public ScatterDiagramView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paintMap = new Paint();
        paintMap.setColor(0xff5d8fff);
        paintMap.setStrokeWidth(3);
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                paint.setColor(0xff8d9fa9);
                break;
            case SettingManager.STYLE_YOUTH:
                paint.setColor(0xff5d5d5d);
                break;
        }
        unit = new String[]{"0", "0.5", "1", "1.5", "2"};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        //以较短的一边决定坐标图的边长，并在另一方向上居中
        if (mWidth < mHeight) {
            // The side is 19/20 of the shorter dimension; width 400 in portrait gives side 380, a
            // left margin of 10, and an origin y of (height + 380)/2, which centres the square
            // vertically.
            mapLength = mWidth * 19 / 20;
            zeroWidth = mWidth / 40;
            zeroHeight = (mHeight + mapLength) / 2;
        } else {
            mapLength = mHeight * 19 / 20;
            zeroWidth = (mWidth - mapLength) / 2;
            zeroHeight = mHeight * 39 / 40;
        }
        // padding serves as the tick length and the label offset.
        padding = mapLength / 40;
        paint.setTextSize(mapLength / 40);
        paintMap.setStrokeWidth(mapLength / 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInit) {
            // A point's x comes from entry i and its y from entry i+1, each as 60 divided by the
            // entry, scaled so that 2 spans the side. With side 400, an entry of 60 gives
            // 400*60/60/2 = 200, right on the "1" tick. Pairs with a zero are skipped, which also
            // avoids dividing by zero, and entries below 30 land past the "2" end.
            for (int i = 0; i < rrhts.length - 1; i++) {
                if ((rrhts[i] != 0) & (rrhts[i + 1] != 0)) {
                    canvas.drawPoint(mapLength * 60 / rrhts[i] / 2 + zeroWidth, zeroHeight - mapLength * 60 / rrhts[i + 1] / 2, paintMap);
                }
            }
        }
        canvas.drawLine(zeroWidth, zeroHeight, zeroWidth, zeroHeight - mapLength, paint);
        canvas.drawLine(zeroWidth, zeroHeight, zeroWidth + mapLength, zeroHeight, paint);
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                //原点只画一次刻度文字
                canvas.drawText(unit[0], zeroWidth, zeroHeight + padding, paint);
            } else {
                // Tick i lies at i/4 of the side because unit holds five labels; the loop bound 5
                // matches that length.
                canvas.drawText(unit[i], mapLength * i / (unit.length - 1) + zeroWidth, zeroHeight + padding, paint);
                canvas.drawLine(mapLength * i / (unit.length - 1) + zeroWidth, zeroHeight, mapLength * i / (unit.length - 1) + zeroWidth, zeroHeight - padding, paint);
                canvas.drawText(unit[i], zeroWidth - padding, zeroHeight - mapLength * i / (unit.length - 1) + padding / 2, paint);
                canvas.drawLine(zeroWidth, zeroHeight - mapLength * i / (unit.length - 1), zeroWidth + padding, zeroHeight - mapLength * i / (unit.length - 1), paint);
            }
        }
        //画两条对角线
        canvas.drawLine(zeroWidth + padding * 3, zeroHeight - mapLength + padding * 3, zeroWidth + mapLength - padding * 3, zeroHeight - padding * 3, paint);
        canvas.drawLine(zeroWidth + padding * 3, zeroHeight - padding * 3, zeroWidth + mapLength - padding * 3, zeroHeight - mapLength + padding * 3, paint);
    }

    public int[] getRrhts() {
        return rrhts;
    }

    /**
     * Keeps the given array and marks the view ready to plot it.
     */
    public void setRrhts(int[] rrhts) {
        this.rrhts = rrhts;
        isInit = true;
        postInvalidate();
    }
}
