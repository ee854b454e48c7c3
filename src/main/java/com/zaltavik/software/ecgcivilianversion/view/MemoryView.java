/*
 * Draws a pie: a full disc in one color, and over it a wedge that starts at twelve o'clock, runs
 * clockwise and spans sweepAngle degrees. setAngle sets the sweep at once. setAngleWithAnim runs a
 * Timer that first shrinks the wedge to zero, then grows it to the target, reporting each step to
 * an OnAngleCallBack. setAngle also cancels a running timer and clears isRunning, and only a
 * cleared isRunning lets a later animated call start.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.interfaces.OnAngleCallBack;

import java.util.Timer;
import java.util.TimerTask;

public class MemoryView extends View{
    //扇形所在的外接矩形
    private RectF oval;

    //画笔
    private Paint paint = new Paint();;

    //0度为正东方向，起点-90度为正北方向
    private final int START_ANGLE = -90;

    //角度
    private int sweepAngle = 0;

    //0代表角度回退阶段，1代表角度增长阶段
    private int state = 0, backIndex, goonIndex;

    private int arcColor = 0xFFFF8C00;

    /**
     * Sweep change per tick: back while shrinking, goon while growing. The index sticks at the
     * last entry, so shrinking goes -6 and then -10 per tick, and growing goes +10 each tick.
     */
    private int[] back = new int[]{-6,-10};
    private int[] goon = new int[]{10,10};

    /**
     * True while an animation timer is live. setAngleWithAnim ignores calls while it is set, and
     * their target angle is dropped.
     */
    private boolean isRunning = false;

    //动画定时器，setAngle时停止
    private Timer timer;

    private OnAngleCallBack onAngleCallBack;

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts as a full wedge. arcColor is read only in onDraw, so loading it after this call
        // is still in time for the first draw.
        setAngle(360);

        arcColor = context.getResources().getColor(R.color.pieOne);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //圆的外接矩形
        oval = new RectF(0, 0, width, height);

        setMeasuredDimension(width, height);
    }

    /*
    *功能：刷新扇形的角度
    *参数：角度大小
    */
    public void setAngle(int angle){
        // A running animation is stopped first, so it neither overwrites this angle nor runs
        // beside the next one.
        if (timer != null) {
            timer.cancel();
        }
        // The angle is not clamped; anything of 360 or more covers the whole disc.
        sweepAngle = angle;

        postInvalidate();

        isRunning = false;
    }

    /*
    *功能：带动画的刷新扇形的角度
    *参数：角度大小
    */
    public void setAngleWithAnim(final int angle) {
        if(!isRunning){
            isRunning = true;
            state = 0;
            backIndex = 0;
            goonIndex = 0;

            //初始化定时器
            final Timer timer = new Timer();
            this.timer = timer;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    switch (state) {
                        case 0:
                            // Starting from 360 the sweep goes 354, 344, and so on, reaching 0
                            // (clamped from -6) after 37 ticks, about 1.7 s at 45 ms a tick.
                            sweepAngle = sweepAngle + back[backIndex++];

                            if (backIndex >= back.length) {
                                backIndex = back.length - 1;
                            }

                            postInvalidate();

                            if (sweepAngle <= 0) {
                                sweepAngle = 0;

                                state = 1;

                                backIndex = 0;
                            }
                            break;
                        case 1:
                            sweepAngle = sweepAngle + goon[goonIndex++];

                            if (goonIndex >= goon.length) {
                                goonIndex = goon.length - 1;
                            }

                            postInvalidate();

                            // Growing from 0 to a target of 250 takes 25 ticks. The last step is
                            // clamped so the sweep stops exactly at the target.
                            if (sweepAngle >= angle) {
                                sweepAngle = angle;

                                timer.cancel();

                                goonIndex = 0;

                                isRunning = false;
                            }
                            break;
                    }

                    // The callback runs on the Timer's own background thread, not the UI thread,
                    // once per tick including the final one.
                    if(onAngleCallBack != null){
                        onAngleCallBack.onAngle(sweepAngle);
                    }
                }
            };

            // The first tick comes after 45 ms and then one comes every 45 ms until the grow phase
            // cancels the timer.
            timer.schedule(timerTask, 45, 45);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint circlePaint = new Paint();
        circlePaint.setColor(arcColor);
        circlePaint.setAntiAlias(true);
        this.paint.setColor(getResources().getColor(R.color.pieTwo));
        this.paint.setAntiAlias(true);
        // The disc is drawn first so that the wedge drawn next covers it.
        canvas.drawArc(oval, 0, 360, true, circlePaint);
        canvas.drawArc(oval, START_ANGLE, sweepAngle, true, this.paint);
    }

    public void setOnAngleCallBack(OnAngleCallBack onAngleCallBack) {
        this.onAngleCallBack = onAngleCallBack;
    }
}
