/*
 * Picks a layout from the stored style, wires the views and the shared confirm dialog, then on
 * each start checks location permission and GPS before any Bluetooth work. On API 23 and up, once
 * permission is held, openGPSSettings sends the user to the location settings if GPS is off.
 * Coming back with GPS still off shows the GPS confirm dialog, whose confirm reopens the settings
 * and whose cancel ends the process. A timer task ticks the Bluetooth service and, while drawing
 * is on and visible, packs DataManager's draw arrays into a message for mHandler. The service
 * connection keeps the Bluetooth service and sets its enabled state from the stored setting.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.base.ControlDialog;
import com.zaltavik.software.ecgcivilianversion.service.BluetoothLeService;
import com.zaltavik.software.ecgcivilianversion.util.DataManager;
import com.zaltavik.software.ecgcivilianversion.util.PopupWindowUtil;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import java.util.Timer;
import java.util.TimerTask;

public class NewActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener{

    /**
     * Request code for the permission request made in permissionManage.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 161;
    /**
     * Request code for the location settings screen, which onActivityResult matches to check GPS
     * again.
     */
    private static final int GPS_REQUEST_CODE = 162;
    private static final String TAG = NewActivity.class.getSimpleName();

    /**
     * The whole array goes to requestPermissions, so the user is asked for every entry in one
     * request, not only location.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    };

//load the view
    private ImageView im_rightTop;
    private ImageView im_leftBottom;
    private ImageView im_rightBottom;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private TextView tv_hr;
    private TextView tv_userName;
    private TextView tv_testProgress;
    private TextView tv_mainState;
    private TextView tv_mode;
//util
    private Context context;
    private ControlDialog controlDialog;
    private DataManager dataManager;
    private PopupWindowUtil popupWindowUtil;
    private SettingManager settingManager;
//identify
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
//field
    private boolean isDrawing;
    private boolean isDrawVisible;
    private Timer timer;
    private TimerTask timerTask;
//system
    private LocationManager locationManager;

//blueTooth
    private BluetoothLeService mBluetoothLeService;
// handler
private Handler mHandler = new Handler() {
    // The no-argument Handler is made during field setup, which runs on the main thread, so it
    // handles messages there. Every message, including the what 10 draw messages, falls to the
    // default branch and goes to the base handler.
    @Override
    public void handleMessage(Message msg) {
        msg.getData();
        switch (msg.what) {
        default:
            super.handleMessage(msg);
            break;
        }
    }
};

    /**
     * Cancels the old task before making a new one, so two tasks do not tick on the same timer.
     * The timer must already exist, because schedule is called on it.
     */
    private void initTimerTask() {
        if (timer != null && timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The service reference is null until onServiceConnected and again after
                // onServiceDisconnected, so the tick is skipped then.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.timerTask();
                }
                //add the draw function
           if(isDrawing&isDrawVisible){
               int[] drawArray=dataManager.getDrawArray();
                Message msg = mHandler.obtainMessage();
                // what 10 marks a draw message. The int array rides in obj, and the float arrays
                // for indices 0 to 6 go in the bundle under the keys msg, msg1 up to msg6.
                msg.what = 10;
                msg.obj = drawArray;
                float[] draw0 = dataManager.getDrawArrayH(0);
                float[] draw1 = dataManager.getDrawArrayH(1);
                float[] draw2 = dataManager.getDrawArrayH(2);
                float[] draw3 = dataManager.getDrawArrayH(3);
                float[] draw4 = dataManager.getDrawArrayH(4);
                float[] draw5 = dataManager.getDrawArrayH(5);
                float[] draw6 = dataManager.getDrawArrayH(6);
                Bundle bundle = new Bundle();
                bundle.clear();
                bundle.putFloatArray("msg", draw0);
                bundle.putFloatArray("msg1", draw1);
                bundle.putFloatArray("msg2", draw2);
                bundle.putFloatArray("msg3", draw3);
                bundle.putFloatArray("msg4", draw4);
                bundle.putFloatArray("msg5", draw5);
                bundle.putFloatArray("msg6", draw6);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            }//run
        };
        // The first run comes after 1000 ms. Timer.schedule with a period uses fixed delay, so
        // each later run starts 60 ms after the previous run began, about 16 runs a second.
        timer.schedule(timerTask, 1000, 60);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        settingManager=SettingManager.getInstance();
        // Only the night and youth style values choose a layout, and initView needs that layout
        // because it looks up its views by id.
        switch(settingManager.getStyle()){
            case SettingManager.STYLE_NIGHT:
                setContentView(R.layout.fragment_ecg_data_show_night);
                break;
            case SettingManager.STYLE_YOUTH:
                setContentView(R.layout.fragment_ecg_data_show_youth);
                break;
        }
        initUtil();
        initView();
    }

    private void initUtil(){
        // The dialog is a shared instance: initDialog binds it to this activity, and
        // setOnConfirmListener sets the listener for its answers.
        controlDialog=ControlDialog.getInstance();
        controlDialog.initDialog(context);
        controlDialog.setOnConfirmListener(new ControlDialog.OnConfirmListener() {
            @Override
            public void onNowState(String state) {

            }

            @Override
            public void onMec(String phone, String mec) {

            }

            @Override
            public void onConfirm(boolean isConfirm) {
                // The mode given to showConfirm decides what the answer means. Only the GPS mode
                // is handled here, and answers in other modes do nothing.
                switch(controlDialog.getConfirmMode()){
                    case ControlDialog.CONFIRM_GPS_OPEN:
                        if (isConfirm) {
                            openGPSSettings();
                        } else {
                            // Declining to turn on GPS ends the whole process, not just this
                            // activity.
                            System.exit(0);
                        }
                        break;
                }
            }

            @Override
            public void onDistance(String distance) {

            }
        });
        dataManager=DataManager.getInstance();
    }

    private void initView(){
        //init the view
        im_rightTop=(ImageView)findViewById(R.id.im_choice);
        im_rightTop.setOnClickListener(this);
        im_leftBottom=(ImageView)findViewById(R.id.im_left);
        im_leftBottom.setOnClickListener(this);
        im_rightBottom=(ImageView)findViewById(R.id.im_right);
        im_rightBottom.setOnClickListener(this);
        surfaceView=(SurfaceView)findViewById(R.id.sfv_map);
        surfaceHolder=surfaceView.getHolder();
        // Registering the activity makes surfaceCreated, surfaceChanged and surfaceDestroyed fire
        // on it.
        surfaceHolder.addCallback(this);
        tv_hr=(TextView)findViewById(R.id.tv_hr);
        tv_userName=(TextView)findViewById(R.id.tv_user_name);
        tv_mainState=(TextView)findViewById(R.id.tv_main_state);
        tv_mode=(TextView)findViewById(R.id.tv_mode);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so permission and GPS are checked again each time the activity
        // comes back to the front.
        permissionManage();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the GPS settings screen is handled. locationManager was set by
        // permissionManage in onStart before that screen could open.
        switch (requestCode) {
            case GPS_REQUEST_CODE:
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //gps no enable
                    controlDialog.showConfirm(ControlDialog.CONFIRM_GPS_OPEN);
                }
        }
    }

    /**
     * 权限管理
     */
    private void permissionManage() {
        // Fetched on every start; openGPSSettings and onActivityResult both read it.
        locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        // Below API 23 permissions are granted at install, so neither permission nor GPS is
        // checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 没有打开定位权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //打开定位权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) { //拒绝了授权的情况
                    //提示用户在设置界面去开启定位权限
                    Toast.makeText(this, "自Android 6.0开始需要打开位置权限才可以搜索到蓝牙设备", Toast.LENGTH_SHORT).show();
                }
                // The GPS check is not reached on this branch. It runs on a later start, once
                // permission is held.
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else {
                openGPSSettings();
            }
        }
    }

    /**
     * 未开启GPS时跳转到定位设置界面
     */
    private void openGPSSettings() {
        // Does nothing when the GPS provider is already on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//确保开启定位
            Toast.makeText(NewActivity.this, "请开启GPS！", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Started for a result, so onActivityResult can check GPS again on return.
            startActivityForResult(intent, GPS_REQUEST_CODE); //此为设置完成后返回到获取界面
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The LocalBinder cast holds only when the service runs in this process and returns
            // that binder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // A failed initialize is only logged, and the steps below still run.
            if (!mBluetoothLeService.initialize()) {
                Log.e("blueis", "Unable to initialize Bluetooth");
            }
            // When isEnableBluetooth is true, the argument follows getBluetoothPermission; when it
            // is false, the argument is true.
            if (mBluetoothLeService.isEnableBluetooth()) {
                if (!settingManager.getBluetoothPermission()) {
                    mBluetoothLeService.enableBluetooth(false);
                } else {
                    mBluetoothLeService.enableBluetooth(true);
                }
            } else {
                mBluetoothLeService.enableBluetooth(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the timer task skips its service tick.
            mBluetoothLeService = null;
        }
    };


}
