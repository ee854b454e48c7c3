/*
 * Puts a battery-level ball on screen as a window over other apps and lets the user drag it, tap
 * it and hide it. The single instance is built on the first getInstance call. Building it inflates
 * float_layout, adds it at the top-left corner through the window manager and wires three
 * listeners: a tap on the power view toggles the close view, a tap on the close view hides the
 * inner layout, and touch events move the window. Each setPower overload picks a green, yellow or
 * red background and sets the text. It also makes the inner layout visible again, but only when
 * settingManager.appIsBack() and isUserOpenFloat() both return true. removeView only hides that
 * layout, and the window itself stays attached.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavik.software.brsbtlibrary.myapi.EcgCount;
import com.zaltavik.software.ecgcivilianversion.R;

public class FloatWindowUtil {
    private final String TAG=FloatWindowUtil.class.getSimpleName();
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private LinearLayout mFloatLayout;
    private TextView tv_power;
    private TextView tv_close;
    private LinearLayout linearLayout;
    private Context context;

    private SettingManager settingManager;
    private static FloatWindowUtil floatWindowUtil;
    /**
     * The Context passed on the first call is kept for the life of the instance, and contexts
     * passed later are ignored.
     */
    public static FloatWindowUtil getInstance(Context context){
        if(floatWindowUtil==null){
            synchronized (FloatWindowUtil.class){
                if (floatWindowUtil==null){
                    floatWindowUtil=new FloatWindowUtil(context);
                }
            }
        }
        return  floatWindowUtil;
    }
    /**
     * The view is built and added before settingManager is fetched; this order works because
     * createFloatView never touches settingManager.
     */
    private FloatWindowUtil(Context context) {
        this.context=context;
        createFloatView();
        settingManager=SettingManager.getInstance();
    }
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Log.i(TAG, "mWindowManager--->" + mWindowManager);
        //设置window type
        if(Build.VERSION. SDK_INT >= Build.VERSION_CODES. O){
            // TYPE_APPLICATION_OVERLAY is used on API 26 and above, TYPE_SYSTEM_ALERT below it,
            // and both need the overlay permission granted before addView.
            wmParams.type = WindowManager.LayoutParams. TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams. TYPE_SYSTEM_ALERT;
        }
        //设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //调整悬浮窗口至左上角
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        //以屏幕左上角为原点，设置x、y初始值
        wmParams.x = 0;
        wmParams.y = 0;

        //设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater  inflater = LayoutInflater.from(context);
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);
        linearLayout = mFloatLayout.findViewById(R.id.ll_float);
        // The window is attached during construction, so the ball appears as soon as getInstance
        // first runs.
        mWindowManager.addView(mFloatLayout, wmParams);

        tv_close = mFloatLayout.findViewById(R.id.tv_close);
        tv_power = mFloatLayout.findViewById(R.id.tv_power);

        // The measure pass with unspecified specs only serves the size log lines below; layout
        // parameters stay WRAP_CONTENT.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        Log.i(TAG, "Width/2--->" + tv_power.getMeasuredWidth() / 2);
        Log.i(TAG, "Height/2--->" + tv_power.getMeasuredHeight() / 2);


        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the inner layout is hidden, so a later setPower can show it again without
                // re-adding the window.
                removeView();
            }
        });
        tv_power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the power view flips the close view between GONE and VISIBLE.
                if(tv_close.getVisibility()==View.GONE){
                    tv_close.setVisibility(View.VISIBLE);
                }else {
                    tv_close.setVisibility(View.GONE);

                }
            }
        });

        tv_power.setOnTouchListener(new View.OnTouchListener() {
            private float lastX = 0.0f;
            private float lastY = 0.0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On ACTION_DOWN the finger's offset inside the view is saved, and every later
                // event places the window so the finger keeps that offset; for example, a touch at
                // local x 20 and raw x 300 gives wmParams.x 280.
                if (event.getAction()==MotionEvent.ACTION_DOWN){
                    lastX=event.getX();
                    lastY=event.getY();
                    // viewTopOnScreen is set only once, on the first down event, as the raw y
                    // minus the local y.
                    if (viewTopOnScreen==0.0f)
                        viewTopOnScreen=event.getRawY()-event.getY();
                }

                wmParams.x= (int) (event.getRawX()-lastX);
                // Subtracts a fixed 72 px from y. The value is not taken from viewTopOnScreen.
                wmParams.y= (int) (event.getRawY()-lastY-72);

                mWindowManager.updateViewLayout(mFloatLayout,wmParams);
                // Returning false lets the view's normal touch handling run, so the click listener
                // still fires on a tap, including at the end of a drag.
                return false;
            }
        });
    }
    private float viewTopOnScreen=0.0f;
    public void setPower(int power){
        // The non-short-circuit & evaluates both calls; the layout is only shown here and never
        // hidden.
        if (settingManager.appIsBack()&settingManager.isUserOpenFloat()){
            linearLayout.setVisibility(View.VISIBLE);
        }
        // EcgCount.getPower(power) is called for each comparison and again for the text; a result
        // above 60 gives green, above 30 gives yellow, and anything else gives red, so 45 gives
        // yellow and 30 gives red.
        if (EcgCount.getPower(power)>60){
            tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_green));
        }else if (EcgCount.getPower(power)>30){
            tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_yellow));
        }else {
            tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_red));
        }
        tv_power.setText("当前电量:"+EcgCount.getPower(power)+"%");
    }
    public void setPower(String power){
        if (settingManager.appIsBack()&settingManager.isUserOpenFloat()){
            linearLayout.setVisibility(View.VISIBLE);
        }
        // The exact string "100%" gets a green ball with placeholder text instead of a level.
        if (power.equals("100%")){
            tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_green));
            tv_power.setText("电量获取中...");
        }else {
            // Values must match exactly; any string not listed, such as "0%" or "95%", falls to
            // the default and gets a red ball.
            switch (power){
                case "90%":
                case "80%":
                case "70%":
                    tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_green));
                    break;
                case "60%":
                case "50%":
                case "40%":
                    tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_yellow));
                    break;
                case "30%":
                case "20%":
                case "10%":
                    tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_red));
                    break;
                default:
                    tv_power.setBackground(context.getResources().getDrawable(R.drawable.float_ball_red));
                    break;
            }
            tv_power.setText("当前电量:"+power);
        }

    }
    /**
     * The null check is on mFloatLayout, but the view hidden is linearLayout, its child.
     */
    public void removeView(){
        if (mFloatLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
