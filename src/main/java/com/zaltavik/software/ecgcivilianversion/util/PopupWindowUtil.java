/*
 * Holds one shared PopupWindow whose content can be switched between views inflated for the
 * current style. initWindow must run first with a Context: it creates a new window sized to wrap
 * its content and inflates the choice, left and right views. show then sets the content view for a
 * mode, makes the window touchable and sets the style's background drawable. The window, the views
 * and the Context stay in the singleton until the next initWindow.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.zaltavik.software.ecgcivilianversion.R;

public class PopupWindowUtil {
    private final String TAG = PopupWindowUtil.class.getSimpleName();
    /**
     * Set by initWindow and used by show to load the background drawable.
     */
    private Context context;
    private PopupWindow popupWindow;
    private View viewChoice;
    private View viewLeftDown;
    private View viewRightDown;
    private View viewUserList;
    private View viewDeviceList;
    public static final int MODE_CHOICE = 0;
    public static final int MODE_LEFT_DOWN = 1;
    public static final int MODE_RIGHT_DOWN = 2;
    public static final int MODE_USER_LIST = 3;
    public static final int MODE_DEVICE_LIST = 4;
    private static PopupWindowUtil popupWindowUtil;
    /**
     * Taken once when the singleton is built; initWindow uses this reference while show calls
     * SettingManager.getInstance() again.
     */
    private SettingManager settingManager = SettingManager.getInstance();

    //构造函数私有
    private PopupWindowUtil() {

    }

    public static PopupWindowUtil getInstance() {
        if (popupWindowUtil == null) {
            synchronized (PopupWindowUtil.class) {
                if (popupWindowUtil == null) {
                    popupWindowUtil = new PopupWindowUtil();
                }
            }
        }
        return popupWindowUtil;
    }

    /**
     * Calling again replaces the window and the three views, so a style change shows only after a
     * new initWindow. For a style other than night or youth the views keep their previous values,
     * which are null on the first call.
     */
    public void initWindow(Context context) {
        this.context = context;
        popupWindow = new PopupWindow();
        popupWindow.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (settingManager.getStyle()) {
            case SettingManager.STYLE_NIGHT:
                viewChoice = inflater.inflate(R.layout.popwindow_choice_night, null);
                viewLeftDown = inflater.inflate(R.layout.popwindow_left_night, null);
                viewRightDown = inflater.inflate(R.layout.popwindow_right_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                viewChoice = inflater.inflate(R.layout.popwindow_choice_youth, null);
                viewLeftDown = inflater.inflate(R.layout.popwindow_left_youth, null);
                viewRightDown = inflater.inflate(R.layout.popwindow_right_youth, null);
                break;
        }

    }


    /**
     * An unknown mode leaves the previous content view in place; show needs initWindow to have
     * run, since it uses popupWindow and context.
     */
    public void show(int mode) {
        switch (mode) {
            case MODE_CHOICE:
                popupWindow.setContentView(viewChoice);
                break;
            case MODE_LEFT_DOWN:
                popupWindow.setContentView(viewLeftDown);
                break;
            case MODE_RIGHT_DOWN:
                popupWindow.setContentView(viewRightDown);
                break;
            case MODE_USER_LIST:
                popupWindow.setContentView(viewUserList);
                break;
            case MODE_DEVICE_LIST:
                popupWindow.setContentView(viewDeviceList);
                break;
        }
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                return false;
            }

        });
        // A style other than night or youth leaves the background as it was.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background_night));
                break;
            case SettingManager.STYLE_YOUTH:
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background_youth));
                break;
        }
    }

}
