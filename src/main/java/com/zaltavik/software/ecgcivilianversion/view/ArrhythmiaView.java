/*
 * Draws a pie chart of counts per arrhythmia class and labels each slice with its class name and a
 * leader line. setNumbers sorts the counts in descending order while keeping each count's original
 * index. That index picks the slice color from R.array.arrhythmia and the label from
 * R.array.arrhythmia_class. onMeasure sizes a centered square for the pie. onDraw sweeps the
 * slices clockwise from twelve o'clock. A slice whose midpoint falls in the first half-turn is
 * labelled on the right, and the rest on the left.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

public class ArrhythmiaView extends View {

    private int mWidth;
    private int mHeight;
    //每个扇形区占据的半径
    private int rad;
    //每个扇形区的颜色
    private Paint[] paints;
    /**
     * Field initializers run after super(context, attrs), so getResources() is available here. The
     * color count fixes how many slots numbers has.
     */
    private int[] colors = getResources().getIntArray(R.array.arrhythmia);
    private Paint paintTextLeft;
    private Paint paintTextRight;
    //扇形区的比例数组
    private int[][] numbers;
    //扇形区居中点的位置
    private float[][] sliceCenters;
    //各个扇形区的比例总和
    private int sum;
    //比例大小不为0的扇形区
    private int nonZeroCount;
    //显示在图表右侧的种类条数，其他均显示在左侧
    private int rightNumber;

    private RectF rectF;

    //存放各个扇形区的种类
    private String[] classes;

    public ArrhythmiaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paints = new Paint[colors.length];
        for (int i = 0; i < paints.length; i++) {
            paints[i] = new Paint();
            paints[i].setColor(colors[i]);
            paints[i].setAntiAlias(true);
        }

        classes = getResources().getStringArray(R.array.arrhythmia_class);

        // Sixteen equal shares are the starting data, so this call needs at least 16 colors.
        // setNumbers indexes numbers up to number.length.
        setNumbers(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});

        paintTextRight = new Paint();
        paintTextRight.setTextAlign(Paint.Align.LEFT);
        paintTextRight.setAntiAlias(true);

        paintTextLeft = new Paint();
        paintTextLeft.setTextAlign(Paint.Align.RIGHT);
        paintTextLeft.setAntiAlias(true);

        // getStyle always returns STYLE_YOUTH, so the labels are drawn in black.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                paintTextRight.setColor(getResources().getColor(R.color.text_color_night));
                paintTextLeft.setColor(getResources().getColor(R.color.text_color_night));
                break;
            case SettingManager.STYLE_YOUTH:
                paintTextRight.setColor(getResources().getColor(R.color.black));
                paintTextLeft.setColor(getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mWidth < mHeight) {
            // The radius is a quarter of the shorter side, so the pie spans half of that side.
            rad = mWidth / 4;
        } else {
            rad = mHeight / 4;
        }
        paintTextRight.setTextSize(mHeight / 40);
        paintTextLeft.setTextSize(mHeight / 40);

        // The pie's bounding square, centered in the view.
        rectF = new RectF(mWidth / 2 - rad, mHeight / 2 - rad, mWidth / 2 + rad, mHeight / 2 + rad);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float beforeSum = 0;
        sliceCenters = new float[2][nonZeroCount];
        for (int i = 0; i < nonZeroCount; i++) {
            // The start angle minus 90 puts the first slice at twelve o'clock. Sweeps are
            // share*360/sum degrees, so shares sorted as 3 and 1 (sum 4) give sweeps of 270 and 90
            // degrees.
            canvas.drawArc(rectF, beforeSum * 360 / sum - 90, numbers[1][i] * 360.0f / sum, true, paints[numbers[0][i]]);

            //判断该区间是显示在右侧还是左侧，即扇形区中点所在的半圆
            if (numbers[1][i] / 2.0f + beforeSum < sum / 2.0f) {
                // Midpoints grow with each slice, so the right-hand labels form a prefix. In the
                // 3,1 example the first midpoint is 1.5 < 2, giving rightNumber 1, and the second
                // midpoint is 3.5, which goes left.
                rightNumber = i + 1;
            }
            // Anchors the leader line at half the radius along the slice's mid-angle. sin for x
            // and -cos for y measure clockwise from the top. For the 3,1 example the angle is
            // 3π/4, which lands below and to the right of the center.
            sliceCenters[0][i] = (float) (mWidth / 2 + ((rad / 2.0) * Math.sin((numbers[1][i] / 2.0f + beforeSum) * 2 * Math.PI / sum)));
            sliceCenters[1][i] = (float) (mHeight / 2 + ((-rad / 2.0) * Math.cos((numbers[1][i] / 2.0f + beforeSum) * 2 * Math.PI / sum)));

            beforeSum += numbers[1][i];
        }
        for (int i = 0; i < nonZeroCount; i++) {
            if (i < rightNumber) {
                // Right labels stack downward in sixteenths of the height. The (15-rightNumber)/32
                // offset centers the group, so a single right label sits at h/16 + 14h/32 = h/2.
                canvas.drawText(classes[numbers[0][i]], mWidth * 3 / 4, mHeight * (i + 1) / 16 + mHeight * (15 - rightNumber) / 32, paintTextRight);
                canvas.drawLine(sliceCenters[0][i], sliceCenters[1][i], mWidth * 3 / 4, mHeight * (i + 1) / 16 + mHeight * (15 - rightNumber) / 32, paintTextRight);
            } else {
                // Left labels start near the bottom and move up as i grows. With rightNumber 1,
                // slice 1 sits at 15h/16.
                canvas.drawText(classes[numbers[0][i]], mWidth / 4, mHeight * (16 - i) / 16 + mHeight * (rightNumber - 1) / 32, paintTextLeft);
                canvas.drawLine(sliceCenters[0][i], sliceCenters[1][i], mWidth / 4, mHeight * (16 - i) / 16 + mHeight * (rightNumber - 1) / 32, paintTextLeft);
            }
        }

    }

    /**
     * 设置扇形区比例值以及颜色
     *
     * @param number 各个扇形区的比例
     */
    public void setNumbers(int[] number) {
        // number.length must not exceed colors.length, or the copy below overruns numbers. This
        // method does not trigger a redraw.
        sum = 0;
        nonZeroCount = 0;
        numbers = new int[2][colors.length];
        for (int i = 0; i < number.length; i++) {
            sum += number[i];
            numbers[0][i] = i;
            numbers[1][i] = number[i];
            if (number[i] != 0) {
                nonZeroCount++;
            }
        }
        //按照比例从大到小排列
        for (int i = 0; i < number.length; i++) {
            // Swaps move both rows together, so numbers[0] keeps each share's original index for
            // its color and label. With no negative counts, the nonzero shares end in the first
            // nonZeroCount slots, and only those are drawn.
            for (int j = 0; j < number.length - i - 1; j++) {
                if (numbers[1][j] < numbers[1][j + 1]) {
                    int temp = numbers[1][j];
                    numbers[1][j] = numbers[1][j + 1];
                    numbers[1][j + 1] = temp;
                    temp = numbers[0][j];
                    numbers[0][j] = numbers[0][j + 1];
                    numbers[0][j + 1] = temp;
                }
            }
        }
        // Logs every slot in sorted order as "originalIndex>count".
        for (int i = 0; i < number.length; i++) {
            Log.v("tag_arrhythmia", numbers[0][i] + ">" + numbers[1][i]);
        }

    }
}
