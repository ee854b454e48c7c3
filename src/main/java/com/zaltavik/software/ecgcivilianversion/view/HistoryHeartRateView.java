/*
 * Shows a 600-sample window of a long signal as a waveform, with a slider strip along the bottom.
 * The slider value progress, kept between 0.05 and 0.95, chooses the window's first index, and the
 * mean of the window becomes the baseline drawn at 5/12 of the height. Touches in the lower third
 * move the slider. After each change firstSub is recomputed before setBaseNumber, because the mean
 * is taken over the window that starts at firstSub. Nothing is drawn until setHeartRatePoint
 * supplies data.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;

public class HistoryHeartRateView extends View {

    private Rect background,rectProgressBackGround, rectProgress;//背景与进度条的矩形

    private int[] heartRatePoint, colorsArrhythmia;
    private int[][] arrhythmiaPoint;//心律失常点

    private int rad;
    private int firstSub;//展示的第一个数据的位置
    private int baseNumber = 0x80 * 0x100 * 0x100;// 波形基准值，取显示数据的平均数
    private float progress;//滑动调节参数，控制显示那600个数据
    private int times;//纵向缩放倍数，根据控件宽度计算得出


    private int mWidth, mHeight;//控件的宽高



    private boolean isInit = false;//防止在没有数据画进去的时候

    private Paint paint;
    private Paint paintProgressBackground, paintProgress;
    private Paint[] paintArrhythmia;
    private Paint paintCircle;
    private Paint paintBackground;


    public HistoryHeartRateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStrokeWidth(2f);
        paintProgressBackground = new Paint();
        paintProgress = new Paint();
        paintProgressBackground.setColor(0xFFEBF0F8);
        paintProgress.setColor(0xFFC4CEDA);
        colorsArrhythmia = getResources().getIntArray(R.array.arrhythmia);
        paintArrhythmia = new Paint[colorsArrhythmia.length];
        for (int i = 0; i < colorsArrhythmia.length; i++) {
            paintArrhythmia[i] = new Paint();
            paintArrhythmia[i].setColor(colorsArrhythmia[i]);
            paintArrhythmia[i].setStrokeWidth(3);
            paintArrhythmia[i].setTextSize(20);
        }
        arrhythmiaPoint = new int[][]{{100}, {1}};
        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setColor(0xFFAAAAAA);
        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(0xFFFFFFFF);
    }

    /**
     * 将数据写入heartRatePoint当中，并对progress、第一个数据位置与基准值进行初始化
     */
    public void setHeartRatePoint(int[] heartRatePoint) {
        this.heartRatePoint = heartRatePoint;
        // Starts at the leftmost position, which gives firstSub 0 and the mean of the first 600
        // samples.
        progress = 0.05f;
        setFirstSub();
        setBaseNumber();
        isInit=true;
        postInvalidate();
    }
    //进度条参数 用于控制取哪600个数据进行显示
    public void setProgress(float progress) {
        // Only stores the clamped value: the window does not move and nothing is redrawn, so
        // callers follow up with setFirstSub, setBaseNumber and a redraw, as onTouchEvent does.
        if (progress < 0.05)//限制在0.05到0.95之间
            this.progress = 0.05f;
        else if (progress > 0.95) {
            this.progress = 0.95f;
        } else {
            this.progress = progress;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取控件的宽度
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The track spans 5% to 95% of the width and lies between 69/72 and 71/72 of the height;
        // the white strip covers the bottom 1/18.
        rectProgressBackGround = new Rect(mWidth / 20, 69 * mHeight / 72, 19 * mWidth / 20, mHeight * 71 / 72);
        background = new Rect(0, mHeight * 17 / 18, mWidth, mHeight);
        progress = 0.05f;
        // A vertical divisor that shrinks as the width grows. A width of 1080 gives 314568/1080 =
        // 291, so a sample 291 above the window mean is drawn one pixel above the baseline.
        times = 314568 / mWidth;
        setBaseNumber();
        rad = mHeight / 36;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInit) {
            // Draws 599 segments that join consecutive samples firstSub..firstSub+599, spaced
            // 1/600 of the width apart.
            for (int i = firstSub + 1; i < firstSub + 600; i++) {
                canvas.drawLine((i - firstSub) * mWidth / 600 - 1,
                        5 * mHeight / 12 - (heartRatePoint[i - 1] - baseNumber) / times,
                        (i + 1 - firstSub) * mWidth / 600 - 1,
                        5 * mHeight / 12 - (heartRatePoint[i] - baseNumber) / times, paint);//画波形
            }
            canvas.drawRect(background, paintBackground);
            canvas.drawRect(rectProgressBackGround, paintProgressBackground);
            // The filled part of the track runs from 5% of the width to progress*mWidth, and the
            // thumb circle of radius mHeight/36 is centered at that same x.
            rectProgress = new Rect(mWidth / 20, 69 * mHeight / 72, (int) (progress * mWidth), mHeight * 71 / 72);

            canvas.drawRect(rectProgress, paintProgress);

            canvas.drawCircle(progress * mWidth, mHeight * 35 / 36, rad, paintCircle);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if ((event.getAction() == MotionEvent.ACTION_DOWN) | (event.getAction() == MotionEvent.ACTION_MOVE)) {
            // Any touch below two thirds of the height counts as a slider drag, a band wider than
            // the drawn track; x is mapped to 0..1 and clamped by setProgress.
            if (y > 4 * mHeight / 6) {
                setProgress(x / mWidth);
                setFirstSub();
                setBaseNumber();
            }
            postInvalidate();
        }
        // Returning true for down and move keeps later move events arriving; up and outside end
        // the gesture by returning false.
        if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) | (event.getAction() == MotionEvent.ACTION_UP)) {
            postInvalidate();
            return false;
        }
        return true;
    }

    public void setBaseNumber() {
        // The sum is kept in a long so that 600 large samples cannot overflow it; with no data the
        // baseline becomes 0.
        long sum = 0;
        if (heartRatePoint != null) {
            // Reads indices firstSub to firstSub+599, so the largest firstSub, 5400, needs at
            // least 6000 samples.
            for (int i = firstSub; i < firstSub + 600; i++) {
                sum += heartRatePoint[i];
            }
        }
        baseNumber = (int)(sum / 600);

    }

    public void setFirstSub() {
        // Maps progress 0.05..0.95 onto 0..5400; for example, 0.5 gives 0.45*6000 = 2700.
        this.firstSub = (int)((progress - 0.05f) * 6000);
    }

    public void setArrhythmiaPoint(int[][] arrhythmiaPoint) {
        this.arrhythmiaPoint = arrhythmiaPoint;
    }
}
