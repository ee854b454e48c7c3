/*
 * Lets the user toggle wear mode and night mode: both checkboxes start from the values
 * SettingManager holds, and each change is written back to it at once.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

/**
 * 基础设置：穿戴模式、夜间模式
 */
public class BaseSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_setting);
        SettingManager settingManager = SettingManager.getInstance();
        CheckBox cb_wearMode = (CheckBox) findViewById(R.id.cb_wear_mode);
        CheckBox cb_nightMode = (CheckBox) findViewById(R.id.cb_night_mode);
        // The checked states are set before the listeners are attached, so loading the saved
        // values does not trigger a write back into SettingManager.
        cb_wearMode.setChecked(settingManager.getWearMode());
        cb_nightMode.setChecked(settingManager.getNightMode());
        cb_wearMode.setOnCheckedChangeListener(this);
        cb_nightMode.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves both boxes, told apart by view id; any other id falls through and is
        // ignored.
        switch (buttonView.getId()) {
            case R.id.cb_wear_mode:
                SettingManager.getInstance().setWearMode(isChecked);
                break;
            case R.id.cb_night_mode:
                SettingManager.getInstance().setNightMode(isChecked);
                break;
        }
    }
}
