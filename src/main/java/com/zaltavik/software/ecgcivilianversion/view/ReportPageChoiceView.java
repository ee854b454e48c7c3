/*
 * Draws sum equal dots in a row centred in the view, filling the dot at index choice with the
 * strong colour and the rest with the pale one. Setting the count or the choice triggers a redraw,
 * and setSum resets the choice to the first dot.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ReportPageChoiceView extends View {

    private static final String TAG = ReportPageChoiceView.class.getSimpleName();
    //用于取得控制的长宽，以对绘制做出适应性调整
    private int mHeight;
    private int mWidth;
    //总选项数量
    private int sum;
    //当前选中的选项
    private int choice;
    //半径
    private int rad;
    private Paint paint = new Paint();
    private Paint paintChoice;

    public ReportPageChoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffd3edfb);
        paint.setAntiAlias(true);

        paintChoice = new Paint();
        paintChoice.setColor(0xff0050ff);
        paintChoice.setAntiAlias(true);

        sum = 6;
        choice = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // rad is half the spacing between dot centres; dots are drawn at 9/10 of it so that
        // neighbours leave a gap.
        rad = mHeight / 8;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first centre is W/2 - (sum-1)*rad and each next one is 2*rad further along, so the
        // row is symmetric; sum 6 and height 80 give rad 10 and offsets -50, -30, -10, 10, 30, 50
        // from the middle.
        for (int i = 0; i < sum; i++) {
            if (i == choice) {
                canvas.drawCircle(mWidth / 2 - (sum - 1) * rad + rad * i * 2, mHeight / 2, rad * 9 / 10, paintChoice);
            } else {
                canvas.drawCircle(mWidth / 2 - (sum - 1) * rad + rad * i * 2, mHeight / 2, rad * 9 / 10, paint);
            }
        }
    }

    public int getChoice() {
        return choice;
    }

    /**
     * A choice outside 0..sum-1 leaves every dot pale.
     */
    public void setChoice(int choice) {
        this.choice = choice;
        postInvalidate();
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
        setChoice(0);
    }

    //回调函数：用于返回控件所选择的值给使用该控件的对象，使得引用该控件的对象知晓控件值的变化
    public interface OnChoiceListener {
        void onChoice(int choice);
    }
}
