/*
 * Shows the welcome layout for 1.5 seconds, then opens FirstActivity and finishes this screen.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zaltavik.software.ecgcivilianversion.R;

/**
 * 欢迎界面：非首次运行时短暂显示，然后进入登录界面
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The Handler is created on the UI thread, so run() executes there after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeActivity.this, FirstActivity.class));
                // Finishing removes the welcome screen from the back stack, so pressing back never
                // returns to it.
                finish();
            }
        }, 1500);
    }
}
