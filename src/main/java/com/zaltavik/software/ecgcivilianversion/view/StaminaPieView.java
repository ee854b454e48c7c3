/*
 * Draws a pie of five coloured sectors whose boundaries are four angles measured clockwise from
 * the top. It paints a full disc in the last colour, then four sectors from the same start with
 * shrinking sweeps, each covering part of the one before it. setAngle replaces all four boundaries
 * and requests a redraw.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.interfaces.OnAngleCallBack;

public class StaminaPieView extends View {
    //零点截取角度，-90表示从顶部
    private final int START_ANGLE = -90;
    private Paint mostSeverePaint;
    private Paint mildPaint;
    private Paint mediumPaint;
    private Paint severePaint;
    private Paint moreSeverePaint;
    //四个区域各自的扇形角度
    private int angleOne = 90, angleTwo = 180, angleThree = 240, angleFour = 300;
    private RectF oval;
    private int state = 0;
    private int arcColor = 0xffff8c00;

    private int[] back = {-6, -10};
    private int backIndex;
    private int[] goon = {10, 10};
    private int goonIndex;
    private boolean isRunning = false;
    private OnAngleCallBack onAngleCallBack;


    public StaminaPieView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mostSeverePaint = new Paint();
        mostSeverePaint.setColor(context.getResources().getColor(R.color.most_severe_color));
        mostSeverePaint.setAntiAlias(true);
        mildPaint = new Paint();
        mildPaint.setColor(context.getResources().getColor(R.color.mild_stamina));
        mildPaint.setAntiAlias(true);
        mediumPaint = new Paint();
        mediumPaint.setColor(context.getResources().getColor(R.color.medium_stamina));
        mediumPaint.setAntiAlias(true);
        severePaint = new Paint();
        severePaint.setColor(context.getResources().getColor(R.color.severe_color));
        severePaint.setAntiAlias(true);
        moreSeverePaint = new Paint();
        moreSeverePaint.setColor(context.getResources().getColor(R.color.more_severe_color));
        moreSeverePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The oval is a square as wide as the view is tall, anchored at the left edge, so the
        // pie's diameter equals the height and any extra width stays empty.
        oval = new RectF(0, 0, viewHeight, viewHeight);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setAngle(int angleOne, int angleTwo, int angleThree, int angleFour) {
        // For example, setAngle(30, 120, 200, 330) gives visible sectors of 30, 90, 80 and 130
        // degrees, leaving 30 degrees for the disc colour.
        this.angleOne = angleOne;
        this.angleTwo = angleTwo;
        this.angleThree = angleThree;
        this.angleFour = angleFour;
        //使得视图进行，再次的渲染
        postInvalidate();
        isRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The full disc supplies the most-severe colour for whatever the later arcs leave
        // uncovered, from angleFour round to the start.
        canvas.drawArc(oval, 0, 360, true, mostSeverePaint);
        // Each arc paints over the ones before it, so the angles rise from angleOne to angleFour
        // (cumulative boundaries, as setAngle gets them) and every sector shows.
        canvas.drawArc(oval, START_ANGLE, angleFour, true, moreSeverePaint);
        canvas.drawArc(oval, START_ANGLE, angleThree, true, severePaint);
        canvas.drawArc(oval, START_ANGLE, angleTwo, true, mediumPaint);
        canvas.drawArc(oval, START_ANGLE, angleOne, true, mildPaint);
    }

    public void setOnAngleCallBack(OnAngleCallBack onAngleCallBack) {
        this.onAngleCallBack = onAngleCallBack;
    }
}
