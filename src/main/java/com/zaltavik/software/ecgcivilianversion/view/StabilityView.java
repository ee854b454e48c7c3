/*
 * Draws a label on the left and, beside it, a square box with a central band of grid lines and a
 * filled circle marking a position. The square's side is the shorter view dimension, and the box
 * spans x from size to 2*size, so it shows in full only when the view is at least twice as wide as
 * it is tall. The position is kept as two fractions, x and y, picked at random at construction and
 * changed through the overridden setX and setY, which onDraw maps into the box. Colours follow the
 * style read from SettingManager at construction.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import java.util.Random;

public class StabilityView extends View {

    //假设，x阴影起始点的取值范围为[0,size-padding]x=random(0-1)*(size-padding);
    //
    //y阴影起始点的取值范围为[0,size-padding]y=random(0-1)*(size-padding);
    private float x, y;
    private int size, radius, padding;
    private Random random = new Random();
    private String text;
    private Paint paintBackground;
    private Paint paintShade;
    private Paint paintText;
    private int mHeight, mWidth;

    public StabilityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        text = "自主神经系统稳定性";
        paintBackground = new Paint();
        paintShade = new Paint();
        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        //初始化阴影（阴影的位置）
        x = random.nextFloat();
        y = random.nextFloat();
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                paintText.setColor(0xff8c9ea8);
                paintBackground.setColor(getResources().getColor(R.color.shade_gray));
                paintShade.setColor(getResources().getColor(R.color.shadow_gray));
                break;
            case SettingManager.STYLE_YOUTH:
                paintText.setColor(0xff000000);
                paintBackground.setColor(0xff888e9f);
                paintShade.setColor(0xff3372ff);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mWidth > mHeight) {
            size = mHeight;
        } else {
            size = mWidth;
        }
        // For size 200, padding and radius are both 10 and the text size is 20.
        padding = size / 20;
        radius = size / 20;

        paintText.setTextSize(radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画阴影
        canvas.drawCircle(x * (size - padding) + size, y * (size - padding), radius, paintShade);
        //画方框
        canvas.drawLine(size, size - 1, size * 2, size - 1, paintShade);
        canvas.drawLine(size, 0, size, size, paintShade);
        canvas.drawLine(size, 1, size * 2, 1, paintShade);
        canvas.drawLine(size * 2, 0, size * 2, size, paintShade);
        //网格线
        //横线
        canvas.drawLine(size, padding * 9, size * 2, padding * 9, paintBackground);
        canvas.drawLine(size, padding * 11, size * 2, padding * 11, paintBackground);
        //竖线
        canvas.drawLine(padding * 9 + size, 0, padding * 9 + size, mHeight, paintBackground);
        canvas.drawLine(padding * 11 + size, 0, padding * 11 + size, mHeight, paintBackground);

        // The label starts one padding in, with its baseline at 55% of the side.
        canvas.drawText(text, padding, padding * 11, paintText);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public void setX(float x) {
        //承担保护的作用，防止越界
        if (x < 1) {
            this.x = x;
        } else {
            this.x = 1;
        }
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public void setY(float y) {
        if (y < 1) {
            this.y = y;
        } else {
            this.y = 1;
        }
    }
}
