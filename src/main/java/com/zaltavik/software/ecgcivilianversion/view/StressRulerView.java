/*
 * Draws a horizontal score ruler. A bold label with the current score sits on the left, then a bar
 * split into mode equal segments. The segment edges carry the values from arrayUnit and the
 * segment centers carry the names from arrayDeep. The segment holding the score is filled, and a
 * circle marks the exact score. The constructor picks colors from the style and seeds a random
 * score, while onMeasure derives every size that onDraw uses, so drawing needs a prior measure
 * pass.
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

public class StressRulerView extends View {

    //画布的长宽
    private int mWidth;
    private int mHeight;

    //边距
    private int padding;

    //画笔
    private Paint labelPaint;
    private Paint scalePaint;

    private Paint paintBackground;
    private Paint paintShade;

    //划分单元格数
    private int mode=5;
    //文字
    private String text;
    //文字域的宽度
    private int leftTextWidth;
    //分界点
    private int[] arrayUnit={50,70,90,110,130,150};
    /**
     * onDraw reads arrayUnit[0..mode] and arrayDeep[0..mode-1], so arrayUnit needs mode+1 entries
     * and arrayDeep needs mode entries; the defaults give segments 50-70, 70-90, 90-110, 110-130
     * and 130-150.
     */
    private String[] arrayDeep={"极差","差","正常","好","优"};
    //指针
    private int point=87;

    // 色块的宽度
    private int sonWidth;
    //半径
    private int radius;

    private Random random;

    public StressRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //默认文字
        text="抗压能力：";

        //初始化画笔
        labelPaint=new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        scalePaint=new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setTextAlign(Paint.Align.CENTER);

        paintBackground=new Paint();
        paintShade=new Paint();

        //默认颜色
        switch (SettingManager.getInstance().getStyle()){
            // Only the night and youth styles set colors; any other style leaves all four paints
            // at Paint's default black.
            case SettingManager.STYLE_NIGHT:
                labelPaint.setColor(0xff8c9ea8);
                scalePaint.setColor(0xff8c9ea8);
                paintBackground.setColor(getResources().getColor(R.color.shade_gray));
                paintShade.setColor(getResources().getColor(R.color.shadow_gray));
                break;
            case SettingManager.STYLE_YOUTH:
                labelPaint.setColor(0xff000000);
                scalePaint.setColor(0xff000000);
                paintBackground.setColor(0xff3372ff);
                paintShade.setColor(0xffffffff);
                break;
        }
        // The no-argument setPoint picks 70 to 129 without a redraw, so a new view shows a random
        // score until setPoint(int) is called.
        random=new Random();
        //随机设定范围
        setPoint();
    }


    /**
     * For a 500x100 view this gives padding 20, leftTextWidth (500-40)/4=115, a ruler from x=135
     * to x=480 and radius 10.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth=MeasureSpec.getSize(widthMeasureSpec);
        mHeight=MeasureSpec.getSize(heightMeasureSpec);
        //确定边距
        padding=mHeight/5;
        //确定色块宽度
        sonWidth=mWidth*8/10/mode;
        //文字宽度
        leftTextWidth=(mWidth-padding*2)/4;
        //刻度字号
        scalePaint.setTextSize(mHeight/6);
        //半径
        radius=mHeight/10;
        //文字字号
        labelPaint.setTextSize(mHeight/5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Tick i is placed at padding+leftTextWidth plus i/mode of the span
        // mWidth-2*padding-leftTextWidth; in the 500x100 case the span is 345, so the ticks fall
        // at 135, 204, 273, 342, 411 and 480, and the names are centered at 169, 238 and so on,
        // with baseline y=80.
        for (int i=0;i<mode+1;i++){
            canvas.drawLine(padding+(mWidth-padding*2-leftTextWidth)*i/mode+leftTextWidth,
                    padding+(mHeight-padding*2)/4,
                    padding+(mWidth- padding*2-leftTextWidth)*i/mode+leftTextWidth,
                    padding+(mHeight-padding*2)*3/4,paintBackground);
            canvas.drawText(""+arrayUnit[i],padding+(mWidth-padding*2-leftTextWidth)*i/mode+leftTextWidth,
                    padding+(mHeight-padding*2)/4,scalePaint);
            if(i<mode)
                canvas.drawText(arrayDeep[i],padding+(mWidth-padding*2-leftTextWidth)*(i*2+1)/mode/2+leftTextWidth,
                        mHeight-padding,scalePaint);
        }
        canvas.drawLine(padding+leftTextWidth,padding+(mHeight-padding*2)/4,mWidth-padding,padding+(mHeight-padding*2)/4,paintBackground);
        // The block below fills from segment edge getRealPoint()-1 to getRealPoint(), so a score
        // of 87 fills 204 to 273. The circle is placed linearly between the first and last
        // boundary, at 135+345*37/100=262, so it lines up with the ticks only while the boundaries
        // are evenly spaced.
        canvas.drawLine(padding+leftTextWidth,padding+(mHeight-padding*2)*3/4,mWidth-padding,padding+(mHeight-padding*2)*3/4,paintBackground);
        //画文字
        canvas.drawText(text+"("+point+")",padding,(mHeight-padding*2)*3/4+padding,labelPaint);
        //绘制所在区间的色块
        canvas.drawRect(padding+leftTextWidth+(mWidth-padding*2-leftTextWidth)*(getRealPoint()-1)/mode,
                padding+(mHeight-padding*2)/4,
                padding+(mWidth-padding*2-leftTextWidth)*getRealPoint()/mode+leftTextWidth,
                padding+(mHeight-padding*2)*3/4,paintBackground);
        //绘制指针
        canvas.drawCircle(padding+leftTextWidth+(mWidth-padding*2-leftTextWidth)*(point-arrayUnit[0])/(arrayUnit[arrayUnit.length-1]-arrayUnit[0]),
                mHeight/2,radius,paintShade);
    }

    public int getMode() {
        return mode;
    }

    /**
     * This setter and the array and text setters request no redraw, and the arrays must match the
     * new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPoint() {
        return point;
    }

    /**
     * 设置指针的位置
     * @param point
     */
    public void setPoint(int point) {
        //数据检验
        if(point<arrayUnit[0])
            this.point=arrayUnit[0];
        else if(point>arrayUnit[arrayUnit.length-1])
            this.point=arrayUnit[arrayUnit.length-1];
        else
            this.point = point;
        // Out-of-range input is pinned to the outer boundaries, so 200 shows as 150 and 30 as 50;
        // postInvalidate also works from a non-UI thread.
        postInvalidate();
    }

    //随机设置数据
    public void setPoint(){
        //随机设置范围
        this.point=random.nextInt(60)+70;
    }

    /**
     * Returns the 1-based segment whose upper boundary is the first one not below point, so 87
     * gives 2 and a boundary value such as 90 falls in the lower segment; returns 0 only if point
     * exceeds arrayUnit[mode].
     */
    public int getRealPoint(){
        for (int i=1;i<mode+1;i++){
            if(point<=arrayUnit[i])
                return i;
        }
        return 0;
    }

    public int[] getArrayUnit() {
        return arrayUnit;
    }

    public void setArrayUnit(int[] arrayUnit) {
        this.arrayUnit = arrayUnit;
    }

    public String[] getArrayDeep() {
        return arrayDeep;
    }

    public void setArrayDeep(String[] arrayDeep) {
        this.arrayDeep = arrayDeep;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
