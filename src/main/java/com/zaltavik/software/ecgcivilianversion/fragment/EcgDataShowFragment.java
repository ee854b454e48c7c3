/*
 * Shows a live ECG trace and drives an ECG test over a bound BluetoothLeService, from device
 * connection through user selection to data collection and report. A daemon Timer fires every 60
 * ms, calls the service's timerTask, pulls draw arrays from the shared DataManager and posts them
 * to mHandler, which runs drawSurface to paint the SurfaceView and refresh heart rate, countdown
 * and battery text. Broadcasts from the service update connectState and feed raw bytes to
 * DataManager, whose AnswerCallback moves the device through its states and sends the next
 * command. ControlDialog confirmations and the two CountDownTimers decide which prompt comes next
 * and when a test starts or stops.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.brsbtlibrary.entry.DeviceClassify;
import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.myapi.HeartRateCount;
import com.zaltavik.software.brsbtlibrary.myapi.RegexOpinion;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.base.ControlDialog;
import com.zaltavik.software.ecgcivilianversion.entry.server.CommandInfo;
import com.zaltavik.software.ecgcivilianversion.service.BluetoothLeService;
import com.zaltavik.software.ecgcivilianversion.util.ConnectManager;
import com.zaltavik.software.ecgcivilianversion.util.DataManager;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.zaltavik.software.ecgcivilianversion.util.GatherUsersManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that owns the ECG surface, the GATT broadcast receiver and the service binding; it is
 * its own SurfaceHolder callback and the click listener for the header icons and the state label.
 */
public class EcgDataShowFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = EcgDataShowFragment.class.getSimpleName();
    /**
     * Single shared instance handed out by getInstance; all callers get the same fragment object.
     */
    private static EcgDataShowFragment ecgDataShowFragment;//用于单例模式
    /**
     * Static, so the activity passed to the latest getInstance call is the one every callback and
     * receiver in this class uses; it must be set before onCreateView runs, because initView binds
     * and registers through it.
     */
    private static MainActivity mActivity;//获得当前activity的实例
    private View view;
    private ControlDialog controlDialog;
    private CommandInfo commandInfo;
    private SettingManager settingManager;
    private DeviceClassify deviceClassify;
    /**
     * tv_mainState's text also serves as the collection state: startGather compares it against the
     * labels that startDraw, stopTest, isGetReport and startGather themselves write.
     */
    private TextView tv_mainState,//采集状态
            tv_mainBack,//测试时的返回键
            tv_hr,//心率
            tv_testProgress,//测试进度
            tv_power,//电量
            tv_userName;//用户名称
    private FrameLayout frameLayout;
    private ConnectManager connectManager;//处理蓝牙连接情况
    private DataManager dataManager;//接收蓝牙返回的数据
    /**
     * Takes STATE_CONNECTED, STATE_DISCONNECTED or STATE_FOND_SERVICE from mGattUpdateReceiver; it
     * is 0, none of these, until the first GATT broadcast arrives.
     */
    private int connectState;//连接状态
    private ImageView im_left, im_right, im_choice;
    /**
     * Created anew in each onCreateView and cancelled in onDestroy; initTimerTask schedules on it,
     * so it must exist first.
     */
    private Timer timer;//调用定时器用的变量，默认60ms
    private TimerTask timerTask;//用于定时任务
    /**
     * 波形显示相关变量
     */
    private SurfaceHolder surfaceHolder;// 画图的控制器
    private Rect rect;// 矩形区域
    private Paint paintEcgLine, paintEcgBackground, paintWhite, paintDetails;//画笔
    private int maxWidth, minHeight, maxHeight;// 心电区域尺寸，最大宽度、最小高度、最大高度
    /**
     * Replaced in surfaceChanged by 157284 / width using integer division, e.g. a width of 1080
     * gives 145.
     */
    private int times = 100;
    /**
     * Number of sample slots across the full width: sample i is drawn at x = maxWidth * i /
     * pageSize, so with maxWidth 750, i = 150 lands at x = 375.
     */
    private int pageSize = 300;
    private SurfaceView surfaceView;// 画布
    /**
     * Cleared in onPause and set in onResume, so the timer keeps running in the background but
     * posts no frames and paints nothing.
     */
    private boolean isDrawVisible = true;//画布是否可以绘制 程序在前台运行时处去绘制状态
    private boolean isDrawing = true;//是否开启画布绘图 收到数据开启绘图
    private ViewTreeObserver vto;//布局监听器
    /**
     * Counts how many times drawSurface has set the testing background; the check in drawSurface
     * stops after two.
     */
    private int backgroundInit;
    private MyCountDown myCountDown;//连接设备倒计时
    private BluetoothLeService mBluetoothLeService;//蓝牙服务
    private int mRssi;//信号强度
    private boolean isDeviceFind;
    /**
     * Set when the server callback reports result code 70; isGetReport then skips one report
     * prompt and clears it.
     */
    private boolean isError;
    /**
     * Set on every services-discovered broadcast and cleared at the next STATE_INIT, so the bond
     * check in onDeviceState runs once per discovery.
     */
    private boolean isNewDevice;
    private HeartRateCount heartRateCount;
    private Path path, path1, path2, path3, path4, path5;
    private String connectMAC;
    /**
     * Counts the link-break prompts shown while transmitting; the receiver shows at most three,
     * and startDraw and closeBluetooth reset it to 0.
     */
    private int disconnectNo;
    public static final int STATE_DISCONNECTED = 1;//连接断开
    public static final int STATE_CONNECTED = 2;//已连接
    public static final int STATE_FOND_SERVICE = 3;
    private GatherArgumentsSetting gatherArgumentsSetting;
    private GatherCountDown gatherCountDown;
    /**
     * Lead names drawn beside the six traces in channel mode 1, in the same order as path through
     * path5.
     */
    private final String[] LINES = {"Ⅰ", "Ⅱ", "Ⅲ", "aVR", "aVL", "aVF"};

    public ImageView getIm_choice() {
        return im_choice;
    }

    /**
     * Replaces the periodic draw task. On each run the task calls the service's timerTask when the
     * service is bound, then, only while drawing is on and visible, packs DataManager's seven
     * float channels under keys msg to msg6 and sends what 10 to mHandler. The first run comes 1 s
     * after scheduling and the rest follow every 60 ms, all on the Timer's background thread,
     * which is why painting goes through the handler and not straight to the views.
     */
    private void initTimerTask() {
        // The old task is cancelled only when both the timer and a previous task exist; on the
        // first call timerTask is still null.
        if (timer != null && timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.timerTask();
                }
                if (isDrawing & isDrawVisible) {
                    int[] array = dataManager.getDrawArray();
                    Message msg = mHandler.obtainMessage();
                    msg.what = 10;
                    msg.obj = array;
                    Bundle bundle = new Bundle();
                    bundle.clear();
                    bundle.putFloatArray("msg", dataManager.getDrawArrayH(0));
                    bundle.putFloatArray("msg1", dataManager.getDrawArrayH(1));
                    bundle.putFloatArray("msg2", dataManager.getDrawArrayH(2));
                    bundle.putFloatArray("msg3", dataManager.getDrawArrayH(3));
                    bundle.putFloatArray("msg4", dataManager.getDrawArrayH(4));
                    bundle.putFloatArray("msg5", dataManager.getDrawArrayH(5));
                    bundle.putFloatArray("msg6", dataManager.getDrawArrayH(6));
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        };
        timer.schedule(timerTask, 1000, 60);
    }

    public EcgDataShowFragment() {
    }

    /**
     * Double-checked creation of the single instance; the activity is stored on every call, not
     * just the first, and the cast fails for any activity that is not a MainActivity.
     */
    public static EcgDataShowFragment getInstance(Activity activity) {
        if (ecgDataShowFragment == null) {
            synchronized (EcgDataShowFragment.class) {
                if (ecgDataShowFragment == null) {
                    ecgDataShowFragment = new EcgDataShowFragment();
                }
            }
        }
        mActivity = (MainActivity) activity;
        return ecgDataShowFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wear mode wins over the style setting; otherwise only the night and youth styles have a
        // layout here.
        if (SettingManager.getInstance().getWearMode()) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_data_show_wear, container, false);
        } else {
            switch (SettingManager.getInstance().getStyle()) {
                case SettingManager.STYLE_NIGHT:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_data_show_night, container, false);
                    break;
                case SettingManager.STYLE_YOUTH:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_data_show_youth, container, false);
                    break;
            }
        }
        im_left = (ImageView) view.findViewById(R.id.im_left);
        im_right = (ImageView) view.findViewById(R.id.im_right);
        im_left.setOnClickListener(this);
        im_right.setOnClickListener(this);
        im_choice = (ImageView) view.findViewById(R.id.im_choice);
        im_choice.setOnClickListener(this);
        tv_mainState = (TextView) view.findViewById(R.id.tv_main_state);
        tv_mainState.setOnClickListener(this);
        deviceClassify = DeviceClassify.getInstance();
        // Order matters: the dialog listener and views are set up before initDataManage installs
        // the DataManager callbacks, and initTimerTask comes last because its task reads
        // dataManager and schedules on timer.
        initControlDialog();
        initView();
        // Seeds connectMAC with the fixed address from getDefaultDevice until a real connection
        // replaces it.
        initDeviceData(getDefaultDevice());
        initDataManage();
        timer = new Timer(true);
        initTimerTask();
        return view;
    }

    /**
     * Installs one listener on the shared ControlDialog; what each confirmation does is chosen by
     * the dialog's current confirm mode, so the same Yes answer can open the device list, the user
     * list, the report, a reconnect, a bond or the test start.
     */
    private void initControlDialog() {
        controlDialog = ControlDialog.getInstance();
        controlDialog.setOnConfirmListener(new ControlDialog.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isConfirm) {
                switch (controlDialog.getConfirmMode()) {
                    case ControlDialog.CONFIRM_DISCONNECT:
                        if (isConfirm) {
                            mActivity.showDeviceListPopupWindow(im_choice);
                        }
                        break;
                    case ControlDialog.CONFIRM_USER_NO_BOND:
                        if (isConfirm) {
                            mActivity.showUserListPopupWindow(im_choice);
                        }
                        break;
                    case ControlDialog.CONFIRM_BUILD_REPORT:
                        if (isConfirm) {
                            controlDialog.showNowState();
                        }
                        break;
                    case ControlDialog.CONFIRM_RECONNECT:
                        if (isConfirm) {
                            // Reconnects to the address the service last used, not to connectMAC.
                            initDeviceData(mBluetoothLeService.getBluetoothDeviceAddress());
                            startScan(mBluetoothLeService.getBluetoothDeviceAddress());
                        }
                        break;
                    case ControlDialog.CONFIRM_DEVICE_BOND:
                        if (isConfirm) {
                            // Whatever the answer to the bond question, userUnbind runs next, so
                            // the flow always continues to user selection.
                            mActivity.bondDevice(connectMAC);
                        }
                        userUnbind();
                        break;
                    case ControlDialog.CONFIRM_TRANSMITTING_BREAK:
                        if (isConfirm) {
                            stopTest(true);
                        }
                        break;
                    case ControlDialog.CONFIRM_IS_START_TEST:
                        if (isConfirm) {
                            start();
                        }
                        break;
                }
            }

            @Override
            public void onNowState(String state) {
                mActivity.gotoReport(state);
            }

            @Override
            public void onMec(String phone, String mec) {
                // writeUser clears DataManager's phone and mec numbers, so they must be set after
                // it, as the next two lines do; swapping the order would leave both empty.
                writeUser("484df1a" + phone, mec);
                dataManager.setMecNumber(mec);
                dataManager.setPhoneNumber(phone);
            }

            @Override
            public void onDistance(String distance) {
                // Entering a distance for timed mode 360 starts the test at once, with no extra
                // confirmation.
                start();
            }
        });
    }

    private String getDefaultDevice() {
        return "30:A4:60:6D:BE:12";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Binds BluetoothLeService with auto-create and registers the GATT receiver on the activity,
     * then finds the views. From API 33 the receiver is registered as not exported, so only
     * broadcasts from this app reach it.
     */
    private void initView() {
        settingManager = SettingManager.getInstance();
        connectManager = ConnectManager.getInstance();
        Context context = mActivity.getApplicationContext();
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        commandInfo = CommandInfo.getCommandInfo(mActivity.getApplicationContext());
        tv_hr = (TextView) view.findViewById(R.id.tv_hr);
        tv_testProgress = (TextView) view.findViewById(R.id.tv_test_progress);
        tv_power = (TextView) view.findViewById(R.id.tv_power);
        frameLayout = (FrameLayout) view.findViewById(R.id.fl_hr);
        surfaceView = (SurfaceView) view.findViewById(R.id.sfv_map);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        vto = surfaceView.getViewTreeObserver();
        // Takes the surface size once after the first layout and then removes itself;
        // surfaceChanged repeats the same math whenever the surface is resized.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                maxWidth = surfaceView.getWidth();
                // In day mode the top sixth of the surface is left out of the cleared rectangle;
                // e.g. a 600 px high view gives minHeight 100 and rect 100..600. Night mode clears
                // the whole surface and sets minHeight to 0.
                minHeight = surfaceView.getHeight() / 6;
                maxHeight = surfaceView.getHeight();
                if (!SettingManager.getInstance().getNightMode()) {
                    rect = new Rect(0, minHeight, maxWidth, maxHeight);
                } else {
                    rect = new Rect(0, 0, maxWidth, maxHeight);
                    minHeight = 0;
                }
            }
        });
        tv_userName = (TextView) view.findViewById(R.id.tv_user_name);
        tv_mainBack = (TextView) view.findViewById(R.id.tv_main_back);
    }

    /**
     * mBluetoothLeService stays null until this connects, and the methods that write commands
     * dereference it, so they rely on the binding having completed first.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("blueis", "Unable to initialize Bluetooth");
            }
            // Bluetooth is turned off through the service only when it is already on and the saved
            // permission flag is false; in every other case the service is asked to enable it.
            if (mBluetoothLeService.isEnableBluetooth() && !settingManager.getBluetoothPermission()) {
                mBluetoothLeService.enableBluetooth(false);
            } else {
                mBluetoothLeService.enableBluetooth(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    /**
     * Installs the DataManager callback that turns each reported device state into the next
     * action. UNKNOWN sends a state query, KNOWN sends the stop-gather command, INIT closes the
     * connect dialog and moves to bonding or user selection, and GATHER starts transmitting.
     */
    private void initDataManage() {
        heartRateCount = new HeartRateCount();
        gatherArgumentsSetting = GatherArgumentsSetting.getInstance();
        dataManager = DataManager.getInstance();
        dataManager.setAnswerCallBack(new DataManager.AnswerCallback() {
            @Override
            public void onInit() {
            }

            @Override
            public void onDeviceState(int state) {
                Log.e(TAG, state + "deviceState");
                // STATE_INIT means the device answered, so the 20 s connect countdown and its
                // dialog are cancelled on the UI thread before the state switch below.
                if (state == DataManager.STATE_INIT) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myCountDown.cancel();
                            controlDialog.cancel();
                        }
                    });
                }
                switch (state) {
                    case DataManager.STATE_UNKNOWN:
                        getState();
                        break;
                    case DataManager.STATE_KNOWN:
                        stopGather();
                        break;
                    case DataManager.STATE_INIT:
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A freshly discovered device whose MAC is missing from
                                // DevicesManager's list gets the bond prompt; known devices and
                                // repeat INIT reports go straight to user selection.
                                if (isNewDevice) {
                                    isNewDevice = false;
                                    boolean isBond = false;
                                    for (Map<String, Object> deviceMap : DevicesManager.getInstance().getDevices()) {
                                        String device_mac = (String) deviceMap.get("device_mac");
                                        if (connectMAC.equals(device_mac)) {
                                            isBond = true;
                                        }
                                    }
                                    if (!isBond) {
                                        deviceBond();
                                    } else {
                                        userUnbind();
                                    }
                                } else {
                                    userUnbind();
                                }
                            }
                        });
                        break;
                    case DataManager.STATE_GATHER:
                        startTransmitting();
                        break;
                }
            }

            @Override
            public void onIsGathering() {
            }

            @Override
            public void onIsGathered(String userId, byte[] bytes) {
            }

            @Override
            public void onDeviceStateChange() {
                setCommand(2);
            }

            @Override
            public void onPowerLow() {
            }

            @Override
            public void onPageIsMeet() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTest(false);
                        // Timed mode 360 skips the report prompt and opens the report directly,
                        // with the entered distance appended to a fixed prefix.
                        if (dataManager.getTestMode() == 360) {
                            mActivity.gotoReport("00100" + controlDialog.getDistance());
                        } else {
                            isGetReport();
                        }
                    }
                });

            }

            @Override
            public void onBreakTransport() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controlDialog.showConfirm(ControlDialog.CONFIRM_TRANSMITTING_BREAK);
                    }
                });
            }

            @Override
            public void onAnswer(String state) {
            }

            @Override
            public void onUserBond(boolean isMatch) {
                if (isMatch) {
                    startGatherCommand();
                }
            }

            // Before the page goes to the service, the heart-rate bytes collected since the last
            // page are copied into it from index 106 onward, and the count is reset so the next
            // page starts empty.
            @Override
            public void onDataPageCallBack(byte[] bytes) {
                byte[] hrs = heartRateCount.getHrs();
                for (int i = 0; i < hrs.length; i++) {
                    bytes[106 + i] = hrs[i];
                }
                heartRateCount.initCallCount();
                mBluetoothLeService.dataCallBack(bytes);
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The base number must lie in 7,000,000..11,000,000 inclusive; outside
                        // that range a warning toast is shown, and inside it the optional
                        // keep-still toast appears only when GatherArgumentsSetting enables it.
                        if (!(dataManager.getBaseNumber() <= 11000000 & dataManager.getBaseNumber() >= 7000000)) {
                            Toast.makeText(mActivity, "心电数据异常，请检查是否贴好", Toast.LENGTH_SHORT).show();
                        } else {
                            if (gatherArgumentsSetting.isToast()) {
                                Toast.makeText(mActivity, "心电数据采集中，为了保证结果准确性，请保持静止!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
            }
        });

    }

    /**
     * getState, stopGather and startGatherCommand are thin wrappers that send commands 2, 10 and 9
     * through setCommand.
     */
    private void getState() {
        setCommand(2);
    }

    private void stopGather() {
        setCommand(10);
    }

    /**
     * Records the gather date in DataManager before sending the fixed hex command that starts
     * transmission.
     */
    private void startTransmitting() {
        dataManager.setGatherDate();
        mBluetoothLeService.writeCommand("E8200136EE80");
    }

    private void startGatherCommand() {
        setCommand(9);
    }

    /**
     * isDrawing is false only while the RSSI and target MAC are reset and ends up true.
     */
    private void initDeviceData(String address) {
        isDrawing = false;
        mRssi = 0;
        connectMAC = address;
        isDrawing = true;
    }

    /***
     * 画布相关方法
     ***/

    // 初始化画笔
    private void initDrawUtil() {
        paintEcgLine = new Paint();//初始化画心电的画笔
        paintEcgLine.setAntiAlias(true);//设置抗锯齿
        if (!SettingManager.getInstance().getNightMode()) {
            paintEcgLine.setColor(Color.BLACK);//画笔颜色
        } else {
            paintEcgLine.setColor(Color.RED);//画笔颜色
        }
        paintEcgLine.setStrokeWidth(1);//最小画笔粗细
        paintEcgLine.setStyle(Paint.Style.STROKE);//画笔风格
        // Text sizes scale with the surface height, e.g. maxHeight 600 gives 60 for these two
        // paints and 20 for the lead labels.
        paintEcgLine.setTextSize(maxHeight / 10);//文字大小
        paintEcgBackground = new Paint();//初始化画背景的画笔
        paintEcgBackground.setTextSize(maxHeight * 6 / 60);
        paintEcgBackground.setAntiAlias(true);
        paintEcgBackground.setColor(0xfffdfdfe);//初始化白色

        paintWhite = new Paint();
        paintWhite.setAntiAlias(true);
        if (!SettingManager.getInstance().getNightMode()) {
            paintWhite.setColor(getResources().getColor(R.color.white));
        } else {
            paintWhite.setColor(0xff070e29);
        }

        paintDetails = new Paint();//初始化画导联名称的画笔
        paintDetails.setColor(getResources().getColor(R.color.black));
        paintDetails.setAntiAlias(true);
        paintDetails.setTextSize(maxHeight * 2 / 60);
        paintDetails.setTextAlign(Paint.Align.CENTER);

        path = new Path();
        path1 = new Path();
        path2 = new Path();
        path3 = new Path();
        path4 = new Path();
        path5 = new Path();
    }

    // 画保存的值
    private void drawSurface(Bundle bundle) {
        Canvas canvas = surfaceHolder.lockCanvas();
        try {
            // Filling rect with the background paint wipes the previous frame; without it old
            // traces would stay on screen.
            if (isDrawVisible)
                canvas.drawRect(rect, paintEcgBackground);// 清除上一次留下的痕迹
            if (isDrawing) {
                float[] array0 = bundle.getFloatArray("msg");
                float[] array1 = bundle.getFloatArray("msg1");
                float[] array2 = bundle.getFloatArray("msg2");
                float[] array3 = bundle.getFloatArray("msg3");
                float[] array4 = bundle.getFloatArray("msg4");
                float[] array5 = bundle.getFloatArray("msg5");
                float[] array6 = bundle.getFloatArray("msg6");
                path.reset();
                path1.reset();
                path2.reset();
                path3.reset();
                path4.reset();
                path5.reset();
                switch (dataManager.getChannelMode()) {
                    case 0:
                        if (array0 != null)
                            for (int i = 0; i < array0.length - 1; i++) {
                                if (i == 0) {
                                    // y is the middle of the drawing area minus the sample scaled
                                    // by maxWidth / 7.5, so with minHeight 100, maxHeight 600 and
                                    // maxWidth 750, a sample of 0.1 is lifted by 10 px to y = 340;
                                    // higher values plot higher on screen.
                                    path.moveTo(0, ((minHeight + maxHeight) / 2 - (array0[i] * maxWidth / 7.5f)));
                                } else {
                                    path.lineTo((maxWidth * i) / pageSize, ((minHeight + maxHeight) / 2 - (array0[i] * maxWidth / 7.5f)));
                                }
                            }
                        if (isDrawVisible) {
                            canvas.drawPath(path, paintEcgLine);
                        }
                        break;
                    case 1:
                        if (array1 != null)
                            for (int i = 0; i < array1.length - 1; i++) {
                                if (i == 0) {
                                    path.moveTo(0, ((minHeight + maxHeight) / 2 - (array1[i] * maxWidth / 7.5f)));
                                    path1.moveTo(0, ((minHeight + maxHeight) / 2 - (array2[i] * maxWidth / 7.5f)));
                                    path2.moveTo(0, ((minHeight + maxHeight) / 2 - (array3[i] * maxWidth / 7.5f)));
                                    path3.moveTo(0, ((minHeight + maxHeight) / 2 - (array4[i] * maxWidth / 7.5f)));
                                    path4.moveTo(0, ((minHeight + maxHeight) / 2 - (array5[i] * maxWidth / 7.5f)));
                                    path5.moveTo(0, ((minHeight + maxHeight) / 2 - (array6[i] * maxWidth / 7.5f)));
                                } else {
                                    // Each lane centre is an odd twelfth of minHeight + maxHeight,
                                    // computed in integers; in night mode with a 600 px surface
                                    // they fall at 50, 150, 250, 350, 450 and 550.
                                    path.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) / 12 - (array1[i] * maxWidth / 7.5f)));
                                    path1.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) / 4 - (array2[i] * maxWidth / 7.5f)));
                                    path2.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) * 5 / 12 - (array3[i] * maxWidth / 7.5f)));
                                    path3.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) * 7 / 12 - (array4[i] * maxWidth / 7.5f)));
                                    path4.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) * 9 / 12 - (array5[i] * maxWidth / 7.5f)));
                                    path5.lineTo((maxWidth * i / pageSize), ((minHeight + maxHeight) * 11 / 12 - (array6[i] * maxWidth / 7.5f)));
                                }
                            }
                        if (isDrawVisible) {
                            canvas.drawPath(path, paintEcgLine);
                            canvas.drawPath(path1, paintEcgLine);
                            canvas.drawPath(path2, paintEcgLine);
                            canvas.drawPath(path3, paintEcgLine);
                            canvas.drawPath(path4, paintEcgLine);
                            canvas.drawPath(path5, paintEcgLine);

                            // Labels sit at a twelfth of the width... horizontally at maxWidth /
                            // 15 and vertically at each sixth of the height minus half a sixth,
                            // e.g. 50, 150, 250 for a 600 px surface, matching the night-mode lane
                            // centres.
                            for (int i = 0; i < 6; i++) {
                                canvas.drawText(LINES[i], maxWidth / 15, maxHeight * (i + 1) / 6 - maxHeight / (6 * 2), paintDetails);
                            }
                        }
                        break;
                }
            }
            drawDeviceState();
            // A byte count of 0 hides the heart-rate frame and the progress, user and battery
            // texts; any collected data shows them.
            if (dataManager.getByteNumber() == 0) {
                frameLayout.setVisibility(View.INVISIBLE);
                tv_testProgress.setVisibility(View.GONE);
                tv_userName.setVisibility(View.GONE);
                tv_power.setVisibility(View.GONE);
            } else {
                frameLayout.setVisibility(View.VISIBLE);
                tv_testProgress.setVisibility(View.VISIBLE);
                tv_userName.setVisibility(View.VISIBLE);
                tv_power.setVisibility(View.VISIBLE);

            }
            tv_testProgress.setText(dataManager.getProgressSecond() + "s\n倒计时");
            tv_power.setText(dataManager.getPower() + "%\n电量");
            // Heart rate is computed only after more than 200 samples and while the countdown is
            // not zero, then written padded to three characters.
            boolean isGetHr = dataManager.getSubscript() > 200;
            isGetHr = isGetHr & dataManager.getProgressSecond() != 0;
            if (isGetHr) {
                heartRateCount.getHeartRate(dataManager.getHeartCountArray(), 600, true);
                tv_hr.setText(getHr(heartRateCount.getRealTimeHeartRate()) + "bpm\n心率");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mBluetoothLeService != null) {
            boolean isStart = mBluetoothLeService.isTesting();
            // While the service reports a running test, the surface background is set to the
            // testing color at most twice, tracked by backgroundInit.
            if (backgroundInit < 2 & isStart) {
                surfaceView.setBackgroundResource(R.color.background_surface);
                backgroundInit++;
            }
        }
    }

    /**
     * Left-pads the heart rate with spaces to width three so the text does not shift: 72 becomes "
     * 72", 5 becomes "  5", and 120 stays as is.
     */
    private String getHr(int realHeartRate) {
        String hr = "" + realHeartRate;
        while (hr.length() < 3) {
            hr = " " + hr;
        }
        return hr;
    }

    /**
     * The back label is shown only once the device state has reached STATE_INIT or beyond.
     */
    private void drawDeviceState() {
        if (dataManager.getDeviceState() < DataManager.STATE_INIT) {
            tv_mainBack.setVisibility(View.INVISIBLE);
        } else {
            tv_mainBack.setVisibility(View.VISIBLE);
        }
    }

    private void setMecNumber() {
        controlDialog.showMecInfo();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initDrawUtil();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Recomputes the drawing area on every surface resize, with the same day and night rules
        // as the first-layout listener in initView.
        times = 157284 / width;
        maxWidth = surfaceView.getWidth();
        minHeight = surfaceView.getHeight() / 6;
        maxHeight = surfaceView.getHeight();
        if (!SettingManager.getInstance().getNightMode()) {
            rect = new Rect(0, minHeight, maxWidth, maxHeight);
        } else {
            Log.e("rect", maxHeight + "" + maxWidth);
            rect = new Rect(0, 0, maxWidth, maxHeight);
            minHeight = 0;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onResume() {
        super.onResume();
        isDrawVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isDrawVisible = false;
    }

    /**
     * Called by the receiver when the link drops mid-transfer: the test is stopped with the device
     * state reset to UNKNOWN, then the reconnect prompt is shown and the label returned to its
     * start text.
     */
    public void breakTransport() {
        stopTest(true);
        controlDialog.showConfirm(ControlDialog.CONFIRM_RECONNECT);  //显示提示窗口
        tv_mainState.setText("开始采集");
    }

    public void deviceDisconnect() {
        controlDialog.showConfirm(ControlDialog.CONFIRM_DISCONNECT);  //显示提示窗口
    }

    public void deviceBond() {
        controlDialog.showConfirm(ControlDialog.CONFIRM_DEVICE_BOND, connectMAC);  //显示提示窗口
    }

    /**
     * With the mec setting on, the mec dialog is shown, and its onMec callback writes the user;
     * otherwise the not-bound prompt leads to the user list.
     */
    public void userUnbind() {
        if (settingManager.getIsMec()) {
            setMecNumber();
        } else {
            controlDialog.showConfirm(ControlDialog.CONFIRM_USER_NO_BOND);
        }
    }

    /**
     * A report prompt follows a finished test unless the server flagged the data as bad, in which
     * case the flag is cleared and that one prompt is skipped.
     */
    private void isGetReport() {
        tv_mainState.setText("开始采集");
        if (isError) {
            isError = false;
        } else {
            controlDialog.showConfirm(ControlDialog.CONFIRM_BUILD_REPORT);
        }
    }

    /**
     * Prepares DataManager and the UI for a new test. Placeholder device or user IDs are replaced
     * by the last saved ones, DataManager is set up from the time mode and the device data form,
     * and the service and settings are marked as testing.
     */
    private void startDraw() {
        isDrawing = false;
        disconnectNo = 0;
        surfaceView.setBackgroundResource(R.color.background_surface);
        // If the saved value is also the other fixed placeholder, a toast is shown and the method
        // returns early; isDrawing then stays false, so the timer posts no frames until something
        // sets it again.
        if (dataManager.getDeviceId().equals("88:88:88:88:88:88")) {
            if (settingManager.getLastDevice().equals("00:00:00:00:00:00")) {
                Toast.makeText(mActivity, "获取设备ID异常，请重新连接", Toast.LENGTH_SHORT).show();
                return;
            }
            dataManager.setDeviceId(settingManager.getLastDevice());
        }
        if (dataManager.getUserId().equals("BBBBBBBBBBBBBBBBBB")) {
            if (settingManager.getLastUser().equals("CCCCCCCCCCCCCCCCCC")) {
                Toast.makeText(mActivity, "获取用户ID异常，请重新选择", Toast.LENGTH_SHORT).show();
                return;
            }
            dataManager.setUserID(settingManager.getLastUser());
            tv_userName.setText("用户：" + GatherUsersManager.getInstance().getUserName(settingManager.getLastUser()));
        }
        // Mode numbers passed to initDataManager: time mode 360 uses 4 for the single form and 5
        // for the six form, any other time mode uses 0 and 1; only these two data forms call
        // initDataManager here.
        if (gatherArgumentsSetting.getTimeMode() == 360) {
            switch (deviceClassify.getDataForm()) {
                case "singal":
                    dataManager.initDataManager(4, gatherArgumentsSetting.getTimeMode(), settingManager.getIsMec());
                    break;
                case "six":
                    dataManager.initDataManager(5, gatherArgumentsSetting.getTimeMode(), settingManager.getIsMec());
                    break;
            }
            tv_mainState.setText("到达终点");
        } else {
            switch (deviceClassify.getDataForm()) {
                case "singal":
                    dataManager.initDataManager(0, gatherArgumentsSetting.getTimeMode(), settingManager.getIsMec());
                    break;
                case "six":
                    dataManager.initDataManager(1, gatherArgumentsSetting.getTimeMode(), settingManager.getIsMec());
                    break;
            }
            tv_mainState.setText("采集中");
        }
        heartRateCount.initHeartRateCount();
        isDrawing = true;
        mBluetoothLeService.setTesting(true);
        settingManager.setIsGather(true);
    }

    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        mActivity.unbindService(mServiceConnection);
        Log.e("device_result", "未知");
        mBluetoothLeService.disconnect();
        mBluetoothLeService.close();
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Asks the server for this device's classification before connecting. setInit(false) first
     * makes the services-discovered handler skip the channel-mode choice until a classification is
     * loaded. Result code 407 shows a dialog and connects only when the user confirms it; any
     * other result initializes DeviceClassify from the result and connects at once, both followed
     * by the 20 s connect countdown.
     */
    private void getDeviceClassify(final String deviceMac) {
        deviceClassify.setInit(false);
        deviceClassify.setDeviceClear(false);
        MySocketTask task = new MySocketTask();
        task.execute("1", "deviceClassify", "get", deviceMac, "=");
        task.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo cmd, ServerResultInfo result) {
                if (result.getResult_code().equals("407")) {
                    controlDialog.showDeviceClassify();
                    controlDialog.setOnDeviceClassifyListener(new ControlDialog.OnDeviceClassifyListener() {
                        @Override
                        public void onDeviceClassify() {
                            controlDialog.showCountDown();
                            mBluetoothLeService.connect(deviceMac);
                            dialogCountDown();
                        }
                    });
                } else {
                    deviceClassify.init(result);
                    mBluetoothLeService.connect(deviceMac);
                    controlDialog.showCountDown();
                    dialogCountDown();
                }
            }
        });
    }

    /**
     * A fresh scan starts with Bluetooth on: the connect log is reset, keep-connect is turned off
     * and any old link is closed before the classification query leads to a new connect.
     */
    public void startScan(String address) {
        if (!mBluetoothLeService.isEnableBluetooth()) {
            Toast.makeText(mActivity, "手机蓝牙未开启，请检查并开启", Toast.LENGTH_SHORT).show();
        } else {
            connectManager.init();
            mBluetoothLeService.setIsKeepConnect(false);
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            getDeviceClassify(address);
            isDeviceFind = true;
        }
    }

    /**
     * Addresses that fail the MAC check are ignored. If services are already discovered on the
     * same MAC, only the real device state is queried; otherwise the target is reset and a full
     * scan runs.
     */
    public void connectDevice(String address) {
        if (RegexOpinion.stringIsMac(address)) {
            if (!mBluetoothLeService.isEnableBluetooth()) {
                Toast.makeText(mActivity, "手机蓝牙未开启，请检查并开启", Toast.LENGTH_SHORT).show();
            } else if (connectState == STATE_FOND_SERVICE & connectMAC.equals(address)) {
                getRealDeviceState();
            } else {
                initDeviceData(address);
                startScan(address);
            }
        }
    }

    /**
     * Sends a state query and replaces DataManager's real-state listener: state 0 stops any
     * running gather and goes to user selection, state 1 asks the service to reconnect, and other
     * values do nothing.
     */
    private void getRealDeviceState() {
        getState();
        dataManager.setOnRealStateListener(new DataManager.OnRealStateListener() {
            @Override
            public void onRealState(int state) {
                switch (state) {
                    case 0:
                        if (dataManager.getDeviceState() == DataManager.STATE_GATHER) {
                            stopGather();
                        }
                        userUnbind();
                        break;
                    case 1:
                        mBluetoothLeService.reConnect();
                        break;
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_left:
                mActivity.showLeftPopupWindow(im_left);
                break;
            case R.id.im_right:
                mActivity.showRightPopupWindow(im_right);
                break;
            case R.id.im_choice:
                mActivity.showChoicePopupWindow(im_choice);
                break;
            case R.id.tv_main_state:
                startGather();
                break;
        }
    }

    /**
     * Acts on the label text: in the reach-end state it tells DataManager the run is complete and
     * switches to the wait label, while the wait and collecting labels only show a please-wait
     * toast. Otherwise the device state picks the prompt: below INIT the disconnect dialog, at
     * INIT a real-state query, above it user selection.
     */
    public void startGather() {

        if ("到达终点".equals("" + tv_mainState.getText())) {
            dataManager.sportFull();
            tv_mainState.setText("等待结束");
        } else if ("等待结束".equals("" + tv_mainState.getText()) | "采集中".equals("" + tv_mainState.getText())) {
            Toast.makeText(mActivity, "请耐心等待", Toast.LENGTH_SHORT).show();
        } else {
            if (dataManager.getDeviceState() < DataManager.STATE_INIT) {
                controlDialog.showConfirm(ControlDialog.CONFIRM_DISCONNECT);
            } else if (dataManager.getDeviceState() == DataManager.STATE_INIT) {
                getRealDeviceState();
            } else {
                if (settingManager.getIsMec()) {
                    setMecNumber();
                } else {
                    userUnbind();
                }
            }
        }
    }


    /**
     * Same three-way choice on the device state as startGather, but a device past INIT goes
     * straight to the start-test prompt.
     */
    public void restartGather() {
        if (dataManager.getDeviceState() < DataManager.STATE_INIT) {
            deviceDisconnect();
        } else if (dataManager.getDeviceState() == DataManager.STATE_INIT) {
            userUnbind();
        } else {
            isStartTest();
        }
    }

    /**
     * Always sends the stop-gather command and clears the testing flags; only isPass true also
     * resets the device state to UNKNOWN, so a normal finish keeps DataManager's current state.
     */
    public void stopTest(boolean isPass) {
        tv_mainState.setText("开始采集");
        stopGather();
        if (isPass) {
            dataManager.setDeviceState(DataManager.STATE_UNKNOWN);
        }
        mBluetoothLeService.setTesting(false);
        settingManager.setIsGather(false);
    }

    public void setCommand(int command) {
        mBluetoothLeService.writeCommand(command);
    }

    /**
     * Below STATE_INIT the disconnect prompt is shown and nothing is saved. Otherwise a running
     * gather is stopped, the user becomes the last and current user with phone and mec cleared,
     * and the start-test prompt follows.
     */
    public void writeUser(String userId, String userName) {
        Log.e("userId", userId);
        if (dataManager.getDeviceState() < DataManager.STATE_INIT) {
            deviceDisconnect();
        } else {
            if (dataManager.getDeviceState() >= DataManager.STATE_GATHER) {
                stopTest(false);
            }
            settingManager.setLastUser(userId);
            dataManager.setUserID(userId);
            dataManager.setPhoneNumber("");
            dataManager.setMecNumber("");
            tv_userName.setText("用户：" + userName);
            Toast.makeText(getContext(), userName, Toast.LENGTH_SHORT).show();
            isStartTest();
        }
    }

    /**
     * Time mode 360 asks for a distance, which then starts the test; other modes show the duration
     * as timeMode / 6 in whole minutes, e.g. 30 gives 5 and 45 gives 7.
     */
    private void isStartTest() {
        if (gatherArgumentsSetting.getTimeMode() == 360) {
            controlDialog.showDistance();
        } else {
            controlDialog.showIsStartTest("测试时长" + gatherArgumentsSetting.getTimeMode() / 6 + "分钟");
        }
    }

    /**
     * Connect countdown started by dialogCountDown as 20 s with 1 s ticks; each tick shows whole
     * seconds left, e.g. 12400 ms shows 12.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The label follows progress: searching before startScan has run, connecting until
            // services are found, then initializing, and in that last phase every tick re-sends
            // the state query until STATE_INIT cancels this countdown.
            if (isDeviceFind) {
                if (connectState != STATE_FOND_SERVICE) {
                    controlDialog.setCountDown("设备连接中:" + millisUntilFinished / 1000 + "s");
                } else if (connectState == STATE_FOND_SERVICE) {
                    controlDialog.setCountDown("设备初始化中:" + millisUntilFinished / 1000 + "s");
                    getState();
                }
            } else {
                controlDialog.setCountDown("设备搜索中:" + millisUntilFinished / 1000 + "s");
            }
        }

        @Override
        public void onFinish() {
            connectManager.sendConnectLog();
            controlDialog.cancel();
            // When the 20 s run out with the device still below STATE_INIT, the failure toast and
            // the disconnect prompt follow; the connect log is sent either way.
            if (dataManager.getDeviceState() < DataManager.STATE_INIT) {
                Toast.makeText(mActivity, "连接设备失败，请确认设备开启后重试，或换用其他方式连接", Toast.LENGTH_SHORT).show();
                deviceDisconnect();
            }
        }
    }

    class GatherCountDown extends CountDownTimer {

        public GatherCountDown() {
            // Ticks every 2 s for 10 s. Each start() builds a new one, so a finished test's state
            // is reset and the user command is sent again.
            super(10000, 2000);
            if (dataManager.getDeviceState() == DataManager.STATE_STOP_GATHER_SURE) {
                dataManager.setDeviceState(DataManager.STATE_INIT);
            }
            mBluetoothLeService.writeCommand(CommandInfo.getRealQuest(12)
                    + FormatCast.bytesToHexString(dataManager.getUserId().getBytes()));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick requires services to be discovered, otherwise the disconnect prompt is
            // shown again. Once the device reports TRANSMITTING the countdown and dialog stop; at
            // GATHER the transmit command is sent; in any other state the user command is re-sent.
            if (connectState != STATE_FOND_SERVICE) {
                deviceDisconnect();
            } else {
                if (dataManager.getDeviceState() == DataManager.STATE_TRANSMITTING) {
                    cancel();
                    controlDialog.cancel();
                } else {
                    if (dataManager.getDeviceState() == DataManager.STATE_GATHER) {
                        startTransmitting();
                    } else {
                        mBluetoothLeService.writeCommand(CommandInfo.getRealQuest(12)
                                + FormatCast.bytesToHexString(dataManager.getUserId().getBytes()));
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            controlDialog.cancel();
            // If 10 s pass without the device reaching TRANSMITTING, the start-test prompt is
            // shown again so the user can retry.
            if (dataManager.getDeviceState() != DataManager.STATE_TRANSMITTING) {
                isStartTest();
            }
        }
    }

    /**
     * Keeps one MyCountDown, created on first use and otherwise cancelled and restarted, and
     * resets the device state to UNKNOWN so the state query cycle starts over.
     */
    private void dialogCountDown() {
        controlDialog.showCountDown();
        dataManager.setDeviceState(DataManager.STATE_UNKNOWN);
        if (myCountDown == null) {
            myCountDown = new MyCountDown(20000, 1000);
        } else {
            myCountDown.cancel();
        }
        myCountDown.start();
    }

    /**
     * Any earlier gather countdown is cancelled first so two never send commands together. The new
     * GatherCountDown writes the user command in its constructor, before startDraw runs, so it
     * carries the user ID DataManager held at that moment.
     */
    public void start() {
        if (gatherCountDown != null) {
            gatherCountDown.cancel();
        }
        gatherCountDown = new GatherCountDown();
        gatherCountDown.start();
        startDraw();
    }

    /**
     * Drops keep-connect before closing the link and resets disconnectNo, so a later transfer can
     * show the link-break prompt up to three times again.
     */
    public void closeBluetooth() {
        mBluetoothLeService.setIsKeepConnect(false);
        mBluetoothLeService.disconnect();
        mBluetoothLeService.close();
        disconnectNo = 0;
    }

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // CONNECTED only marks the link; the device is not treated as ready until services are
            // discovered.
            if ("com.bairuisheng.wxj.jsondemo.ACTION_GATT_CONNECTED".equals(action)) {
                connectState = STATE_CONNECTED;
                connectManager.setConnectTime();
            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A drop while services were found and data was transmitting triggers
                // breakTransport on the UI thread, at most three times per count; every drop then
                // marks the link disconnected and the device state UNKNOWN.
                if (connectState == STATE_FOND_SERVICE) {
                    if (dataManager.getDeviceState() == DataManager.STATE_TRANSMITTING) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (disconnectNo < 3) {
                                    breakTransport();
                                    disconnectNo++;
                                }
                            }
                        });
                    }
                }
                connectState = STATE_DISCONNECTED;
                dataManager.setDeviceState(DataManager.STATE_UNKNOWN);
            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.e(TAG, "findService");
                dataManager.setDeviceState(DataManager.STATE_UNKNOWN);
                connectMAC = mBluetoothLeService.getBluetoothDeviceAddress();
                settingManager.setLastDevice(connectMAC);
                dataManager.setDeviceId(connectMAC);
                connectState = STATE_FOND_SERVICE;
                connectManager.setClearTime();
                intent.getStringExtra("com.bairuisheng.wxj.jsondemo.EXTRA_CALLBACK");
                // The channel mode is chosen only when a classification is loaded: the six and tem
                // forms draw six traces (mode 1), the single form and any unknown form draw one
                // (mode 0).
                if (deviceClassify.isInit()) {
                    switch (deviceClassify.getDataForm()) {
                        case "singal":
                            dataManager.setChannelMode(0);
                            break;
                        case "six":
                            dataManager.setChannelMode(1);
                            break;
                        case "tem":
                            dataManager.setChannelMode(1);
                            break;
                        default:
                            dataManager.setChannelMode(0);
                    }
                }
                isNewDevice = true;
            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_DATA_AVAILABLE".equals(action)) {
                // Raw bytes go to DataManager, whose parsing fires the AnswerCallback methods set
                // in initDataManage.
                dataManager.writeDataManager(intent.getByteArrayExtra("com.bairuisheng.wxj.jsondemo.EXTRA_DATA"));
            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_GATT_RSSI".equals(action)) {
                mRssi = intent.getIntExtra("com.bairuisheng.wxj.jsondemo.EXTRA_RSSI", 0);
                // Only readings below -100 warn: -105 shows the weak-signal toast, -100 does not.
                if (mRssi < -100) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "蓝牙信号差，请检查距离或障碍物", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_SCAN_FINISHED".equals(action)) {

            } else if ("com.bairuisheng.wxj.jsondemo.ACTION_SOCKET_CALLBACK".equals(action)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String callback = intent.getStringExtra("com.bairuisheng.wxj.jsondemo.EXTRA_CALLBACK");
                        // A network-failure callback shows a connection toast; a payload with
                        // result code 70 shows a bad-data toast and sets isError so the next
                        // report prompt is skipped.
                        if (callback.equals("com.bairuisheng.wxj.jsondemo.EXTRA_NETWORK_CONNECT_FAILED")) {
                            Toast.makeText(mActivity, "连接服务器失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                        } else if (callback.contains("result_code\":\"70\"")) {
                            Toast.makeText(mActivity, "心电数据异常，请重新测试", Toast.LENGTH_SHORT).show();
                            isError = true;
                        }
                    }
                });
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // If the phone's Bluetooth is switched off, the service turns it back on and the
                // permission flag is saved as true, which makes the ServiceConnection choose
                // enable on the next bind.
                if (blState == BluetoothAdapter.STATE_OFF) {
                    mBluetoothLeService.enableBluetooth(true);
                    settingManager.setBluetoothPermission(true);
                }
            }
        }
    };

    /**
     * Lists every action the receiver handles, plus the system Bluetooth state change; an action
     * left out here never reaches onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_GATT_RSSI");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_SCAN_FINISHED");
        intentFilter.addAction("com.bairuisheng.wxj.jsondemo.ACTION_SOCKET_CALLBACK");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /*
        消息收取器，更新UI
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Only what 10, sent by the timer task, is handled; the frame data is read from
                // the bundle, not from msg.obj.
                case 10:
                    drawSurface(bundle);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
