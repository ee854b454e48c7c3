// Stand-in for the SlidingMenu library: a FrameLayout that shows a side menu over the activity content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private int mode = LEFT;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(int layoutRes) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        // The menu takes the touches in its area, so they do not reach the content below.
        menu.setClickable(true);
        addView(menu);
        updateMenu();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateMenu();
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setTouchModeBehind(int touchMode) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        updateMenu();
    }

    public void setFadeDegree(float degree) {
    }

    // Moves the activity's content into this view, under the menu, and puts this view in its place.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decorContent = activity.findViewById(android.R.id.content);
        int index = 0;
        while (decorContent.getChildCount() > 0) {
            View child = decorContent.getChildAt(0);
            decorContent.removeViewAt(0);
            addView(child, index++);
        }
        decorContent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached while the activity lays out (a fragment's onCreateView): lay out again once that pass ends.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void showMenu() {
        menuShowing = true;
        updateMenu();
    }

    public void showContent() {
        menuShowing = false;
        updateMenu();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    // The menu covers the content except behindOffset pixels on the side away from the menu.
    private void updateMenu() {
        if (menu == null) {
            return;
        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mode == RIGHT) {
            lp.gravity = Gravity.RIGHT;
            lp.leftMargin = behindOffset;
        } else {
            lp.gravity = Gravity.LEFT;
            lp.rightMargin = behindOffset;
        }
        menu.setLayoutParams(lp);
        // Hidden, the menu keeps its size, as the library's behind view does (the report captures it).
        menu.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        if (menuShowing) {
            menu.bringToFront();
        }
    }
}
