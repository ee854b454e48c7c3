/*
 * Builds the settings screen inside MainActivity: a pager that does not swipe, with a settings
 * page, a user list and a device list, kept in step with a radio group, plus one dialog used for
 * the about panel and for a manual prompt. Layouts are picked from the current style in
 * SettingManager. Spinners and toggles on the settings page read and write GatherArgumentsSetting
 * and SettingManager by position. The user and device lists are filled by listeners registered
 * with GatherUsersManager and DevicesManager, which rebuild the adapters on each init or error
 * callback and are removed in onDestroyView. onCreateView runs initViewPager before registering
 * those listeners, so lv_user and lv_device already exist when a callback reaches them.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.activity.DeviceManageActivity;
import com.zaltavik.software.ecgcivilianversion.activity.FirstActivity;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.activity.UseSpecifyActivity;
import com.zaltavik.software.ecgcivilianversion.activity.UserManageActivity;
import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.CheckBoxSex;
import com.zaltavik.software.ecgcivilianversion.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设置
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag, used only by the check-time spinner listener.
     */
    private static final String TAG = SettingFragment.class.getSimpleName();
    private TextView tv_logOut;
    private Spinner sp_checkTime;
    private Spinner sp_gatherMode;
    private Spinner sp_bluetoothDistance;
    private View view;
    private TextView tv_manual;
    private ArrayAdapter adapterTest;
    private ArrayAdapter adapterGather;
    private ArrayAdapter adapterDistance;
    private ArrayAdapter adapterTips;
    private Spinner sp_toastInterval;
    /**
     * Application context, available before the fragment attaches; used for page inflation,
     * adapters, resources and the toast, while dialogs and intents use getActivity().
     */
    private Context context = CrashApplication.getInstance();
    private GatherArgumentsSetting gatherArgumentsSetting;
    /**
     * Page views in pager order; the adapter, the radio group and showViewPagerItem all index into
     * this list.
     */
    private List<View> list;
    private View userPage = null;
    private View settingPage = null;
    private View devicePage = null;
    private MyViewPager vp_setting;
    private ListView lv_user;
    private ListView lv_device;
    private SimpleAdapter userAdapter;
    private SimpleAdapter deviceAdapter;
    private GatherUsersManager gatherUsersManager;
    private DevicesManager devicesManager;
    /**
     * Both listener fields keep the exact instances registered so onDestroyView can remove the
     * same objects.
     */
    private GatherUsersManager.OnInitListener usersListener;
    private DevicesManager.OnDeviceInitListener devicesListener;
    /**
     * Adapter-backed copies of the managers' lists, replaced wholesale on each callback rather
     * than edited in place.
     */
    private List<Map<String, Object>> userList;
    private List<Map<String, Object>> deviceList;
    private CheckBoxSex cb_isMec;
    private CheckBoxSex cb_powerFloat;
    private ImageView im_settingReturn;
    private RadioGroup rg_setting;
    private ImageView im_deviceReturn;
    private ImageView im_userReturn;
    /**
     * Set in onAttach and used for returning to the main page, closing Bluetooth and recreating
     * the activity on a style change.
     */
    private MainActivity mainActivity;
    private TextView tv_styleName;
    private View aboutOurView;
    /**
     * One dialog is shared by the about panel and the manual prompt; onClick swaps its content
     * view before each show.
     */
    private Dialog dialog;
    private View confirmView;
    private TextView tv_deviceManager;
    private TextView tv_userManager;
    private TextView tv_changePassword;
    private TextView tv_aboutOur;
    private TextView tv_versionName;
    private TextView tv_version;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The style decides which root layout is inflated; only the night and youth styles are
        // handled here.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.fragment_setting_night, container, false);
                break;
            case SettingManager.STYLE_YOUTH:
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.fragment_setting_youth, container, false);
                break;
        }
        // Fetched before initViewPager because initView reads the saved spinner positions from it.
        gatherArgumentsSetting = GatherArgumentsSetting.getInstance();
        // Order matters: the pager and its pages must exist before the manager listeners write
        // into lv_user and lv_device.
        initViewPager();
        initUserManager();
        initDeviceManager();
        initDialog();
        return view;
    }

    /**
     * Prepares the shared dialog and both content views once; the about view follows the style,
     * the confirm view does not.
     */
    private void initDialog() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                aboutOurView = inflater.inflate(R.layout.dialog_about_our, null);
                break;
            case SettingManager.STYLE_YOUTH:
                aboutOurView = inflater.inflate(R.layout.dialog_about_our_youth, null);
                break;
        }
        // The confirm layout is the youth variant in both styles.
        confirmView = inflater.inflate(R.layout.dialog_confirm_youth, null);
        TextView tv_confirmText = (TextView) confirmView.findViewById(R.id.tv_confirm_text);
        // The prompt asks whether to keep viewing the usage manual even though it may not match
        // the current version.
        tv_confirmText.setText("使用说明与当前版本不匹配\n继续查看？");
        TextView tv_confirmYes = (TextView) confirmView.findViewById(R.id.tv_confirm_yes);
        tv_confirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before UseSpecifyActivity starts, so it is closed when
                // the user comes back.
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), UseSpecifyActivity.class);
                startActivity(intent);
            }
        });
        TextView tv_confirmNo = (TextView) confirmView.findViewById(R.id.tv_confirm_no);
        tv_confirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Flips between the two styles and rebuilds MainActivity so every layout, this fragment's
     * included, is inflated again with the new style.
     */
    private void setStyle() {
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                SettingManager.getInstance().setStyle(SettingManager.STYLE_YOUTH);
                break;
            case SettingManager.STYLE_YOUTH:
                SettingManager.getInstance().setStyle(SettingManager.STYLE_NIGHT);
                break;
        }
        // recreate() exists from API 11; older devices finish the activity and restart it with its
        // own intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainActivity.recreate();
        } else {
            Intent intent = mainActivity.getIntent();
            mainActivity.finish();
            startActivity(intent);
        }
    }

    /**
     * Both callbacks build the same adapter over the item_device layout: onInit from a copy of the
     * manager's devices, onError from an empty list, so an error shows an empty device list.
     */
    private void initDeviceManager() {
        devicesManager = DevicesManager.getInstance();
        devicesManager.setOnDeviceInitListener(devicesListener = new DevicesManager.OnDeviceInitListener() {
            @Override
            public void onInit() {
                // A new ArrayList holds the same row maps; later changes to the manager's list
                // show only after the next onInit.
                deviceList = new ArrayList<>(devicesManager.getDevices());
                // Keys map to view ids by position, for example device_alias fills tv_device_name
                // and device_primary fills tv_master_slave.
                deviceAdapter = new SimpleAdapter(context, deviceList, R.layout.item_device, new String[]{"device_qr", "device_alias", "device_default", "device_primary"}, new int[]{R.id.im_device_qr, R.id.tv_device_name, R.id.tv_default_device, R.id.tv_master_slave});
                deviceAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean isSucess = false;
                        // Only a Bitmap going to an ImageView is bound here; returning false for
                        // every other pair lets SimpleAdapter's default binding set the text
                        // views.
                        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageBitmap((Bitmap) data);
                            isSucess = true;
                        }
                        return isSucess;
                    }
                });
                lv_device.setAdapter(deviceAdapter);
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                // An empty list replaces any earlier rows, so a failed load clears what was shown.
                deviceList = new ArrayList<>();
                deviceAdapter = new SimpleAdapter(context, deviceList, R.layout.item_device, new String[]{"device_qr", "device_alias", "device_default", "device_primary"}, new int[]{R.id.im_device_qr, R.id.tv_device_name, R.id.tv_default_device, R.id.tv_master_slave});
                deviceAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean isSucess = false;
                        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageBitmap((Bitmap) data);
                            isSucess = true;
                        }
                        return isSucess;
                    }
                });
                lv_device.setAdapter(deviceAdapter);
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same pattern as initDeviceManager but with no ViewBinder, so head_portrait goes through
     * SimpleAdapter's default image binding.
     */
    private void initUserManager() {
        gatherUsersManager = GatherUsersManager.getInstance();
        gatherUsersManager.setOnInitListener(usersListener = new GatherUsersManager.OnInitListener() {
            @Override
            public void onInit() {
                // A copy of the manager's list; row positions here are what the item click passes
                // to UserManageActivity.
                userList = new ArrayList<>(gatherUsersManager.getList());
                userAdapter = new SimpleAdapter(context, userList, R.layout.item_user, new String[]{"head_portrait", "user_name", "default_user"}, new int[]{R.id.im_user_head_portrait, R.id.tv_user_name, R.id.tv_is_default});
                lv_user.setAdapter(userAdapter);
                userAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                // On error the user list is shown empty.
                userList = new ArrayList<>();
                userAdapter = new SimpleAdapter(context, userList, R.layout.item_user, new String[]{"head_portrait", "user_name", "default_user"}, new int[]{R.id.im_user_head_portrait, R.id.tv_user_name, R.id.tv_is_default});
                lv_user.setAdapter(userAdapter);
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Inflates the three pages for the current style, wires their controls, then connects the
     * pager and radio group so each mirrors the other.
     */
    private void initViewPager() {
        vp_setting = view.findViewById(R.id.vp_setting);
        vp_setting.setCanScroll(false);//设置不能左右滑动
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                // Pages are inflated without a parent; the pager adapter attaches and detaches
                // them.
                userPage = LayoutInflater.from(context).inflate(R.layout.page_user_night, null);
                settingPage = LayoutInflater.from(context).inflate(R.layout.page_setting_night, null);
                devicePage = LayoutInflater.from(context).inflate(R.layout.page_device_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                userPage = LayoutInflater.from(context).inflate(R.layout.page_user_youth, null);
                settingPage = LayoutInflater.from(context).inflate(R.layout.page_setting_youth, null);
                devicePage = LayoutInflater.from(context).inflate(R.layout.page_device_youth, null);
                break;
        }
        // The return ids contain "night" but are looked up in both styles, so the youth layouts
        // must define the same ids.
        im_userReturn = userPage.findViewById(R.id.im_user_manager_night_return);
        im_userReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.returnMain();
            }
        });

        im_deviceReturn = devicePage.findViewById(R.id.im_device_manage_night_return);
        im_deviceReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.returnMain();
            }
        });

        im_settingReturn = settingPage.findViewById(R.id.im_setting_night_return);
        im_settingReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.returnMain();
            }
        });
        tv_aboutOur = (TextView) settingPage.findViewById(R.id.tv_about_our);
        tv_aboutOur.setOnClickListener(this);
        // Wires every control on the settings page; it runs after tv_aboutOur is found and before
        // the remaining page views.
        initView(settingPage);

        tv_changePassword = (TextView) settingPage.findViewById(R.id.tv_change_password);
        tv_changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FirstActivity.class);
                // Stores a fixed string as the session id, then opens FirstActivity with mode 1,
                // finishes the host and closes Bluetooth.
                SettingManager.getInstance().setSessionId("41414141414141414141414141414141");
                intent.putExtra("mode", 1);
                startActivity(intent);
                getActivity().finish();
                mainActivity.closeBluetooth();
            }
        });

        lv_user = (ListView) userPage.findViewById(R.id.lv_user_manager);
        lv_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserManageActivity.class);
                // The clicked row index goes to UserManageActivity; the add button sends -1
                // instead.
                intent.putExtra("user_position", position);
                startActivity(intent);
            }
        });
        lv_device = (ListView) devicePage.findViewById(R.id.lv_device_manager);
        lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), DeviceManageActivity.class);
                // The clicked row index goes to DeviceManageActivity under device_position.
                intent.putExtra("device_position", position);
                startActivity(intent);
            }
        });
        ImageView im_addUser = userPage.findViewById(R.id.im_add_user);
        im_addUser.setOnClickListener(this);
        ImageView im_addDevice = devicePage.findViewById(R.id.im_add_device);
        im_addDevice.setOnClickListener(this);
        // The pager shows pages in this list order: index 0 is settingPage (settings), 1 is userPage (users), 2
        // is devicePage (devices). The radio group and onPageSelected use only these indexes, so
        // reordering this list changes which page each button opens.
        list = new ArrayList<>();
        list.add(settingPage);
        list.add(userPage);
        list.add(devicePage);
        // The adapter returns the page view itself as the item key, so isViewFromObject can
        // compare by identity.
        vp_setting.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                return list.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets instantiateItem add the same view again later without it
                // already having a parent.
                container.removeView(list.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return list.size();
            }
        });
        vp_setting.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio group in step with the page; the indexes follow the list order
                // above.
                switch (position) {
                    case 0:
                        rg_setting.check(R.id.rb_settings);
                        break;
                    case 1:
                        rg_setting.check(R.id.rb_user_list);
                        break;
                    case 2:
                        rg_setting.check(R.id.rb_device_list);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        rg_setting = (RadioGroup) view.findViewById(R.id.rg_setting);
        // Checked before the listener is set, so this first check does not call setCurrentItem;
        // the pager already starts at page 0.
        rg_setting.check(R.id.rb_settings);
        rg_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Each radio id maps to a list index, the reverse of onPageSelected.
                switch (checkedId) {
                    case R.id.rb_user_list:
                        vp_setting.setCurrentItem(1);
                        break;
                    case R.id.rb_settings:
                        vp_setting.setCurrentItem(0);
                        break;
                    case R.id.rb_device_list:
                        vp_setting.setCurrentItem(2);
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same listener instances so the managers stop calling into list views
        // whose hierarchy is gone.
        gatherUsersManager.removeOnInitListener(usersListener);
        devicesManager.removeOnDeviceInitListener(devicesListener);
        super.onDestroyView();
    }

    /**
     * Takes a list index: 0 settings, 1 users, 2 devices.
     */
    public void showViewPagerItem(int item) {
        vp_setting.setCurrentItem(item);
    }

    /**
     * Each spinner is filled from a string array, set to the position saved in
     * GatherArgumentsSetting, and writes the chosen position back on selection.
     */
    private void initView(View view) {
        tv_manual = (TextView) view.findViewById(R.id.tv_manual);
        tv_manual.setOnClickListener(this);//使用说明
        sp_checkTime = (Spinner) view.findViewById(R.id.sp_check_time);
        adapterTest = new ArrayAdapter<>(context, R.layout.item_spinner, context.getResources().getTextArray(R.array.check_time));
        // This listener is set before the adapter and setSelection, so the restored selection can
        // call it and write the same position back.
        sp_checkTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //更改设置信息
                gatherArgumentsSetting.setTimeMode(position);
                Log.e(TAG, position + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //选择测试类型
        sp_checkTime.setAdapter(adapterTest);
        // The saved position must be a valid index into the check_time array.
        sp_checkTime.setSelection(gatherArgumentsSetting.getTimeModePosition());
        //选择测试时长
        sp_gatherMode = (Spinner) view.findViewById(R.id.sp_gather_time);
        adapterGather = new ArrayAdapter<>(context, R.layout.item_spinner, context.getResources().getTextArray(R.array.gather_times));
        sp_gatherMode.setAdapter(adapterGather);
        //选择弹窗间隔
        sp_toastInterval = (Spinner) view.findViewById(R.id.sp_toast_interval);
        adapterTips = new ArrayAdapter<>(context, R.layout.item_spinner, context.getResources().getTextArray(R.array.toast_interval));
        sp_toastInterval.setAdapter(adapterTips);
        sp_toastInterval.setSelection(gatherArgumentsSetting.getToastIntervalPosition());
        //选择蓝牙测距
        sp_bluetoothDistance = (Spinner) view.findViewById(R.id.sp_bluetooth_distance);
        adapterDistance = new ArrayAdapter<>(context, R.layout.item_spinner, context.getResources().getTextArray(R.array.bluetooth_distance));
        sp_bluetoothDistance.setAdapter(adapterDistance);
        // Selections for gather mode and Bluetooth distance are set after both adapters, before
        // their listeners are attached.
        sp_gatherMode.setSelection(gatherArgumentsSetting.getDurationModePosition());
        sp_bluetoothDistance.setSelection(gatherArgumentsSetting.getBluetoothDistancePosition());
        //显示版本名
        tv_versionName = view.findViewById(R.id.tv_version_name);
        // Shows the installed version name, or a failure message if it cannot be read.
        tv_versionName.setText(getVersion());
        tv_versionName.setOnClickListener(this);
        //注销用户重新登录界面
        tv_logOut = (TextView) view.findViewById(R.id.tv_logout);//注销用户
        tv_logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //注销重新登录
                Intent intent = new Intent(getActivity(), FirstActivity.class);
                // Same fixed session id as the change-password path, but FirstActivity is opened
                // without the mode extra.
                SettingManager.getInstance().setSessionId("41414141414141414141414141414141");
                startActivity(intent);
                getActivity().finish();
                mainActivity.closeBluetooth();
            }
        });
        // Spinner selection callbacks are posted and arrive after layout, so this listener still
        // receives the restored selection and saves the same value.
        sp_gatherMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gatherArgumentsSetting.setDurationMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_toastInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gatherArgumentsSetting.setToastInterval(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_bluetoothDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gatherArgumentsSetting.setBluetoothDistance(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        cb_isMec = (CheckBoxSex) view.findViewById(R.id.tv_is_mec);
        // The toggle starts from the stored flag; the two empty strings leave both states without
        // a label.
        cb_isMec.setCheck(SettingManager.getInstance().getIsMec());
        cb_isMec.setCheckText(new String[]{"", ""});
        cb_isMec.setCheckColor(0xffeeeeee);
        cb_isMec.setBackColor(0xff0050ff);
        // setMec ignores isCheck and inverts the stored flag, so the flag tracks the toggle only
        // if each callback is one flip from the state set by setCheck.
        cb_isMec.setOnCheckedChange(new CheckBoxSex.OnCheckedChange() {
            @Override
            public void onChecked(boolean isCheck) {
                setMec();
            }
        });
        cb_powerFloat = (CheckBoxSex) view.findViewById(R.id.cb_is_float_open);
        // Starts from the stored float preference; setFloat inverts it on each callback in the
        // same way as setMec.
        cb_powerFloat.setCheck(SettingManager.getInstance().isUserOpenFloat());
        cb_powerFloat.setCheckText(new String[]{"", ""});
        cb_powerFloat.setCheckColor(0xffeeeeee);
        cb_powerFloat.setBackColor(0xff0050ff);
        cb_powerFloat.setOnCheckedChange(new CheckBoxSex.OnCheckedChange() {
            @Override
            public void onChecked(boolean isCheck) {
                setFloat();
            }
        });
        tv_styleName = (TextView) view.findViewById(R.id.tv_style_name);
        tv_styleName.setOnClickListener(this);
        // The label shows the current style name, night or youth; tapping it calls setStyle.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                tv_styleName.setText("酷黑版");
                break;
            case SettingManager.STYLE_YOUTH:
                tv_styleName.setText("青春版");
                break;
        }
    }

    /**
     * Reads versionName for this package; any exception, including a missing context, returns a
     * failure message instead of throwing.
     */
    public String getVersion() {
        String versionName = "";
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "获取版本号失败";
        }
        return versionName;
    }

    @Override
    public void onClick(View v) {
        // Handles only the views registered with this listener; any other id does nothing.
        switch (v.getId()) {
            case R.id.im_add_device:
                // The local variable hides the field but refers to the same host activity.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.addDevice();
                break;
            case R.id.im_add_user:
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserManageActivity.class);
                // -1 marks a new user rather than a row in the list.
                intent.putExtra("user_position", -1);
                startActivity(intent);
                break;
            case R.id.tv_about_our:
                // The content view is replaced on each show, so the about and confirm views never
                // appear together.
                dialog.setContentView(aboutOurView);
                dialog.show();
                break;
            case R.id.tv_version_name:
                // Always reports the latest version; no check is made.
                Toast.makeText(context, "当前为最新版本", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_style_name:
                setStyle();
                break;
            case R.id.tv_manual:
                dialog.setContentView(confirmView);
                dialog.show();
                break;
        }
    }

    private void setMec() {
        // Reads, inverts and stores the flag; for example a stored false becomes true and is
        // logged as true.
        SettingManager.getInstance().setIsMec(!SettingManager.getInstance().getIsMec());
        Log.e("ismec", SettingManager.getInstance().getIsMec() + "");
    }

    private void setFloat() {
        // Inverts the stored float preference the same way, with no logging.
        SettingManager.getInstance().userOpenFloat(!SettingManager.getInstance().isUserOpenFloat());
    }

}
