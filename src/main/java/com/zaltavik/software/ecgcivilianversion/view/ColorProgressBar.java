/*
 * Replaces the progress bar's own drawing with a single rectangle filled with a blue-to-white
 * gradient. Its width follows the last value passed to setProgress, as a percentage of the view
 * width.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ColorProgressBar extends ProgressBar {
    private Paint paintBackground = new Paint();
    private Shader shader;
    private int[] colors = {0xFF2164FF, Color.WHITE};
    private int mWidth;
    private int mHeight;
    private int progress;

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The gradient runs along the diagonal of the measured size and is rebuilt on every
        // measure.
        shader = new LinearGradient(0, 0, mWidth, mHeight, colors, null, Shader.TileMode.REPEAT);
        paintBackground.setShader(shader);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Multiplying before dividing keeps integer precision: width 300 at progress 40 gives 120
        // px. The base class drawing is skipped.
        canvas.drawRect(0, 0, mWidth * progress / 100, mHeight, paintBackground);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        postInvalidate();
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }
}
