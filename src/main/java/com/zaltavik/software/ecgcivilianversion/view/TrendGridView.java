/*
 * Draws a four-row table: a header row from title and one row per entry of name. Each row shows
 * the name, value, unit and normal strings centered in four equal columns. Rows alternate between
 * two shades, and the second and fourth columns use a separate gray pair. onMeasure derives column
 * width, font size and baseline offset from the measured size; setMode swaps in one of two fixed
 * unit and normal sets.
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

public class TrendGridView extends View{


    //画布长、宽
    private int mWidth;
    private int mHeight;
    //模式
    private int mode;
    //数据域
    private String[] title={"指标","数值","指标","数值"};
    private String[] name={"递增（递减）时间常数",
            "递增（递减）速率",
            "递增（递减）周期"};
    private String[] value={"0.135","0.85","9"};
    private String[] normal={"本月P波时长最大值","本月P波时长最小值","—"};
    private String[] unit={"118","109","—"};
    /**
     * Each column is two textWidth units wide, so text is centered at 1, 3, 5 and 7 times
     * textWidth.
     */
    private int widthCount=4;
    private int heightCount;
    //底边边距
    private int bottom;

    //画笔
    private Paint paintText;
    private Paint paintShade;
    private Paint paintTint;
    private Paint paintTintGray;
    private Paint paintShadeGray;
    //边框
    private Rect rect;
    //单格宽度
    private int textWidth;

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

    public TrendGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //初始化
        rect=new Rect();
        paintText=new Paint();
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTypeface(Typeface.SERIF);

        paintShade=new Paint();
        paintTint=new Paint();

        paintTintGray=new Paint();
        paintShadeGray=new Paint();

        //根据模式决定
        switch (SettingManager.getInstance().getStyle()){
            case SettingManager.STYLE_NIGHT:
                paintText.setColor(0xff8c9ea8);
                paintTint.setColor(0xff122140);
                paintShade.setColor(0xff1c3455);

                paintTintGray.setColor(0xff070e29);
                paintShadeGray.setColor(0xff122140);

                break;
            case SettingManager.STYLE_YOUTH:
                paintText.setColor(0xff036eb8);
                paintTint.setColor(0xffeeefef);
                paintShade.setColor(0xff93afd0);

                paintTintGray.setColor(0xffffffff);
                paintShadeGray.setColor(0xffe1e1e1);
                break;
        }

        if(SettingManager.getInstance().getNightMode()) {
        }

        // Four rows hold the header plus three data rows, so only the first three entries of name
        // fit.
        heightCount=4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For an 800x200 view: textWidth 100, rows 50 high, font 50*3/7=21 and bottom 16, which
        // lifts each baseline above its row's lower edge.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取长宽
        mWidth=MeasureSpec.getSize(widthMeasureSpec);
        mHeight=MeasureSpec.getSize(heightMeasureSpec);
        //单格宽度
        textWidth = mWidth/(widthCount*2);
        //字体大小
        paintText.setTextSize(mHeight/heightCount*3/7);
        //底边边距
        bottom=mHeight/heightCount/3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画背景
        for (int i=0;i<heightCount;i++){
            // The three passes paint over one another in order: full-width stripes first, then
            // gray stripes from a quarter of the width to the right edge, then the third column
            // repainted with the first pair. Columns one and three end in one palette and columns
            // two and four in the other. Even rows, the header included, take the shade color.
            rect = new Rect(0,mHeight*i/heightCount, mWidth,(i+1)*mHeight/heightCount);
            if((i%2)!=0)
                canvas.drawRect(rect,paintTint);
            else
                canvas.drawRect(rect,paintShade);
        }
        for (int i=0;i<heightCount;i++){
            rect = new Rect(mWidth/4,mHeight*i/heightCount, mWidth,(i+1)*mHeight/heightCount);
            if((i%2)!=0)
                canvas.drawRect(rect,paintTintGray);
            else
                canvas.drawRect(rect,paintShadeGray);
        }
        for (int i=0;i<heightCount;i++){
            rect = new Rect(mWidth/2,mHeight*i/heightCount, mWidth*3/4,(i+1)*mHeight/heightCount);
            if((i%2)!=0)
                canvas.drawRect(rect,paintTint);
            else
                canvas.drawRect(rect,paintShade);
        }
        //填充文字
        if(name.length>0){
            // Nothing is written, not even the header, when name is empty.
            for (int i=0;i<widthCount;i++){
                canvas.drawText(title[i],textWidth*(i*2+1),mHeight/heightCount-bottom,paintText);
            }
            // Data row i has its baseline at mHeight*(i+2)/heightCount-bottom, which is 84 for the
            // first row at 800x200. value, unit and normal must be at least as long as name, and
            // values of eight or more characters are drawn as a dash.
            for (int i=0;i<name.length;i++){
                canvas.drawText(name[i],textWidth*1,mHeight*(i+2)/heightCount-bottom,paintText);
                //数值
                canvas.drawText(value[i].length()<8?value[i]:"—",textWidth*3,mHeight*(i+2)/heightCount-bottom,paintText);
                canvas.drawText(unit[i],textWidth*5,mHeight*(i+2)/heightCount-bottom,paintText);
                canvas.drawText(normal[i],textWidth*7,mHeight*(i+2)/heightCount-bottom,paintText);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        //判断模式，填充替换域
        if(mode==0){
            // Mode 0 picks the first set and any other value picks the second. Afterwards unit
            // holds the labels shown in the third column and normal the numbers in the fourth. No
            // redraw is requested, unlike in the other setters.
            unit=new String[]{"本月P波时长最大值","本月P波时长最小值","—"};
            normal=new String[]{"113","85","—"};
        }else{
            unit=new String[]{"本月PR间隙最大值","本月PR间隙最小值","—"};
            normal=new String[]{"124","112","—"};
        }
    }
}
