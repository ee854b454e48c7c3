/*
 * Draws a two-state switch: a bar whose ends are circles of radius height/2, with one label in
 * each circle. The isCheck state picks which circle gets the check paint. A touch flips the state,
 * tells the optional listener and requests a redraw, while setCheck changes it without telling the
 * listener. onMeasure sizes the text from the view height, so drawing relies on a measure pass
 * having run first.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CheckBoxSex extends View {

    private static final String TAG = CheckBoxSex.class.getSimpleName();
    /**
     * When false the left circle gets the check colour; when true the right circle gets it.
     */
    private boolean isCheck = false;
    /**
     * Bar and idle-circle colour while checked; paintBackGroundGray plays the same role while
     * unchecked.
     */
    private Paint paintBackGround = new Paint();
    private Paint paintCheck;
    private Paint paintBackGroundGray;

    private int height;
    private int width;
    private String[] checkText;

    /**
     * Unlike a touch, this does not notify onCheckedChange.
     */
    public void setCheck(boolean check) {
        isCheck = check;
        postInvalidate();
    }

    public CheckBoxSex(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paintBackGround.setAntiAlias(true);
        paintBackGround.setColor(Color.GRAY);
        paintBackGround.setStrokeWidth(5);
        paintBackGround.setTextAlign(Paint.Align.CENTER);

        paintBackGroundGray = new Paint();
        paintBackGroundGray.setAntiAlias(true);
        paintBackGroundGray.setColor(Color.GRAY);
        paintBackGroundGray.setStrokeWidth(5);
        paintBackGroundGray.setTextAlign(Paint.Align.CENTER);


        paintCheck = new Paint();
        paintCheck.setColor(0xFFEE82EE);
        paintCheck.setAntiAlias(true);
        paintCheck.setStrokeWidth(5);
        paintCheck.setTextAlign(Paint.Align.CENTER);

        // onDraw reads entries 0 and 1, for the left and right circles.
        checkText = new String[]{"男", "女"};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Text is half the height. With height 100 the size is 50, and onDraw puts the baseline at
        // 70 so the text sits roughly centred in a 100-px circle.
        paintBackGround.setTextSize(height * 1 / 2);
        paintBackGroundGray.setTextSize(height * 1 / 2);
        paintCheck.setTextSize(height * 1 / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.e(TAG, isCheck + "");
        if (isCheck) {
            // The bar runs between the two circle centres, so its ends look rounded. Each label
            // uses the paint its own circle does not, so the text contrasts with the fill.
            canvas.drawRect(height / 2, 0, width - height / 2, height, paintBackGround);
            canvas.drawCircle(width - height / 2, height / 2, height / 2, paintCheck);
            canvas.drawCircle(height / 2, height / 2, height / 2, paintBackGround);
            canvas.drawText(checkText[0], height / 2, height * 7 / 10, paintCheck);
            canvas.drawText(checkText[1], width - height / 2, height * 7 / 10, paintBackGround);
        } else {
            canvas.drawRect(height / 2, 0, width - height / 2, height, paintBackGroundGray);
            canvas.drawCircle(height / 2, height / 2, height / 2, paintCheck);
            canvas.drawCircle(width - height / 2, height / 2, height / 2, paintBackGroundGray);
            canvas.drawText(checkText[0], height / 2, height * 7 / 10, paintBackGroundGray);
            canvas.drawText(checkText[1], width - height / 2, height * 7 / 10, paintCheck);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Flips on each touch event delivered here, and the listener hears the new state before
        // the redraw is posted.
        isCheck = !isCheck;
        if (onCheckedChange != null)
            onCheckedChange.onChecked(isCheck);
        postInvalidate();
        return super.onTouchEvent(event);
    }

    public interface OnCheckedChange {
        void onChecked(boolean isCheck);
    }

    private OnCheckedChange onCheckedChange;

    public void setOnCheckedChange(OnCheckedChange onCheckedChange) {
        this.onCheckedChange = onCheckedChange;
    }

    /**
     * Colour setters take effect at the next redraw; none of them requests one.
     */
    public void setCheckColor(int checkColor) {
        paintCheck.setColor(checkColor);
    }

    public void setBackColor(int backColor) {
        paintBackGround.setColor(backColor);
    }

    public void setBackGround(int backColorGray) {
        paintBackGroundGray.setColor(backColorGray);
    }

    public boolean isCheck() {
        return isCheck;
    }

    public String[] getCheckText() {
        return checkText;
    }

    /**
     * Must hold at least two strings, since onDraw indexes 0 and 1.
     */
    public void setCheckText(String[] checkText) {
        this.checkText = checkText;
    }
}
