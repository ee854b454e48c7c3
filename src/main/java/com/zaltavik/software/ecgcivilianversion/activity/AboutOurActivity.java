/*
 * Shows a static about screen from a layout resource, with no further logic.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zaltavik.software.ecgcivilianversion.R;

/**
 * 关于我们
 */
public class AboutOurActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about_our_youth);
    }
}
