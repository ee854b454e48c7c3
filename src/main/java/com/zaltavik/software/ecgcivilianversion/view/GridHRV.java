/*
 * Draws a table of HRV results: horizontal bands with alternating shading, a header band with four
 * column titles, and one band for each entry of name holding its name, value, unit and normal
 * range. onMeasure works out column spacing, text size and baseline offset from the view size and
 * heightCount, and onDraw uses them, so heightCount has to be set before measuring. The four
 * string arrays arrive through setters that request a redraw. name, unit and normal are read by
 * the same index, while values are drawn only after setValue has received a non-null array.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

public class GridHRV extends View {

    private int mWidth, mHeight;/*View的宽度与长度*/
    private int heightCount = 1;//网格条数
    private String[] title = {"指标", "数值", "单位", "正常值"};
    private boolean isInit = false;
    /**
     * Distance from a band's bottom edge up to the text baseline, one fifth of the band height.
     */
    private int bottom;
    /**
     * Half a column width (mWidth/8); column k is centered at textWidth*(1+2k), which is 1/8, 3/8,
     * 5/8 and 7/8 of the width.
     */
    private int textWidth;
    private int widthCount = 4;
    private String[] name;
    private String[] normal;
    private String[] value;
    private String[] unit;


    private Paint paintText;        //指标类型数字文字画笔
    private Paint paintShade;       //浅色阴影
    private Paint paintTint;        //深色阴影
    private Paint paintShadeGray;   //浅色底纹
    private Paint paintTintGray; //深色底纹
    private Paint paintTextBig;

    private Rect insetRect;
    private Rect rowRect;

    public GridHRV(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        insetRect = new Rect();
        rowRect = new Rect();
        paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTypeface(Typeface.SERIF);
        paintTextBig = new Paint();
        paintTextBig.setTextAlign(Paint.Align.CENTER);
        paintTextBig.setTypeface(Typeface.DEFAULT_BOLD);
        paintShade = new Paint();
        paintTint = new Paint();
        paintTintGray = new Paint();
        paintShadeGray = new Paint();
        // Only the night and youth styles assign colors; for any other style value the paints keep
        // their defaults.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                paintText.setColor(-7561560);
                paintTint.setColor(-15589056);
                paintShade.setColor(0x33000000);
                paintTintGray.setColor(-16314839);
                paintShadeGray.setColor(-15589056);
                break;
            case SettingManager.STYLE_YOUTH:
                paintText.setColor(-16777216);
                paintTint.setColor(-1706241);
                paintShade.setColor(0x33000000);
                paintTintGray.setColor(-1706241);
                paintShadeGray.setColor(0);
                break;
        }
    }

    public String[] getName() {
        return name;
    }

    public void setName(String[] name) {
        this.name = name;
        postInvalidate();
    }

    public String[] getValue() {
        return value;
    }

    public void setValue(String[] value) {
        this.value = value;
        isInit = this.value != null;
        postInvalidate();
    }

    public String[] getNormal() {
        return normal;
    }

    public void setNormal(String[] normal) {
        this.normal = normal;
        postInvalidate();
    }

    public String[] getUnit() {
        return unit;
    }

    public void setUnit(String[] unit) {
        this.unit = unit;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        textWidth = mWidth / 8;
        // Text is half a band high. For example, a height of 500 with heightCount 5 gives
        // 100-pixel bands, 50-pixel text and a baseline 20 pixels above each band's bottom.
        paintText.setTextSize(mHeight / heightCount / 2);
        paintTextBig.setTextSize(mHeight / heightCount / 2);

        bottom = mHeight / heightCount / 5;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < heightCount; i++) {//绘制网格底纹
            // Even bands are filled with paintShade, and then a rectangle inset by 3 pixels is
            // painted over it, leaving a 3-pixel frame; odd bands get a single paintShadeGray
            // fill.
            insetRect.set(3, mHeight * i / heightCount + 3, mWidth - 3, mHeight * (i + 1) / heightCount - 3);
            rowRect.set(0, mHeight * i / heightCount, mWidth, mHeight * (i + 1) / heightCount);
            if (i % 2 != 0) {
                canvas.drawRect(rowRect, paintShadeGray);
            } else {
                canvas.drawRect(rowRect, paintShade);
                canvas.drawRect(insetRect, paintTintGray);
            }
        }
        // name must be set before the first draw, because its length decides how many data bands
        // are written; unit, normal and value need at least as many entries.
        if (name.length > 0) {
            for (int i = 0; i < widthCount; i++) {
                canvas.drawText(title[i], textWidth * (1 + 2 * i), mHeight / heightCount - bottom, paintTextBig);
            }
            for (int i = 0; i < name.length; i++) {
                // Entry i goes in band i+1, below the header, so with the numbers above name[0]
                // has its baseline at 500*2/5 - 20 = 180; entries from heightCount - 1 onward land
                // below the view's height.
                canvas.drawText(name[i], textWidth * 1, mHeight * (i + 2) / heightCount - bottom, paintTextBig);
                canvas.drawText(unit[i], textWidth * 5, mHeight * (i + 2) / heightCount - bottom, paintText);
                canvas.drawText(normal[i], textWidth * 7, mHeight * (i + 2) / heightCount - bottom, paintText);
                // Values of nine or more characters are drawn as an em dash instead.
                if (isInit)
                    canvas.drawText(value[i].length() < 9 ? value[i] : "\u2014", textWidth * 3, mHeight * (i + 2) / heightCount - bottom, paintText);
            }
        }
    }

    public int getHeightCount() {
        return heightCount;
    }

    /**
     * Does not remeasure or redraw; band height and text size pick up the new count at the next
     * onMeasure.
     */
    public void setHeightCount(int heightCount) {
        this.heightCount = heightCount;
    }
}
