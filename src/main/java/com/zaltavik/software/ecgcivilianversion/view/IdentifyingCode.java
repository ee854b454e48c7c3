/*
 * Draws a four-character verification image: a random mix of digits and upper- and lowercase
 * letters over a radial-gradient background, with noise dots. initString picks the characters
 * together with every random layout value (colors, sizes, offsets, tilts, noise). onDraw only
 * turns those stored values into pixels, using the size taken in onMeasure, so the picture stays
 * the same across redraws until initString runs again through refresh or a touch. The listener and
 * getString both give the text lowercased, so a check against either ignores case.
 */
package com.zaltavik.software.ecgcivilianversion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class IdentifyingCode extends View{
    //随机成员
    private Random random;

    //文字图片的画笔
    private Paint paint, paint1, paint2, paint3, paint4;

    //上面四个画笔分别对应的四幅字符及字符的颜色
    private int textColorOne, textColorTwo, textColorThree, textColorFour;

    //上面四个画笔分别对应的四幅字的大小(相对于画笔对应画布的高)
    private float textSizeOne, textSizeTwo, textSizeThree, textSizeFour;

    //上面四幅字中心点的高度(相对于画笔对应画布的高)
    private float textHeightOne, textHeightTwo, textHeightThree, textHeightFour;

    //上面四幅字中心点宽度(相对于画笔对应画布的宽)
    private float textWidthOne, textWidthTwo, textWidthThree, textWidthFour;

    //上面四幅字的旋转度数
    private float degreeOne, degreeTwo, degreeThree, degreeFour;

    private boolean isDrawing = false;

    //着色部分
    private Shader shader;
    /**
     * Centre and edge colors of the background gradient. Both come from getOrderColor, so they are
     * two different entries of backgroundColor.
     */
    private int startColor;
    private int endColor;

    //噪点随机绘画，与控件长宽比为它的比率
    private float[][] noisePoints;

    //测量得到的控件宽高
    private int mWidth;
    /**
     * Zero until onMeasure runs. Every position, text size and the dot stroke width scales with
     * these.
     */
    private int mHeight;

    //已取用的颜色下标
    private Set<Integer> usedColorIndexes;

    //控件生成的文字字符串
    private String string = "";

    //文字字符串接口
    private OnStringChangeListener onStringChangeListener;

    //文字颜色（半透明）
    private int[] textColor = {
            2146430959, 2145970408, 2145378271, 2144917720, 2144325583, 2143865064,
            2143272895, 2142812344, 2142220207, 2141759656, 2141167519, 2140706968,
            2130767855, 2130766056, 2130763743, 2130761944, 2130759631, 2130757864,
            2130755519, 2130753720, 2130751407, 2130749608, 2130747295, 2130745496
    };

    //背景颜色
    private int[] backgroundColor = {
            -15790321, -16250872, -14737633, -15198184, -13684945, -14145496,
            -12632257, -13092808, -11579569, -12040120, -10526881, -10987432,
            -16773361, -16775160, -16769249, -16771048, -16765137, -16766936,
            -16761025, -16762824, -16756913, -16758712, -16752801, -16754600
    };

    /**
     * The four text paints centre text on the x passed to drawText, so getTextWidth gives each
     * character's centre, not its left edge.
     */
    public IdentifyingCode(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint1 = new Paint(); paint1.setAntiAlias(true); paint1.setTextAlign(Paint.Align.CENTER);
        paint2 = new Paint(); paint2.setAntiAlias(true); paint2.setTextAlign(Paint.Align.CENTER);
        paint3 = new Paint(); paint3.setAntiAlias(true); paint3.setTextAlign(Paint.Align.CENTER);
        paint4 = new Paint(); paint4.setAntiAlias(true); paint4.setTextAlign(Paint.Align.CENTER);

        random = new Random();

        paint = new Paint();

        // Row 0 holds x fractions and row 1 holds y fractions, each in [0,1). They are scaled to
        // the view at draw time, so the dots follow a resize. The array must exist before
        // initString below fills it.
        noisePoints = new float[2][2500];

        //生成初始值
        initString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec size is used whatever the measure mode, so the view takes all the space its
        // parent offers.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The stroke width sets the size of each noise dot, for example 3 px for a 330 px wide
        // view. The int division gives 0 below 110 px, which Android draws as a one-pixel
        // hairline.
        paint.setStrokeWidth(mWidth / 110);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //背景的径向渐变
        shader = new RadialGradient(
                mWidth / 2,            //中心点x坐标
                mHeight / 2,           //中心点y坐标
                mWidth / 2,   //半径
                startColor,            //开始颜色（中心点颜色）
                endColor,              //末端颜色（四周颜色）
                Shader.TileMode.CLAMP);//平铺模式

        //paint中存放四个字符共同的背景颜色
        paint.setShader(shader);

        //这个部分为四幅图像进行初始化
        for(int i = 0; i < 4; i ++){
            //从paint1到paint4采用不同的文字大小和透明颜色
            initPaint(i);
        }

        //首先初始化背景，铺满视图
        canvas.drawRect(0, 0, mWidth, mHeight, paint);

        // Each character is rotated about its own pivot, and save/restore keeps one rotation from
        // carrying over into the next character. Positive degrees turn clockwise, so each tilt is
        // 0 to 19 degrees clockwise.
        for(int i = 0; i < 4; i++){
            //保存状态
            canvas.save();

            //画布旋转
            canvas.rotate(getDegree(i), getRotateWidth(i), getRotateHeight());

            //绘制字符
            canvas.drawText("" + string.charAt(i),
                    getTextWidth(i),
                    getTextHeight(i),
                    getPaint(i));

            //恢复状态
            canvas.restore();
        }

        // The loop reads the first 1000 stored positions and scales each fraction to pixels. It
        // uses the background paint, so the dot size is the stroke width set in onMeasure.
        for(int i = 0; i < 1000; i++){
            //拿点
            canvas.drawPoint(noisePoints[0][i] * mWidth, noisePoints[1][i] * mHeight, paint);
        }

    }

    //重新生成
    public void refresh(){
        //随机产生四个字符
        initString();

        //重新绘画，调用onDraw
        postInvalidate();
    }

    //获取当前图片的文字字符串，小写的
    public String getString(){
        // For example "aB3x" is returned as "ab3x". The stored string keeps its mixed case for
        // drawing.
        return string.toLowerCase();
    }

    //产生四个字符
    public void initString(){
        //清空string
        string = "";

        //清空颜色下标集合
        usedColorIndexes = new HashSet<>();

        //随机数，映射为数字、大写字母或小写字母的ascii码
        int num = 0;

        // The 62 values map to ASCII in three ranges. For example 7 gives 55 ('7'), 12 gives 67
        // ('C') and 40 gives 101 ('e'). Each character is drawn on its own, so repeats can occur.
        for(int i = 0; i < 4; i ++){
            //随机产生0~61的随机数，为数字、大写字母、小写字母的总量
            num = random.nextInt(62);
            //随机结果可能是小写字母、大写字母、或者数字
            if(num < 10){
                //数字
                string += (char)(num+48);
            } else if (num < 36){
                //大写字母
                string += (char)(num + 55);
            } else{
                //小写字母
                string += (char)(num + 61);
            }
        }

        //设置监听器的内容
        if(onStringChangeListener != null){
            //传入的总是小写，验证时不区分大小写
            onStringChangeListener.setString(string.toLowerCase());
        }

        //设置噪点
        for(int i = 0; i < 2; i ++){
            // All 2500 x and y fractions are drawn again, so the dot pattern changes with every
            // new string.
            for(int j = 0; j < 2500; j++){
                noisePoints[i][j] = random.nextFloat();
            }
        }

        //背景渐变色
        startColor = getOrderColor(false);
        // The index set was emptied above. These two picks plus the four text colors take six
        // distinct indexes out of 24, so the retry loop in getOrderColor always finds a free one.
        endColor = getOrderColor(false);

        //设置四个倾斜角
        setDegree();

        //设置四个文字字符的大小及其位置
        setTextSize(); setTextWidth(); setTextHeight();

        //设置四个颜色
        setTextColor();

    }

    //设置四个文字字符的颜色
    private void setTextColor(){
        // Text colors share the index set with the gradient colors, so no character uses the same
        // table position as either background color.
        textColorOne = getOrderColor(true);
        textColorTwo = getOrderColor(true);
        textColorThree = getOrderColor(true);
        textColorFour = getOrderColor(true);
    }

    //触摸控件，刷新生成新的验证码文字图片
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取新的图片字符串
        initString();

        //重新绘画
        postInvalidate();
        // Each touch event that reaches this view makes a new string and notifies the listener.
        // The return value is left to View, so whether later events of the gesture arrive depends
        // on View's default handling.
        return super.onTouchEvent(event);
    }

    //设置字符串监听接口
    public void setOnStringChangeListener(OnStringChangeListener onStringChangeListener) {
        // Setting the listener does not send the current string. It is first called at the next
        // initString, which runs on refresh or a touch.
        this.onStringChangeListener = onStringChangeListener;
    }

    //用户自定义监听器
    public interface OnStringChangeListener{
        /**
         * Receives the new text each time initString runs, always lowercased.
         */
        void setString(String string);
    }

    /**
     * Copies the stored color and size for one character into its paint. This runs in every onDraw
     * because the size depends on mHeight. Indexes outside 0 to 3 change nothing.
     */
    private void initPaint(int index){
        switch(index){
            case 0:
                //设置颜色
                paint1.setColor(getTextColor(index));

                //设置大小
                paint1.setTextSize(getTextSize(0));

                paint1.setTypeface(Typeface.SANS_SERIF);

                break;
            case 1:
                paint2.setColor(getTextColor(index));

                //设置大小
                paint2.setTextSize(getTextSize(1));

                paint2.setTypeface(Typeface.SANS_SERIF);

                break;
            case 2:
                paint3.setColor(getTextColor(index));

                //设置大小
                paint3.setTextSize(getTextSize(2));

                paint3.setTypeface(Typeface.SANS_SERIF);

                break;
            case 3:
                paint4.setColor(getTextColor(index));

                //设置大小
                paint4.setTextSize(getTextSize(3));

                paint4.setTypeface(Typeface.SANS_SERIF);

                break;
        }
    }

    /**
     * Returns null for indexes outside 0 to 3. onDraw passes only 0 to 3.
     */
    private Paint getPaint(int index){
        Paint paint = null;
        switch(index){
            case 0:
                paint = paint1;
                break;
            case 1:
                paint = paint2;
                break;
            case 2:
                paint = paint3;
                break;
            case 3:
                paint = paint4;
                break;
        }
        return paint;
    }

    private int getTextColor(int index){
        int color;
        switch(index){
            case 0:
                color = textColorOne;
                break;
            case 1:
                color = textColorTwo;
                break;
            case 2:
                color = textColorThree;
                break;
            case 3:
                color = textColorFour;
                break;
            default:
                color = getOrderColor(true);
                break;
        }
        return color;
    }

    //取一个本轮未使用过的颜色下标
    private int getOrderColor(boolean forText){
        // Draws random indexes until it finds one not used since the last initString, then marks
        // it used. The flag picks the text table or the background table, but both tables share
        // this one index set.
        int index = random.nextInt(24);
        while(usedColorIndexes.contains(index)){
            index = random.nextInt(24);
        }
        usedColorIndexes.add(index);
        return forText ? textColor[index] : backgroundColor[index];
    }

    //生成字符大小，为控件高的1/2~11/16
    private void setTextSize(){

        // Each value is a step from 0 to 3. getTextSize turns it into pixels.
        textSizeOne = random.nextInt(4);
        textSizeTwo = random.nextInt(4);
        textSizeThree = random.nextInt(4);
        textSizeFour = random.nextInt(4);
    }

    //设置字符大小：控件高的1/2~11/16
    private float getTextSize(int index){
        float size;

        switch(index){
            case 0:
                // mHeight / 2 is int division and the step part is float. With mHeight 160 and
                // step 3 this gives 80 + 30 = 110 px; step 0 gives 80.
                size = mHeight / 2 + (mHeight * textSizeOne/16);
                break;
            case 1:
                size = mHeight / 2 + (mHeight * textSizeTwo/16);
                break;
            case 2:
                size = mHeight / 2 + (mHeight * textSizeThree/16);
                break;
            case 3:
                size = mHeight / 2 + (mHeight * textSizeFour/16);
                break;
            default:
                size = mHeight / 2 + (mHeight * random.nextInt(4)/16);
                break;
        }

        return size;
    }

    //设置高度(文字基线的高度)：控件高的1/2~11/16
    private float getTextHeight(int index){
        float baseline;

        switch(index){
            case 0:
                // Same formula as the text size, applied to the baseline y. With mHeight 160 the
                // baseline lies at 80, 90, 100 or 110 px.
                baseline = mHeight / 2 + (mHeight * textHeightOne/16);
                break;
            case 1:
                baseline = mHeight / 2 + (mHeight * textHeightTwo/16);
                break;
            case 2:
                baseline = mHeight / 2 + (mHeight * textHeightThree/16);
                break;
            case 3:
                baseline = mHeight / 2 + (mHeight * textHeightFour/16);
                break;
            default:
                baseline = mHeight / 2 + (mHeight * random.nextInt(4)/16);
                break;
        }

        return baseline;
    }

    private void setTextHeight(){

        textHeightOne = random.nextInt(4);
        textHeightTwo = random.nextInt(4);
        textHeightThree = random.nextInt(4);
        textHeightFour = random.nextInt(4);
    }

    //设置宽度(中心点的横坐标)：每个字符占控件宽的1/4，再加随机偏移
    private float getTextWidth(int index){
        float centerX;

        switch(index){
            case 0:
                // Each character gets a quarter-width slot, starts mWidth/16 into it and shifts
                // right by 0 to 3 thirty-seconds of the width. With mWidth 320, index 1 and step
                // 2: 20 + 80 + 20 = 120.
                centerX = mWidth / 16 + mWidth * index / 4 + (mWidth * textWidthOne/32);
                break;
            case 1:
                centerX = mWidth / 16 + mWidth * index / 4 + (mWidth * textWidthTwo/32);
                break;
            case 2:
                centerX = mWidth / 16 + mWidth * index / 4 + (mWidth * textWidthThree/32);
                break;
            case 3:
                centerX = mWidth / 16 + mWidth * index / 4 + (mWidth * textWidthFour/32);
                break;
            default:
                centerX = mWidth / 16 + mWidth * index / 4 + (mWidth * random.nextInt(4)/32);
                break;
        }

        return centerX;
    }

    private void setTextWidth(){

        textWidthOne = random.nextInt(4);
        textWidthTwo = random.nextInt(4);
        textWidthThree = random.nextInt(4);
        textWidthFour = random.nextInt(4);
    }

    private float getDegree(int index){
        float degree;

        switch(index){
            case 0:
                degree = degreeOne;
                break;
            case 1:
                degree = degreeTwo;
                break;
            case 2:
                degree = degreeThree;
                break;
            case 3:
                degree = degreeFour;
                break;
            default:
                degree = random.nextInt(20);
                break;
        }

        return degree;
    }

    private void setDegree(){
        // Each tilt is a whole number of degrees from 0 to 19, chosen once per string.
        degreeOne = random.nextInt(20);
        degreeTwo = random.nextInt(20);
        degreeThree = random.nextInt(20);
        degreeFour = random.nextInt(20);
    }

    private float getRotateWidth(int index){
        // With mWidth 320, index 2 gives 160 - 40 = 120, and index 0 gives -40, left of the view.
        return mWidth * index / 4 - mWidth / 8;
    }

    private float getRotateHeight(){
        // Every character rotates around the vertical centre of the view.
        return mHeight / 2;
    }
}
