/*
 * Shows one bound device taken from the shared device list, picked by the "device_position" extra,
 * and lets the user rename it, unbind it, set it as default or view the accounts stored under its
 * "slave_user" entry. onCreate copies the device maps and then runs initView, initMenu and
 * initDeviceInfo, and every later handler reads that copy through the position field. Each change
 * is sent as a MySocketTask request. On result code "100" the callback reloads the device manager,
 * and the rename and unbind paths then close the screen. The model and firmware rows are filled in
 * later by a separate query started from initDeviceInfo.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.util.DevicesManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.MemoryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * description：设备管理
 */

public class DeviceManageActivity extends Activity {

    /**
     * Held so the anonymous listeners and callbacks can pass the activity to dialogs, adapters and
     * Toasts.
     */
    private Context context = this;
    private static final String TAG = DeviceManageActivity.class.getSimpleName();

    private ImageView im_infoReturn;
    private EditText et_deviceAlias;
    private TextView tv_deviceInfo;
    private TextView tv_softVersion;
    private TextView tv_hardVersion;
    private TextView tv_useMemoryPercent;
    private TextView tv_unUseMemoryPercent;
    private TextView tv_manageSlaveAccount;
    private TextView tv_setDefaultDevice;
    private TextView tv_deleteBond;
    private TextView tv_deviceSave;
    private TextView tv_unBound;

    private MemoryView memoryView;

    /**
     * Used only by getMemoryPercent.
     */
    private Random random;

    /**
     * Copy of the device maps taken in onCreate. Keys read here are device_mac, device_alias,
     * device_primary, device_default, device_effdate and slave_user. Nothing in this class
     * reassigns it after onCreate.
     */
    private List<Map<String, Object>> deviceList;
    private SimpleAdapter simpleAdapter;

    private View verifyView;
    /**
     * Holds the most recently opened dialog. The confirmation buttons dismiss whatever this field
     * holds when they are clicked.
     */
    private Dialog dialog;

    //设备在集合中的位置
    private int position;
    //内存占有百分比
    private int memoryPercent;

    //设备版本
    private static final String DEFAULT_HARD_VERSION = "设备型号：未知";
    /**
     * The default labels appear when the classify query returns 407. A returned value that
     * getDeviceVersion does not match leaves the row as the layout set it.
     */
    private static final String DEFAULT_SOFT_VERSION = "固件版本：未知";
    private static final String SOFT_VERSION_43 = "固件版本：V4.3";
    private static final String SOFT_VERSION_50 = "固件版本：V5.0";
    private static final String SINGLE_CHANNEL = "设备型号：单导版本";
    private static final String SIX_CHANNEL = "设备型号：六导版本";
    private static final String TEMP_CHANNEL = "设备型号：温度版本";

    private DevicesManager devicesManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout follows the stored style. The dialogs below choose their layouts by the same
        // two styles.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                setContentView(R.layout.slidingmenu_device_info_night);
                break;
            case SettingManager.STYLE_YOUTH:
                setContentView(R.layout.slidingmenu_device_info_youth);
                break;
        }
        random = new Random();
        // Index into deviceList, 0 when the extra is absent. Every later read uses it directly as
        // a list index.
        position = this.getIntent().getIntExtra("device_position", 0);
        devicesManager = DevicesManager.getInstance();
        // Copies the list structure but not the maps, so adds or removes in the manager's list do
        // not shift the indexes used here.
        deviceList = new ArrayList<Map<String, Object>>(devicesManager.getDevices());

        // initView and initMenu must run first, because initDeviceInfo writes into the alias field
        // and info rows that they look up.
        initView();
        initMenu();
        initDeviceInfo(position);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //没登录时，关闭页面
        if (SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")) {
            // This check runs only when the activity comes back from being stopped, not on first
            // creation. It compares the session id with a fixed value.
            finish();
        }
    }

    /**
     * 页面初始化，根据入参查找设备
     */
    private void initDeviceInfo(int position) {
        //初始化软固件版本和硬件版本
        getDeviceVersion((String) deviceList.get(position).get("device_mac"));
        //初始化设备别名和MAC
        et_deviceAlias.setText((String) deviceList.get(position).get("device_alias"));
        // The hint keeps the original alias, so saving with an empty field sends the old name back
        // (see the save handler).
        et_deviceAlias.setHint((String) deviceList.get(position).get("device_alias"));
        tv_deviceInfo.setText("设备MAC：" + deviceList.get(position).get("device_mac"));
        //已用内存占有百分比
        memoryPercent = Math.round(getMemoryPercent(1) * 100);
        //已用存储
        tv_useMemoryPercent = (TextView) DeviceManageActivity.this.findViewById(R.id.tv_use_memory);
        tv_useMemoryPercent.setText("已用存储：" + memoryPercent + "%");
        //剩余存储
        tv_unUseMemoryPercent = (TextView) DeviceManageActivity.this.findViewById(R.id.tv_unuse_memory);
        tv_unUseMemoryPercent.setText("剩余存储：" + (100 - memoryPercent) + "%");
        memoryView = (MemoryView) DeviceManageActivity.this.findViewById(R.id.memory_view);
        // The used share becomes a sweep angle. For a reading of 0.374, memoryPercent is
        // round(37.4) = 37, the labels show 37% and 63%, and the angle is 37 * 360 / 100 = 133
        // after integer division.
        memoryView.setAngle(memoryPercent * 360 / 100);
    }

    private void initView() {
        //返回用户中心按钮
        im_infoReturn = (ImageView) findViewById(R.id.im_device_imfo_return);
        // Only finishes the activity; no result is returned to the caller.
        im_infoReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //管理从账号
        tv_manageSlaveAccount = (TextView) findViewById(R.id.tv_manager_slave_account);
        tv_manageSlaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSlaveAccount();
            }
        });
        //绑定意外
        if (position < 0) {
            tv_manageSlaveAccount.setVisibility(View.GONE);
        }
        //从账号不能管理绑定账号
        if (deviceList.get(position).get("device_primary").equals("从")) {
            // Hides account management when this user holds the device as a secondary ("从")
            // binding. The same map value drives the Y/N primary flag sent with updates.
            tv_manageSlaveAccount.setVisibility(View.GONE);
        }
        //设为默认设备
        tv_setDefaultDevice = (TextView) findViewById(R.id.tv_device_set_default);
        // Uses the position field at click time. defaultInfo skips the request if the device is
        // already marked default.
        tv_setDefaultDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultInfo(position);
            }
        });
    }

    private void initMenu() {
        //设备备注名称
        et_deviceAlias = (EditText) findViewById(R.id.et_device_alias);
        // Shows the cursor only once the field is touched. Returning false lets the EditText still
        // run its normal touch handling.
        et_deviceAlias.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    et_deviceAlias.setCursorVisible(true);
                }
                return false;
            }
        });
        //设备基本信息
        tv_deviceInfo = (TextView) findViewById(R.id.tv_device_info);
        //设备软固件版本
        tv_softVersion = (TextView) findViewById(R.id.tv_device_soft_version);
        //设备硬件版本
        tv_hardVersion = (TextView) findViewById(R.id.tv_device_hard_version);
        //修改设备备注名称
        tv_deviceSave = (TextView) findViewById(R.id.tv_device_save);
        tv_deviceSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //别名为空时使用原别名
                String alias;
                // An empty field falls back to the hint, which initDeviceInfo set to the current
                // alias, so clearing the field and saving resends the old name.
                if (et_deviceAlias.getText().toString().equals("")) {
                    alias = et_deviceAlias.getHint().toString();
                } else {
                    alias = et_deviceAlias.getText().toString();
                }
                // The request is sent even when the alias is unchanged.
                updateDeviceInfo((String) deviceList.get(position).get("device_mac"), alias);
            }
        });
        //解除绑定
        tv_deleteBond = (TextView) findViewById(R.id.tv_delete_bond);
        tv_deleteBond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unbinding goes through a yes/no dialog, and only its yes button calls
                // deleteInfo.
                dialogVerify(position);
            }
        });
    }

    /**
     * 显示从账号
     */
    private void dialogSlaveAccount() {
        // The dialog is shown before its content is built. setContentView at the end puts the
        // inflated list into it.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                view = inflater.inflate(R.layout.dialog_slave_account_list_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                view = inflater.inflate(R.layout.dialog_slave_account_list, null);
                break;
        }
        ListView listView = (ListView) view.findViewById(R.id.lv_slave_account);
        List<Map<String, Object>> slaveAccountList = new ArrayList<>();
        //查从账号
        List<String> slaveUser = (List<String>) deviceList.get(position).get("slave_user");
        // The adapter shows the toString of each entry in the "slave_user" list, in
        // tv_slave_account_name of the item layout for the current style.
        ArrayAdapter adapter = null;
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                adapter = new ArrayAdapter(context,
                        R.layout.item_slave_account_night, R.id.tv_slave_account_name, slaveUser);
                break;
            case SettingManager.STYLE_YOUTH:
                adapter = new ArrayAdapter(context,
                        R.layout.item_slave_account, R.id.tv_slave_account_name, slaveUser);
                break;
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        dialog.setContentView(view);
    }

    /**
     * 两次确认
     */
    private void dialogVerify(final int position) {
        // Reassigns the shared dialog field. The yes and no handlers dismiss that field, which is
        // this dialog unless another one is opened in the meantime.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                view = inflater.inflate(R.layout.dialog_device_verify_night, null);
                break;
            case SettingManager.STYLE_YOUTH:
                view = inflater.inflate(R.layout.dialog_device_verify_youth, null);
                break;
        }
        dialog.setContentView(view);
        TextView tv_yes = (TextView) view.findViewById(R.id.tv_verify_yes);
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteInfo only starts the request, so the dialog closes at once and the outcome
                // arrives later as a Toast.
                deleteInfo(position);
                dialog.dismiss();
            }
        });
        TextView tv_no = (TextView) view.findViewById(R.id.tv_verify_no);
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改设备别名
     */
    private void updateDeviceInfo(String deviceMac, String deviceAlias) {
        // The effective time sent is the moment of saving, taken from FormatCast.getFullDate.
        // deleteInfo instead resends the stored device_effdate.
        MySocketTask mySocketTask = new MySocketTask();
        // Request fields in order: session id, phone number, MAC, alias, primary flag, effective
        // time, expiry time, each followed by "=". The primary flag stays as the device has it.
        mySocketTask.execute("1", "userBind", "update",
                SettingManager.getInstance().getSessionId(), "=",
                SettingManager.getInstance().getPhoneNo(), "=",
                deviceMac, "=", deviceAlias, "=",
                deviceList.get(position).get("device_primary").equals("主") ? "Y" : "N", "=", FormatCast.getFullDate(), "=", "20500101000000", "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {

                // On success the manager reloads its device list and the screen closes. Any other
                // code shows the server's own message.
                if (result.getResult_code().equals("100")) {
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                    devicesManager.initDevicesManager();
                    finish();
                } else {
                    Toast.makeText(context, result.getResult_msg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 删除设备
     */
    private void deleteInfo(int position) {
        //失效时间
        String overdue = "20170101000000";

        // Maps the stored role to the flag: 主 becomes Y and anything else becomes N. Unbinding
        // therefore keeps the role and changes only the expiry.
        String primary;
        if (deviceList.get(position).get("device_primary").equals("主")) {
            primary = "Y";
        } else {
            primary = "N";
        }

        MySocketTask mySocketTask = new MySocketTask();
        // This is the same userBind update as a rename, but it resends the stored alias and
        // effective date and replaces the expiry with the overdue value above.
        mySocketTask.execute("1", "userBind", "update",
                SettingManager.getInstance().getSessionId(), "=",
                SettingManager.getInstance().getPhoneNo(), "=",
                (String) deviceList.get(position).get("device_mac"), "=",
                (String) deviceList.get(position).get("device_alias"), "=",
                primary, "=",
                (String) deviceList.get(position).get("device_effdate"), "=",
                overdue, "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                if (result.getResult_code().equals("100")) {
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                    devicesManager.initDevicesManager();
                    finish();
                } else {
                    // Any code other than 100 is reported as a network failure, and the server's
                    // message is not shown.
                    Toast.makeText(context, "连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 设为默认设备
     */
    private void defaultInfo(final int position) {
        // The check reads device_default from the copied map, so only a device already labelled
        // 默认设备 there skips the request.
        if (deviceList.get(position).get("device_default").equals("默认设备")) {
            Toast.makeText(context, "设备已是默认设备", Toast.LENGTH_SHORT).show();
        } else {
            MySocketTask mySocketTask = new MySocketTask();
            mySocketTask.execute("1", "defaultDevice", "update",
                    SettingManager.getInstance().getSessionId(), "=",
                    (String) deviceList.get(position).get("device_mac"), "=");
            mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                @Override
                public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                    // Unlike the rename and unbind updates, success here keeps the screen open and
                    // only reloads the manager.
                    if (result.getResult_code().equals("100")) {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                        devicesManager.initDevicesManager();
                    } else {
                        Toast.makeText(context, "连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * 查询设备型号及版本
     */
    private void getDeviceVersion(String deviceMac) {
        MySocketTask mySocketTask = new MySocketTask();
        // Only the MAC is sent. The reply arrives as rows of field name/value pairs.
        mySocketTask.execute("1", "deviceClassify", "get", deviceMac, "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                //407为设备信息为空
                if (result.getResult_code().equals("407")) {
                    // Both rows fall back to the unknown labels.
                    tv_softVersion.setText(DEFAULT_SOFT_VERSION);
                    tv_hardVersion.setText(DEFAULT_HARD_VERSION);
                } else {
                    // Any other code is read as data. Every row is scanned, and each protoversion
                    // or dataform field sets its own row. A later match overwrites an earlier one,
                    // and an unlisted value leaves the row unchanged.
                    for (List<ServerResultInfo.DataBean> dataBeans : result.getData()) {
                        for (ServerResultInfo.DataBean dataBean : dataBeans) {
                            //固件版本
                            if (dataBean.getField_name().equals("protoversion")) {
                                String protoVersion = dataBean.getField_value();
                                switch (protoVersion) {
                                    case "4.3":
                                        tv_softVersion.setText(SOFT_VERSION_43);
                                        break;
                                    case "5.0":
                                        tv_softVersion.setText(SOFT_VERSION_50);
                                        break;
                                }
                            }
                            //设备型号
                            if (dataBean.getField_name().equals("dataform")) {
                                String dataForm = dataBean.getField_value();
                                switch (dataForm) {
                                    case "six":
                                        tv_hardVersion.setText(SIX_CHANNEL);
                                        break;
                                    // The value is matched exactly as the server spells it. Any
                                    // other spelling falls through and leaves the row unchanged.
                                    case "singal":
                                        tv_hardVersion.setText(SINGLE_CHANNEL);
                                        break;
                                    case "tem":
                                        tv_hardVersion.setText(TEMP_CHANNEL);
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 设备内存占用百分比
     */
    private float getMemoryPercent(int position) {
        //假数据
        return random.nextFloat();
    }

    /**
     * 触发返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听到返回按钮点击事件
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Finishes on the first back press only. Repeated key events from holding the key are
            // not handled here, and every event is still passed to super.
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
