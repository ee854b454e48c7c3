/*
 * Backs the left-side menu of MainActivity. It inflates the menu layout, sends every text item's
 * click to one handler, and saves the auto-update checkbox. The settings, user, device, usage and
 * about items open the matching activity; the user and device items first check the
 * GatherUsersManager and DevicesManager singletons. Change-password and logout both overwrite the
 * session id in SettingManager, open FirstActivity and finish the host; change-password first sets
 * a flag in the "save" preferences. The auto-update choice lives in a separate preferences file,
 * "save1", and is restored each time the view is built.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.activity.AboutOurActivity;
import com.zaltavik.software.ecgcivilianversion.activity.BaseSettingActivity;
import com.zaltavik.software.ecgcivilianversion.activity.DeviceManageActivity;
import com.zaltavik.software.ecgcivilianversion.activity.FirstActivity;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.activity.UseSpecifyActivity;
import com.zaltavik.software.ecgcivilianversion.activity.UserManageActivity;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

public class LeftMenuFragment extends Fragment implements View.OnClickListener{
    public static final String IS_CHANGE_PASSWORD = "com.zaltavik.software.ecgcivilianversion.fragment.LeftMenuFragment.IS_CHANGE_PASSWORD";
    private View view;
    private MainActivity mainActivity;
    private SharedPreferences shared;

    private TextView tv_baseSetting,
                        tv_userManage,
                        tv_deviceManage,
                        tv_useSpecify,
                        tv_aboutOur,
                        tv_changePassword,
                        tv_logout;
    private CheckBox cb_autoUpdate,
                     cb_simple_style;

    /**
     * The host must be a MainActivity, or this cast throws ClassCastException. The stored
     * reference is used later to read preferences and to finish the host.
     */
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflates with attachToRoot false, so the container adds the returned view itself.
        // initView must run after this because it looks up children of this view.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_left_menu,container,false);
        initView();
        return view;
    }

    /**
     * Needs view from onCreateView and mainActivity from onAttach, which runs earlier in the
     * fragment lifecycle.
     */
    private void initView(){
        tv_baseSetting = (TextView)view.findViewById(R.id.tv_base_setting);
        tv_baseSetting.setOnClickListener(this);
        tv_userManage = (TextView)view.findViewById(R.id.tv_user_menage);
        tv_userManage.setOnClickListener(this);
        tv_deviceManage = (TextView)view.findViewById(R.id.tv_device_menage);
        tv_deviceManage.setOnClickListener(this);
        tv_useSpecify = (TextView)view.findViewById(R.id.tv_use_specify);
        tv_useSpecify.setOnClickListener(this);
        tv_aboutOur = (TextView)view.findViewById(R.id.tv_about_our);
        tv_aboutOur.setOnClickListener(this);
        cb_autoUpdate = (CheckBox)view.findViewById(R.id.cb_auto_update);
        cb_autoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously and returns only once the value is stored.
                shared = mainActivity.getSharedPreferences("save1",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean("isAutoUpdate",isChecked);
                editor.commit();
            }
        });
        tv_changePassword = (TextView)view.findViewById(R.id.tv_change_password);
        tv_changePassword.setOnClickListener(this);
        tv_logout = (TextView)view.findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(this);
        cb_simple_style = (CheckBox)view.findViewById(R.id.cb_simple_style);
        cb_simple_style.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        shared = mainActivity.getSharedPreferences("save1",Context.MODE_PRIVATE);
        // The change listener is already attached here. If the stored value differs from the box's
        // current state, setChecked fires the callback, which just writes the same value back to
        // "isAutoUpdate".
        cb_autoUpdate.setChecked(shared.getBoolean("isAutoUpdate",false));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_base_setting:
                // intent is declared in this first case. The later cases reuse it because a switch
                // body shares one scope, so moving or removing this declaration breaks them.
                Intent intent = new Intent(getActivity(),BaseSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_user_menage:
                intent = new Intent(getActivity(),UserManageActivity.class);
                //没有用户时，添加新用户
                if (GatherUsersManager.getInstance().getList().isEmpty()) {
                    // When users exist, no extra is added, and the started activity gets no
                    // "user_position" at all.
                    intent.putExtra("user_position", -1);
                }
                startActivity(intent);
                break;
            case R.id.tv_device_menage:
                //没有设备时，不打开
                if (DevicesManager.getInstance().getDevices().isEmpty()) {
                    // Leaves the switch without opening a screen or showing any message.
                    break;
                }
                intent = new Intent(getActivity(),DeviceManageActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_change_password:
                intent = new Intent(getActivity(),FirstActivity.class);
                // This flag goes to the "save" file, not the "save1" file used for auto-update, so
                // anything reading it must open "save".
                shared = mainActivity.getSharedPreferences("save",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putBoolean("isChangePassword",true);
                editor.commit();
                // The session ends, or FirstActivity logs straight back in.
                SettingManager.getInstance().setSessionId("41414141414141414141414141414141");
                startActivity(intent);
                // Finishing the host removes MainActivity from the back stack, so pressing Back in
                // FirstActivity does not return to this menu.
                mainActivity.finish();
                break;
            case R.id.tv_logout:
                intent = new Intent(getActivity(),FirstActivity.class);
                // Same steps as change-password, but without setting the "isChangePassword" flag.
                SettingManager.getInstance().setSessionId("41414141414141414141414141414141");
                startActivity(intent);
                mainActivity.finish();
                break;
            case R.id.tv_use_specify:
                intent = new Intent(getActivity(),UseSpecifyActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_about_our:
                intent = new Intent(getActivity(),AboutOurActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
