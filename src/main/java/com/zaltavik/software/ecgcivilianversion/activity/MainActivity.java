/*
 * Runs the app's main screen: four page fragments in a pager kept in step with a bottom radio
 * group, popup menus for picking users and devices, QR scanning to connect or bind a device,
 * location permission and GPS prompts, and routing of push-message extras. onCreate builds
 * everything in a fixed order, because later steps read fields that earlier steps set. The user
 * and device lists are copied from singleton managers, and an "add" row is appended at the end;
 * tapping that last row starts adding instead of selecting. The lifecycle methods set the settings
 * manager's background flag and send FloatService an open or close command.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.brsbtlibrary.entry.JPushInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.myapi.RegexOpinion;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.FirstFragmentPagerAdapter;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.base.ControlDialog;
import com.zaltavik.software.ecgcivilianversion.fragment.EcgDataShowFragment;
import com.zaltavik.software.ecgcivilianversion.fragment.EcgHistoryTrendFragment;
import com.zaltavik.software.ecgcivilianversion.fragment.EcgReportCheckFragment;
import com.zaltavik.software.ecgcivilianversion.fragment.SettingFragment;
import com.zaltavik.software.ecgcivilianversion.myapi.CastCount;
import com.zaltavik.software.ecgcivilianversion.service.FloatService;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.MyViewPager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String MAIN_FINISH = "MAINFINISH";

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the system location-settings screen. onActivityResult matches it to check
     * the GPS provider again, and dialogReopenGps reuses it, so every return from settings is
     * checked.
     */
    private static final int GPS_REQUEST_CODE = 247;
    /**
     * Request code passed along with PERMISSIONS_STORAGE when permissionManage asks for
     * permissions at runtime.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 249;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Requested as one batch in permissionManage, and only when coarse location is not yet
     * granted.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", Settings.ACTION_MANAGE_OVERLAY_PERMISSION};

    /**
     * Holds this activity for the anonymous listeners, adapters and toasts below that need a
     * Context.
     */
    private Context context;

    private GatherUsersManager gatherUsersManager;
    /**
     * Both listener fields keep the registered instances, so onDestroy can pass those same objects
     * to the managers' remove methods.
     */
    private GatherUsersManager.OnInitListener usersListener;
    private DevicesManager.OnDeviceInitListener devicesListener;
    private SettingManager settingManager;

    private MyViewPager vp_main;
    private DrawerLayout drawerLayout;
    private TextView tv_home;
    private RadioGroup rg_main;
    private ImageView im_choice;
    private ImageView im_menu;
    private ImageView im_start;

    /**
     * Page fragments in pager order: 0 EcgDataShowFragment, 1 EcgReportCheckFragment, 2
     * EcgHistoryTrendFragment, 3 SettingFragment. Every setCurrentItem index and cast in this
     * class depends on this order.
     */
    private ArrayList<Fragment> fragmentArrayList;
    private FragmentManager fragmentManager;
    /**
     * Typed references taken from fragmentArrayList in initViewPager, so callers need no cast or
     * index.
     */
    private EcgReportCheckFragment ecgReportCheckFragment;
    private SettingFragment settingFragment;
    private EcgDataShowFragment ecgDataShowFragment;

    private View deviceView;
    private View userView;
    /**
     * The five popups are built once in initPopupWindow and reused each time they are shown.
     */
    private PopupWindow choicePopupWindow;
    private PopupWindow leftPopupWindow;
    private PopupWindow rightPopupWindow;
    private PopupWindow userPopupWindow;
    private PopupWindow devicePopupWindow;
    private ListView lv_users;
    private ListView lv_devices;
    private DevicesManager devicesManager;

    /**
     * Row maps for the two list popups. Each uses the key "head_portrait" plus "user_name" or
     * "device_alias". The getters below rebuild these lists and append the add row last; for users
     * this happens only outside wear mode.
     */
    private List<Map<String, Object>> userList, deviceList;
    private SimpleAdapter userAdapter, deviceAdapter;

    private ControlDialog controlDialog;

    private LocationManager locationManager;

    /**
     * Decides what a valid scanned MAC does in onActivityResult: true binds it through
     * updateDeviceInfo, false connects to it. addDevice sets it to true, the device list's add row
     * sets it to false, and a bind resets it to false.
     */
    private boolean isAddDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        // The layout must be set before initViewPager, initRadioGroup and initView look up their
        // views by id.
        setContentView(R.layout.activity_main_night);
        gatherUsersManager = GatherUsersManager.getInstance();
        settingManager = SettingManager.getInstance();
        controlDialog = ControlDialog.getInstance();
        // The shared dialog singleton is bound to this activity before showDialog or the
        // doctor-list entry can use it.
        controlDialog.initDialog(context);
        controlDialog.setOnConfirmListener(new ControlDialog.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isConfirm) {
                if (isConfirm) {
                    int confirmMode = controlDialog.getConfirmMode();
                    switch (confirmMode) {
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNowState(String state) {

            }

            @Override
            public void onMec(String phone, String mecNumber) {

            }

            @Override
            public void onDistance(String distance) {

            }
        });
        // The order matters. initFragment fills fragmentArrayList, which initViewPager needs. The
        // pager and radio group must exist before their listeners are set. initPopupWindow creates
        // lv_users and lv_devices, which the manager callbacks registered in initUsers bind
        // adapters to.
        initFragment();
        initViewPager();
        initRadioGroup();
        setViewPagerListener();
        initView();
        initPopupWindow();
        initUsers();
        if (SettingManager.getInstance().getNightMode()) {
            initNightMode();
        }
        permissionManage();

        // A launch intent may carry push routing. A missing jPushMode defaults to -1, which takes
        // no action. This runs after the pager exists because some modes switch pages.
        int jPushMode = getIntent().getIntExtra("jPushMode", -1);
        String jPushValue = getIntent().getStringExtra("jPushValue");
        jPushMode(jPushMode, jPushValue);

        // Marks the app as in the foreground and closes the float service's display. onPause,
        // onResume and onDestroy flip both again.
        settingManager.appBack(false);

        floatIntent(FloatService.FLOAT_CLOSE);
    }

    private void floatIntent(int control) {
        // Each call delivers a start command carrying the int under "control". startService hands
        // it to the running service or creates the service first.
        startService(new Intent(this, FloatService.class).putExtra("control", control));
    }

    public void showDialog(int mode, int powerLow) {
        // Skipped while the activity is finishing, so no dialog is shown over a window that is
        // going away.
        if (!isFinishing()) {
            controlDialog.showConfirm(mode, powerLow);
        }
    }

    private void initUsers() {
        // When the users manager finishes loading, onInit rebuilds userList from it; onError
        // builds only the add row. Either way a new adapter is bound in the current style. Only
        // STYLE_NIGHT and STYLE_YOUTH create an adapter; any other style keeps the previous
        // userAdapter, which is null on the first call.
        gatherUsersManager.setOnInitListener(usersListener = new GatherUsersManager.OnInitListener() {
            @Override
            public void onInit() {
                getUserList();
                switch (SettingManager.getInstance().getStyle()) {
                    case SettingManager.STYLE_NIGHT:
                        userAdapter = new SimpleAdapter(context,
                                userList,
                                R.layout.item_popwindow_night,
                                new String[]{"head_portrait", "user_name"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                    case SettingManager.STYLE_YOUTH:
                        userAdapter = new SimpleAdapter(context,
                                userList,
                                R.layout.item_popwindow_youth,
                                new String[]{"head_portrait", "user_name"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                }
                lv_users.setAdapter(userAdapter);
            }

            @Override
            public void onError() {
                // On error the list holds just the add-user row (none in wear mode), so the popup
                // can still open user creation.
                getUserLists();
                switch (SettingManager.getInstance().getStyle()) {
                    case SettingManager.STYLE_NIGHT:
                        userAdapter = new SimpleAdapter(context,
                                userList,
                                R.layout.item_popwindow_night,
                                new String[]{"head_portrait", "user_name"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                    case SettingManager.STYLE_YOUTH:
                        userAdapter = new SimpleAdapter(context,
                                userList,
                                R.layout.item_popwindow_youth,
                                new String[]{"head_portrait", "user_name"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                }
                lv_users.setAdapter(userAdapter);
            }
        });

        devicesManager = DevicesManager.getInstance();
        // Same pattern for devices. onInit shows the manager's devices plus the QR add row;
        // onError shows only the QR add row.
        devicesManager.setOnDeviceInitListener(devicesListener = new DevicesManager.OnDeviceInitListener() {
            @Override
            public void onInit() {
                getDeviceList();
                switch (SettingManager.getInstance().getStyle()) {
                    case SettingManager.STYLE_NIGHT:
                        deviceAdapter = new SimpleAdapter(context,
                                deviceList,
                                R.layout.item_popwindow_night,
                                new String[]{"head_portrait", "device_alias"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                    case SettingManager.STYLE_YOUTH:
                        deviceAdapter = new SimpleAdapter(context,
                                deviceList,
                                R.layout.item_popwindow_youth,
                                new String[]{"head_portrait", "device_alias"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                }
                lv_devices.setAdapter(deviceAdapter);
            }

            @Override
            public void onError() {
                getDeviceLists();
                switch (SettingManager.getInstance().getStyle()) {
                    case SettingManager.STYLE_NIGHT:
                        deviceAdapter = new SimpleAdapter(context,
                                deviceList,
                                R.layout.item_popwindow_night,
                                new String[]{"head_portrait", "device_alias"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                    case SettingManager.STYLE_YOUTH:
                        deviceAdapter = new SimpleAdapter(context,
                                deviceList,
                                R.layout.item_popwindow_youth,
                                new String[]{"head_portrait", "device_alias"},
                                new int[]{R.id.im_item, R.id.tv_item});
                        break;
                }
                lv_devices.setAdapter(deviceAdapter);
            }
        });
    }

    /**
     * Inflates style-specific layouts for the choice, left and right popups, wires their menu
     * items, then builds the user and device list popups. It requires the style to be STYLE_NIGHT
     * or STYLE_YOUTH: otherwise the inflated views stay null and the findViewById calls below
     * throw.
     */
    private void initPopupWindow() {
        View leftPopupWindowView = null;
        View rightPopupWindowView = null;
        View choicePopupWindowView = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                choicePopupWindowView = layoutInflater.inflate(R.layout.popwindow_choice_night, null);
                leftPopupWindowView = layoutInflater.inflate(R.layout.popwindow_left_night, null);
                rightPopupWindowView = layoutInflater.inflate(R.layout.popwindow_right_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                choicePopupWindowView = layoutInflater.inflate(R.layout.popwindow_choice_youth, null);
                leftPopupWindowView = layoutInflater.inflate(R.layout.popwindow_left_youth, null);
                rightPopupWindowView = layoutInflater.inflate(R.layout.popwindow_right_youth, null);
                break;
        }

        TextView tv_deviceChoice = (TextView) choicePopupWindowView.findViewById(R.id.tv_device_choice);
        TextView tv_userChoice = (TextView) choicePopupWindowView.findViewById(R.id.tv_user_choice);
        TextView tv_restart = (TextView) choicePopupWindowView.findViewById(R.id.tv_restart);
        TextView tv_stopGather = (TextView) choicePopupWindowView.findViewById(R.id.tv_stop_gather);

        tv_deviceChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice item dismisses the menu first, then opens its list popup at
                // getAnchorView or acts on the live data fragment.
                choicePopupWindow.dismiss();
                showDeviceListPopupWindow(getAnchorView());
            }
        });
        tv_userChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choicePopupWindow.dismiss();
                showUserListPopupWindow(getAnchorView());
            }
        });
        tv_restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choicePopupWindow.dismiss();
                ecgDataShowFragment.restartGather();
            }
        });
        tv_stopGather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choicePopupWindow.dismiss();
                ecgDataShowFragment.stopTest(true);
            }
        });

        // The fourth argument makes the popup focusable, so it receives key input such as back
        // while it is shown.
        choicePopupWindow = new PopupWindow(choicePopupWindowView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        choicePopupWindow.setTouchable(true);
        // Returning false lets every touch continue to the popup's normal handling; this
        // interceptor consumes nothing.
        choicePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        TextView tv_deviceLeft = (TextView) leftPopupWindowView.findViewById(R.id.tv_device_left);
        TextView tv_userLeft = (TextView) leftPopupWindowView.findViewById(R.id.tv_user_left);
        TextView tv_argumentSet = (TextView) leftPopupWindowView.findViewById(R.id.tv_argument_setting);

        leftPopupWindow = new PopupWindow(leftPopupWindowView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        leftPopupWindow.setTouchable(true);
        leftPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Each left-menu item jumps to the settings page (pager index 3), then selects a sub-page
        // in SettingFragment: 2 for devices, 1 for users, 0 for parameters. The offscreen limit
        // set in initViewPager keeps that fragment alive for this call.
        tv_deviceLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftPopupWindow.dismiss();
                vp_main.setCurrentItem(3);
                settingFragment.showViewPagerItem(2);

            }
        });
        tv_userLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftPopupWindow.dismiss();
                vp_main.setCurrentItem(3);
                settingFragment.showViewPagerItem(1);

            }
        });
        tv_argumentSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftPopupWindow.dismiss();
                vp_main.setCurrentItem(3);
                settingFragment.showViewPagerItem(0);

            }
        });

        TextView tv_history = (TextView) rightPopupWindowView.findViewById(R.id.tv_history_right);
        TextView tv_trend = (TextView) rightPopupWindowView.findViewById(R.id.tv_trend_right);
        TextView tv_doctor = (TextView) rightPopupWindowView.findViewById(R.id.tv_sign_doctor);

        // The right menu opens the doctor list dialog, switches to the history (1) or trend (2)
        // page, or opens settings sub-page 0.
        tv_doctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightPopupWindow.dismiss();
                controlDialog.showDoctorList();
            }
        });

        rightPopupWindow = new PopupWindow(rightPopupWindowView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        rightPopupWindow.setTouchable(true);
        rightPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        tv_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightPopupWindow.dismiss();
                vp_main.setCurrentItem(1);
            }
        });
        tv_trend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightPopupWindow.dismiss();
                vp_main.setCurrentItem(2);
            }
        });
        TextView tv_argueSet = (TextView) rightPopupWindowView.findViewById(R.id.tv_argue_set);
        tv_argueSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightPopupWindow.dismiss();
                vp_main.setCurrentItem(3);
                settingFragment.showViewPagerItem(0);
            }
        });

        userView = LayoutInflater.from(context).inflate(R.layout.list_user, null);
        lv_users = (ListView) userView.findViewById(R.id.lv_user_name);
        userPopupWindow = new PopupWindow(userView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        userPopupWindow.setTouchable(true);
        userPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        userPopupWindow.setFocusable(true);
        // The last row is the add row only outside wear mode, so it opens UserManageActivity with
        // user_position -1 only then. Example: 3 users plus the add row give size 4, and position
        // 3 >= 3 opens the manager. In wear mode there is no add row, so every position selects a
        // user.
        lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                userPopupWindow.dismiss();
                if ((position >= userList.size() - 1)
                        & (!SettingManager.getInstance().getWearMode())) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, UserManageActivity.class);
                    intent.putExtra("user_position", -1);
                    startActivity(intent);
                } else {
                    LinearLayout linearLayout = (LinearLayout) view;
                    linearLayout.setSelected(true);
                    // Sex "男" maps to 0 and any other value to 1. Age, height and weight are
                    // stored as strings and parsed with Integer.valueOf, which throws
                    // NumberFormatException on a non-numeric value. The chosen user's id and name
                    // are then written through the data fragment.
                    CastCount.initUnicode(
                            (String) userList.get(position).get("user_name"),
                            (userList.get(position).get("user_sex").equals("男")) ? 0 : 1,
                            Integer.valueOf((String) userList.get(position).get("user_age")),
                            Integer.valueOf((String) userList.get(position).get("user_height")),
                            Integer.valueOf((String) userList.get(position).get("user_weight")));
                    ecgDataShowFragment.writeUser((String) userList.get(position).get("user_id"), (String) userList.get(position).get("user_name"));
                }
            }
        });

        deviceView = LayoutInflater.from(context).inflate(R.layout.list_device, null);
        lv_devices = (ListView) deviceView.findViewById(R.id.lv_device_name);
        // The row whose position + 1 equals the adapter count is the QR add row. Example: 2
        // devices give count 3, so position 2 starts a scan. That scan uses isAddDevice false, so
        // its result connects rather than binds. Other rows connect only if their stored MAC
        // passes RegexOpinion.stringIsMac; otherwise a toast is shown.
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                devicePopupWindow.dismiss();
                if (deviceAdapter.getCount() == (position + 1)) {
                    isAddDevice = false;
                    customScan();
                } else {
                    String device_mac = (String) deviceList.get(position).get("device_mac");
                    if (RegexOpinion.stringIsMac(device_mac)) {
                        ecgDataShowFragment.connectDevice(device_mac);
                    } else {
                        Toast.makeText(context, "未识别到正确设备", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        devicePopupWindow = new PopupWindow(deviceView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        devicePopupWindow.setTouchable(true);
        devicePopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        devicePopupWindow.setFocusable(true);
        // Gives all five popups the dialog background that matches the current style.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                choicePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_night));
                leftPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_night));
                rightPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_night));
                userPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_night));
                devicePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_night));
                break;
            case SettingManager.STYLE_YOUTH:
                choicePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_youth));
                leftPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_youth));
                rightPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_youth));
                userPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_youth));
                devicePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_youth));
                break;
        }
    }

    /**
     * Chooses the view the user and device popups drop down from. It uses the activity's own
     * choice icon when night mode is off and the data fragment's icon when night mode is on.
     * getNightMode is a separate setting from getStyle.
     */
    private View getAnchorView() {
        if (!SettingManager.getInstance().getNightMode()) {
            return im_choice;
        } else {
            return ecgDataShowFragment.getIm_choice();
        }
    }

    /**
     * Shows a long toast, opens FirstActivity with mode 2, and finishes this activity so back does
     * not return here.
     */
    private void firstIntent() {
        Toast.makeText(context, "您的账号在另一终端登录，请重新登录！", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.setClass(context, FirstActivity.class);
        intent.putExtra("mode", 2);
        startActivity(intent);
        finish();
    }

    private void initNightMode() {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishes when the stored session id equals this fixed constant; onResume checks the same
        // value and goes through firstIntent instead.
        if (SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as in the background and asks the float service to open while this screen
        // is not in front.
        settingManager.appBack(true);

        floatIntent(FloatService.FLOAT_OPEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settingManager.appBack(false);

        floatIntent(FloatService.FLOAT_CLOSE);
        if (SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")) {
            firstIntent();
        }
    }

    /**
     * Mode 1 shows the report page, 2 shows the bind-request dialog, and 4 opens the doctor report
     * for the id in value. Any other mode, including the -1 default, does nothing.
     */
    private void jPushMode(int mode, String value) {
        switch (mode) {
            case 1:
                jPushDataFinish();
                break;
            case 2:
                dialogJPushSlave();
                break;
            case 4:
                gotoReportDoctor(value);
                break;
            default:
                break;
        }
    }

    private void jPushDataFinish() {
        vp_main.setCurrentItem(1);
    }

    private void dialogJPushSlave() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_push, null);
        TextView tv_request = (TextView) layout.findViewById(R.id.tv_request_bond);
        String msg = "";
        String phoneno = "";
        String deviceid = "";
        // Built from the jPushInfo extra. Fields are matched by name, a later match overwrites an
        // earlier one, and a missing field stays an empty string in the message.
        JPushInfo jPushInfo = JPushInfo.getInstance(getIntent().getStringExtra("jPushInfo"));
        for (JPushInfo.MsgBean msgBean : jPushInfo.getMsg()) {
            if (msgBean.getField_name().equals("phoneno")) {
                phoneno = msgBean.getField_value();
            }
            if (msgBean.getField_name().equals("deviceid")) {
                deviceid = msgBean.getField_value();
            }
        }
        msg += phoneno + "\n请求绑定设备：" + deviceid;

        tv_request.setText(msg);
        TextView tv_agree = (TextView) layout.findViewById(R.id.tv_agree);
        // Both buttons only show a toast and dismiss the dialog.
        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "你同意了请求", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        TextView tv_refuse = (TextView) layout.findViewById(R.id.tv_refuse);
        tv_refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "你拒绝了请求", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        // The content view is attached after show(). The dialog window already exists at that
        // point, so the layout still appears.
        dialog.setContentView(layout);
    }

    private void dialogJPushOther() {

    }

    /**
     * 检查权限
     */
    private void permissionManage() {

        // Runtime permission checks exist only from API 23. A rationale toast appears when the
        // system reports the user denied the permission before. requestPermissions is
        // asynchronous, so openGPSSettings runs right away without waiting for the user's answer.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // 说明为何需要位置权限
                Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openGPSSettings();
        }
    }

    private void openGPSSettings() {
        // Opens the location settings screen only when the GPS provider is off; onActivityResult
        // checks the provider again on return.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, GPS_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_REQUEST_CODE) {
            // If GPS is still off, dialogReopenGps offers to reopen settings under the same request code,
            // so this check repeats until GPS is on or the user cancels.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                dialogReopenGps();
            }
        }
        // IntentIntegrator.parseActivityResult returns null for request codes that are not its
        // own, so the GPS result reaches the else branch below. A non-null result with null
        // contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "内容为空", Toast.LENGTH_LONG).show();
            } else {
                String scanResult = result.getContents();
                // A valid MAC is either bound or connected, depending on isAddDevice, and then
                // shown in a toast. Any other text gets a toast saying it is not a valid device.
                if (RegexOpinion.stringIsMac(scanResult)) {
                    if (isAddDevice) {
                        updateDeviceInfo(scanResult, scanResult);
                        isAddDevice = false;
                    } else {
                        // Index 0 is the same EcgDataShowFragment held in ecgDataShowFragment.
                        EcgDataShowFragment fragment = (EcgDataShowFragment) fragmentArrayList.get(0);
                        fragment.connectDevice(scanResult);
                    }
                    Toast.makeText(this, scanResult, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, scanResult + "不是正确的设备", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public entry that binds a MAC, using the MAC itself as the alias.
     */
    public void bondDevice(String mac) {
        updateDeviceInfo(mac, mac);
    }

    private void updateDeviceInfo(String deviceMac, String deviceAlias) {

        // A MAC the devices manager already knows is rejected with a toast and no request.
        // Otherwise a "userBind" / "update" request is sent with the session id, phone number,
        // MAC, alias, "N", the current date from FormatCast.getFullDate and a fixed end timestamp,
        // each argument followed by "=".
        if (!devicesManager.isExist(deviceMac)) {
            MySocketTask mySocketTask = new MySocketTask();
            mySocketTask.execute("1", "userBind",
                    "update", SettingManager.getInstance().getSessionId(), "=",
                    SettingManager.getInstance().getPhoneNo(), "=",
                    deviceMac, "=",
                    deviceAlias, "=",
                    "N", "=",
                    FormatCast.getFullDate(), "=",
                    "20500101000000", "=");
            mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                @Override
                public void onPostTask(ServerInteractionInfo serverInteractionInfo, ServerResultInfo serverResultInfo) {
                    // Result code "100" counts as success: a toast is shown and the devices
                    // manager reloads. Any other code shows the server's message.
                    if (serverResultInfo.getResult_code().equals("100")) {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                        devicesManager.initDevicesManager();
                    } else {
                        Toast.makeText(context, serverResultInfo.getResult_msg(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(context, "不允许重复添加", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "Open" launches location settings again under GPS_REQUEST_CODE, which repeats the check in
     * onActivityResult. "Cancel" calls System.exit(0), which ends the whole process rather than
     * just this activity.
     */
    private void dialogReopenGps() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setIcon(R.drawable.n_loge);
        normalDialog.setTitle("警告！");
        normalDialog.setMessage("GPS开启失败，无法开始扫描，继续开启？");
        normalDialog.setPositiveButton("开启",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, GPS_REQUEST_CODE);
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        // 显示
        normalDialog.show();
    }

    private void dialogQuickScan() {
        // Informational dialog with no buttons; it closes by back or an outside touch.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setIcon(R.drawable.n_loge);
        normalDialog.setTitle("提示！");
        normalDialog.setMessage("快速连接仅适用于初期连接设备且无其他相关设备干扰的场景下使用");
        normalDialog.show();
    }

    /**
     * EcgDataShowFragment comes from its static getInstance with this activity; the other three
     * pages are created fresh. The support FragmentManager is stored for the pager adapter.
     */
    private void initFragment() {
        getFragmentManager().beginTransaction();
        fragmentArrayList = new ArrayList<Fragment>();
        fragmentArrayList.add(EcgDataShowFragment.getInstance(this));
        fragmentArrayList.add(new EcgReportCheckFragment());
        fragmentArrayList.add(new EcgHistoryTrendFragment());
        fragmentArrayList.add(new SettingFragment());
        fragmentManager = getSupportFragmentManager();
    }

    private void initViewPager() {
        vp_main = (MyViewPager) findViewById(R.id.vp_main);
        // Scrolling is turned off through setCanScroll(false), so pages change through
        // setCurrentItem calls from the radio group, the popups, push routing and the back key.
        vp_main.setCanScroll(false);
        vp_main.setAdapter(new FirstFragmentPagerAdapter(fragmentManager, fragmentArrayList));
        // A limit of 4 covers the other 3 pages, so all four fragments stay alive. The cached
        // references and calls such as settingFragment.showViewPagerItem then reach created
        // fragments.
        vp_main.setOffscreenPageLimit(4);
        vp_main.setCurrentItem(0);
        ecgReportCheckFragment = (EcgReportCheckFragment) fragmentArrayList.get(1);
        ecgDataShowFragment = (EcgDataShowFragment) fragmentArrayList.get(0);
        settingFragment = (SettingFragment) fragmentArrayList.get(3);
    }

    private void initRadioGroup() {
        rg_main = (RadioGroup) findViewById(R.id.rg_main);
        // check runs before the listener is attached, so this first selection does not touch
        // tv_home, which initView assigns later.
        rg_main.check(R.id.rb_ecg_data_show);
        rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_ecg_data_show:
                        vp_main.setCurrentItem(0);
                        tv_home.setText(getResources().getString(R.string.ecg_data_show));
                        break;
                    case R.id.rb_ecg_report_check:
                        vp_main.setCurrentItem(1);
                        tv_home.setText(getResources().getString(R.string.report_check));
                        break;
                    case R.id.rb_history_trend:
                        vp_main.setCurrentItem(2);
                        tv_home.setText(getResources().getString(R.string.history_trend));
                        break;
                    case R.id.rb_setting:
                        vp_main.setCurrentItem(3);
                        tv_home.setText(getResources().getString(R.string.set));
                        break;
                }
            }
        });
    }

    /**
     * Public page switch for fragments and other callers, using the indices listed at
     * fragmentArrayList.
     */
    public void showViewPager(int item) {
        vp_main.setCurrentItem(item);
    }

    private void setViewPagerListener() {
        vp_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        rg_main.check(R.id.rb_ecg_data_show);
                        break;
                    case 1:
                        rg_main.check(R.id.rb_ecg_report_check);
                        break;
                    case 2:
                        rg_main.check(R.id.rb_history_trend);
                        break;
                    case 3:
                        rg_main.check(R.id.rb_setting);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        tv_home = (TextView) findViewById(R.id.tv_home);
        im_choice = (ImageView) findViewById(R.id.im_choice);
        im_choice.setOnClickListener(this);
        im_start = (ImageView) findViewById(R.id.im_start_test);
        im_start.setOnClickListener(this);
    }

    /**
     * The choice icon opens the choice popup next to itself, and the start icon restarts gathering
     * in the data fragment.
     */
    @TargetApi(19)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_choice:
                showChoicePopupWindow(im_choice);
                break;
            case R.id.im_start_test:
                ecgDataShowFragment.restartGather();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled;
        // Acts only on the first back event, not on auto-repeats. The report fragment first gets a
        // chance to close its sliding menu. If offSlidingMenu returns false, a page other than 0
        // returns to page 0, and page 0 asks to exit. Back is always consumed here, so the default
        // finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!ecgReportCheckFragment.offSlidingMenu()) {
                if (vp_main.getCurrentItem() != 0) {
                    vp_main.setCurrentItem(0);
                } else {
                    dialogExit();
                }
            }
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    /**
     * 返回主界面
     */
    public void returnMain() {
        // Same as showViewPager(0).
        vp_main.setCurrentItem(0);
    }

    private void dialogExit() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setIcon(R.drawable.n_loge);
        normalDialog.setTitle("提示！");
        normalDialog.setMessage("确定退出？");
        // "Exit" finishes the activity; "Cancel" only closes the dialog.
        normalDialog.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // 显示
        normalDialog.show();
    }

    public void showChoicePopupWindow(View view) {

        // The showAsDropDown overload that takes a gravity exists from API 19, so below KitKat
        // these show methods display nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The x offset equals the anchor's width, so the menu drops down one icon-width to the
            // right of the anchor.
            choicePopupWindow.showAsDropDown(view, view.getWidth(), 0, Gravity.CENTER);
        }

    }

    public void showLeftPopupWindow(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Offsets use integer math, left to right: the height is negated, multiplied by 14,
            // then divided by 5. Example: height 50 gives -700 / 5 = -140; height 48 gives -672 /
            // 5 = -134, because the division truncates toward zero.
            leftPopupWindow.showAsDropDown(view, 0, -view.getHeight() * 14 / 5, Gravity.CENTER);
        }

    }

    public void showRightPopupWindow(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Shifted left by the anchor's width and up by height * 11 / 5. Example: a 50 px
            // anchor gives xoff -50 and yoff -110.
            rightPopupWindow.showAsDropDown(view, -view.getWidth(), -view.getHeight() * 11 / 5, Gravity.CENTER);
        }
    }

    public void showUserListPopupWindow(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The x offset uses im_choice's width even when the anchor is the fragment's icon.
            userPopupWindow.showAsDropDown(view, im_choice.getWidth(), 0, Gravity.CENTER);
        }
    }

    public void showDeviceListPopupWindow(View view) {
        // Rebuilds deviceList from the manager before showing and logs its size, which includes
        // the QR add row.
        getDeviceList();
        Log.e("popup", "" + deviceList.size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            devicePopupWindow.showAsDropDown(view, im_choice.getWidth(), 0, Gravity.CENTER);
        }
    }

    @Override
    protected void onDestroy() {
        // Before super, marks the app as in the background, opens the float service, and
        // unregisters both manager listeners so they stop calling into this activity.
        settingManager.appBack(true);
        floatIntent(FloatService.FLOAT_OPEN);
        gatherUsersManager.removeOnInitListener(usersListener);
        devicesManager.removeOnDeviceInitListener(devicesListener);
        super.onDestroy();
    }

    public void addDevice() {
        // Puts the next scan into bind mode, so a valid MAC is saved as a new device instead of
        // connected.
        isAddDevice = true;
        customScan();
    }

    //自定义扫码

    private void customScan() {
        // Starts the zxing scan in CustomScanActivity without locking orientation; the result
        // arrives in onActivityResult.
        new IntentIntegrator(this)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScanActivity.class) // 设置自定义的activity是CustomScanActivity
                .initiateScan(); // 初始化扫描

    }

    public List<Map<String, Object>> getUserList() {
        // A new ArrayList copy, so appending the add row leaves the manager's list unchanged; the
        // row maps themselves are shared. In wear mode no add row is appended.
        userList = new ArrayList<>(gatherUsersManager.getList());

        if (!SettingManager.getInstance().getWearMode()) {
            Map<String, Object> map_no = new HashMap<>();
            map_no.put("head_portrait", R.drawable.icon_add_pop);
            map_no.put("user_name", "添加新用户");
            userList.add(map_no);
        }

        return userList;
    }

    public List<Map<String, Object>> getUserLists() {
        // Fallback used when users fail to load: only the add row, and none at all in wear mode.
        userList = new ArrayList<>();

        if (!SettingManager.getInstance().getWearMode()) {
            Map<String, Object> map_no = new HashMap<>();
            map_no.put("head_portrait", R.drawable.icon_add_pop);
            map_no.put("user_name", "添加新用户");
            userList.add(map_no);
        }

        return userList;
    }

    public List<Map<String, Object>> getDeviceList() {
        // Copies the manager's devices, logs any "device_rssi" values, and always appends the QR
        // add row last, which the item-click check relies on.
        deviceList = new ArrayList<>(devicesManager.getDevices());

        for (Map<String ,Object> stringObjectMap:deviceList){
            if (stringObjectMap.get("device_rssi")!=null){
                Log.e("device_rssi",""+stringObjectMap.get("device_rssi"));
            }
        }

        Map<String, Object> map_no = new HashMap<>();
        map_no.put("head_portrait", R.drawable.qr_gather);
        map_no.put("device_alias", "二维码添加");
        deviceList.add(map_no);
        return deviceList;
    }

    public List<Map<String, Object>> getDeviceLists() {
        // Fallback used when devices fail to load: only the QR add row.
        deviceList = new ArrayList<>();

        Map<String, Object> map_no = new HashMap<>();
        map_no.put("head_portrait", R.drawable.qr_gather);
        map_no.put("device_alias", "二维码添加");
        deviceList.add(map_no);
        return deviceList;
    }

    public void gotoReport(String status) {
        // Delegates to the report fragment; gotoReportDoctor below does the same for a doctor
        // report by test id.
        ecgReportCheckFragment.publicShowReport(status);
    }

    public void gotoReportDoctor(String testId) {
        ecgReportCheckFragment.publicShowReportDoctor(testId);
    }

    public void closeBluetooth() {
        // Delegates to the data fragment, which owns the Bluetooth connection.
        ecgDataShowFragment.closeBluetooth();
    }

    @Override
    public void recreate() {
        try {
            // Removes all four page fragments in one transaction before recreating.
            // commitAllowingStateLoss does not throw once state is saved, and any other exception
            // is ignored, so super.recreate always runs.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : fragmentArrayList) {

                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }

        super.recreate();
    }
}
