/*
 * Draws a toggle as a right-pointing triangle when unchecked, a square when checked and a circle
 * while pressed, with a caption underneath. A touch flips the checked state and reports it to the
 * OnCheckedChange listener. It then starts a one-second ClickInterval that blocks touches, shows a
 * countdown in place of the caption and restores the caption when it ends.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;

public class SwitchButton extends View{

    //画布的长宽
    private int mWidth;
    private int mHeight;

    private String text;

    //画笔
    private Paint paint;
    private Paint paintText;

    //是否选中，是否按下
    private boolean isCheck=false;
    private boolean isDown=false;

    private boolean isClickable=true;

    private Path path;

    private OnCheckedChange onCheckedChange;

    public SwitchButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //初始化
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.white));

        paintText=new Paint();
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(getResources().getColor(R.color.white));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取View的宽高
        mWidth=MeasureSpec.getSize(widthMeasureSpec);
        mHeight=MeasureSpec.getSize(heightMeasureSpec);
        //字体大小
        paintText.setTextSize(mHeight/5);
        //三角形路径
        path=new Path();
        // For a 200x100 view the triangle runs (75,25), (125,50), (75,75), inside the same
        // 50-pixel square that the checked state fills.
        path.moveTo(mWidth/2-mHeight/4,mHeight/4);
        path.lineTo(mWidth/2+mHeight/4,mHeight/2);
        path.lineTo(mWidth/2-mHeight/4,mHeight*3/4);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isDown){
            canvas.drawCircle(mWidth/2,mHeight/2,mHeight/4,paint);
            // Clearing isDown here means the circle lasts one frame, and the next redraw shows the
            // triangle or square again.
            isDown=false;
        }else if(!isDown){
            if(isCheck) {
                canvas.drawRect(mWidth / 2 - mHeight / 4, mHeight / 4, mWidth / 2 + mHeight / 4, mHeight * 3 / 4, paint);
            }else {
                canvas.drawPath(path,paint);
            }
        }
        canvas.drawText(text,mWidth/2,mHeight*19/20,paintText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //防止连击
        if(isClickable) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isDown = true;
                postInvalidate();
            }
            // The state flips on the first ACTION_MOVE or ACTION_UP. ClickInterval then clears
            // isClickable, so the rest of the gesture and any touch during the next second are
            // ignored.
            if (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_UP) {
                isCheck = !isCheck;
                //接口被传来处理
                if (onCheckedChange != null)
                    onCheckedChange.onChecked(isCheck);
                postInvalidate();
                new ClickInterval().start();
            }
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return isDown;
    }

    /**
     * 设置静止时间
     */
    class ClickInterval extends CountDownTimer{

        //占位字符串
        String savedText;

        public ClickInterval() {
            // The timer ticks every 100 ms over 1000 ms; the caption is saved here, before the
            // first tick overwrites it.
            super(1000,100);
            savedText=text;
            isClickable=false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the time left in tenths of a second, so 850 ms reads "0.8".
            setText("0."+millisUntilFinished/100);
        }

        @Override
        public void onFinish() {
            isClickable=true;
            setText(savedText);
        }
    }

    public interface OnCheckedChange{
        void onChecked(boolean check);
    }

    public void setText(String text){
        this.text=text;
        postInvalidate();
    }

    public void setOnCheckedChange(OnCheckedChange onCheckedChange) {
        this.onCheckedChange = onCheckedChange;
    }

    public boolean isChecked(){
        return isCheck;
    }

    public void setChecked(boolean checked){
        // Sets the state directly without notifying the listener.
        isCheck=checked;
        isDown=false;
        postInvalidate();
    }
}
