/*
 * A bound service that owns one GATT connection to an ECG device and reports everything through
 * broadcasts limited to this package. Callers bind, call initialize, then connect; once services
 * are discovered, notifications on the receive characteristic are enabled, and each notified value
 * is broadcast as ACTION_DATA_AVAILABLE. Commands arrive as hex strings, are decoded to bytes and
 * pass through one queue with at most one GATT write in flight; the write or descriptor callback
 * frees the slot for the next command. After connect, an unexpected disconnect triggers
 * reconnection until onUnbind or setIsKeepConnect(false) clears the flag. dataCallBack uploads
 * pages in the background, and an external timer drives periodic RSSI reads.
 */
package com.zaltavik.software.ecgcivilianversion.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.myapi.RequistCommand;
import com.zaltavik.software.ecgcivilianversion.adapter.MyDataSocketTask;
import com.zaltavik.software.ecgcivilianversion.entry.server.CommandInfo;
import com.google.gson.Gson;

import java.util.LinkedList;

/**
 * 蓝牙服务：连接心电设备(GATT)，命令写入fff2，fff1的通知以广播发给本应用，数据页上传到数据端口
 */
public class BluetoothLeService extends Service {

    /**
     * Receivers must register for these exact action strings, because broadcastUpdate delivers
     * only within this package.
     */
    public final static String ACTION_GATT_CONNECTED = "com.bairuisheng.wxj.jsondemo.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.bairuisheng.wxj.jsondemo.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bairuisheng.wxj.jsondemo.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.bairuisheng.wxj.jsondemo.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_RSSI = "com.bairuisheng.wxj.jsondemo.ACTION_GATT_RSSI";
    public final static String ACTION_SOCKET_CALLBACK = "com.bairuisheng.wxj.jsondemo.ACTION_SOCKET_CALLBACK";
    public final static String EXTRA_DATA = "com.bairuisheng.wxj.jsondemo.EXTRA_DATA";
    public final static String EXTRA_RSSI = "com.bairuisheng.wxj.jsondemo.EXTRA_RSSI";
    public final static String EXTRA_CALLBACK = "com.bairuisheng.wxj.jsondemo.EXTRA_CALLBACK";
    /**
     * Sent as the EXTRA_CALLBACK value itself, not used as a key, when the upload returned no
     * result.
     */
    public final static String EXTRA_NETWORK_CONNECT_FAILED = "com.bairuisheng.wxj.jsondemo.EXTRA_NETWORK_CONNECT_FAILED";

    /**
     * timerTask reads RSSI on every 50th call; at one call per 60 ms, that is 50 × 60 = 3000 ms.
     */
    private static final int RSSI_PERIOD = 50;//timerTask每60ms一次，约3秒读一次信号强度

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set during service discovery and cleared by close; writeCommand drops every command while
     * this is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Remembered so that reConnect can dial the same device again.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set by connect and cleared by onUnbind or setIsKeepConnect; it decides whether a disconnect
     * triggers reconnection.
     */
    private boolean isKeepConnect;
    private boolean isTesting;
    private int timerCount;
    // 写队列：上一次写入完成(onCharacteristicWrite)后再写下一条
    private final LinkedList<byte[]> writeQueue = new LinkedList<>();
    /**
     * True while one descriptor or characteristic write waits for its callback; read and written
     * only under writeQueue's lock.
     */
    private boolean isWriting;

    /**
     * Lets clients in the same process get the service object directly from the binder that onBind
     * returns.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared first so that no reconnect starts once the last client has gone.
        isKeepConnect = false;
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Service discovery sets up the write characteristic and the notifications; until
                // it finishes, commands are dropped.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
                // 意外断开时重连
                if (isKeepConnect && gatt == mBluetoothGatt) {
                    reConnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(RequistCommand.UUID_SERVICE);
            // If the device lacks the expected service or receive characteristic, the method
            // returns without broadcasting services-discovered, so listeners never hear of it.
            if (service == null || service.getCharacteristic(RequistCommand.UUID_DATA_RECEIVE) == null) {
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(RequistCommand.UUID_DATA_RECEIVE);
            // May be null when the device has no send characteristic; writeCommand and nextWrite
            // then do nothing.
            mWriteCharacteristic = service.getCharacteristic(RequistCommand.UUID_DATA_SEND);
            // 打开fff1的通知，描述符写完之前命令先排队
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(RequistCommand.UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Marks the queue busy, so commands queued in the meantime wait for
                // onDescriptorWrite; Android runs only one GATT operation at a time.
                synchronized (writeQueue) {
                    isWriting = true;
                }
                // A refused write gets no callback, so the busy flag is released here by hand.
                if (!gatt.writeDescriptor(descriptor)) {
                    onWriteDone();
                }
            }
            // Broadcast whether or not the descriptor exists and whether or not its write
            // succeeded.
            broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so a failed descriptor write still frees the queue.
            onWriteDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not checked here either; each completed write, successful or not,
            // moves the queue on.
            onWriteDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            broadcastUpdate(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Intent intent = new Intent(ACTION_GATT_RSSI);
            // Carries the RSSI in dBm as reported, without checking the status.
            intent.putExtra(EXTRA_RSSI, rssi);
            broadcastUpdate(intent);
        }
    };

    private void broadcastUpdate(Intent intent) {
        // Delivery is limited to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The adapter is looked up only once; this returns false on hardware without Bluetooth, and
     * then connect returns false and enableBluetooth does nothing.
     */
    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    public boolean isEnableBluetooth() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //打开或关闭手机蓝牙
    public void enableBluetooth(boolean isEnable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (isEnable) {
            // The radio change happens asynchronously, and this method does not wait for it.
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        mBluetoothDeviceAddress = address;
        isKeepConnect = true;
        // autoConnect is false, so this is a direct connection attempt; getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Closes the old GATT, which discards queued commands, and then connects to the last address;
     * if no address was ever set, connect returns false.
     */
    public void reConnect() {
        close();
        connect(mBluetoothDeviceAddress);
    }

    /**
     * This only asks the link to drop: with isKeepConnect still true, the disconnect callback
     * reconnects, so callers who want the link to stay down call setIsKeepConnect(false) first.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        // The field is nulled before the GATT is closed, so a later disconnect callback fails the
        // gatt == mBluetoothGatt check and starts no reconnect.
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        synchronized (writeQueue) {
            // Pending commands are discarded, not carried over to the next connection.
            writeQueue.clear();
            isWriting = false;
        }
        if (gatt != null) {
            gatt.close();
        }
    }

    public void setIsKeepConnect(boolean isKeepConnect) {
        this.isKeepConnect = isKeepConnect;
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public void writeCommand(int command) {
        // CommandInfo turns the numeric command into a hex string, which then follows the same
        // path as a string command.
        writeCommand(CommandInfo.getRealQuest(command));
    }

    public void writeCommand(String command) {
        // Commands shorter than four hex digits (two bytes) are ignored.
        if (mWriteCharacteristic == null || command == null || command.length() < 4) {
            return;
        }
        synchronized (writeQueue) {
            // Hex is decoded when the command is queued, so "AA01" becomes two bytes, and invalid
            // hex throws out of writeCommand.
            writeQueue.add(FormatCast.getHexBytes(command));
        }
        // Sends at once only if nothing is in flight; otherwise the next write callback picks the
        // command up.
        nextWrite();
    }

    private void onWriteDone() {
        // The shared completion path for descriptor and characteristic writes: it frees the slot
        // and then starts the next queued write.
        synchronized (writeQueue) {
            isWriting = false;
        }
        nextWrite();
    }

    private void nextWrite() {
        // Both fields are read into locals once, so a concurrent close cannot null them between
        // the check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
        byte[] bytes;
        synchronized (writeQueue) {
            if (isWriting || writeQueue.isEmpty() || gatt == null || characteristic == null) {
                return;
            }
            // Commands leave the queue in the order they were queued.
            bytes = writeQueue.poll();
            // The slot is claimed inside the lock, so two threads cannot both start a write.
            isWriting = true;
        }
        characteristic.setValue(bytes);
        // A refused write gets no callback, so the slot is freed here, and that command is lost;
        // the rest of the queue waits for the next writeCommand or write callback.
        if (!gatt.writeCharacteristic(characteristic)) {
            //写入失败则丢弃这条命令
            synchronized (writeQueue) {
                isWriting = false;
            }
        }
    }

    /**
     * 每一页数据在后台上传到数据端口，结果以ACTION_SOCKET_CALLBACK广播
     */
    public void dataCallBack(byte[] page) {
        // Each page gets its own task, and the thread pool runs tasks in parallel, so replies may
        // arrive in a different order from the pages.
        MyDataSocketTask task = new MyDataSocketTask();
        task.setTaskCallBack(new MyDataSocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerResultInfo serverResultInfo) {
                Intent intent = new Intent(ACTION_SOCKET_CALLBACK);
                // The extra holds either the reply re-serialized as JSON or the
                // EXTRA_NETWORK_CONNECT_FAILED string, so receivers compare it with that constant
                // before parsing.
                intent.putExtra(EXTRA_CALLBACK, serverResultInfo == null ? EXTRA_NETWORK_CONNECT_FAILED : new Gson().toJson(serverResultInfo));
                broadcastUpdate(intent);
            }
        });
        // 页数组会被DataManager复用，先复制
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page.clone());
    }

    public boolean isTesting() {
        return isTesting;
    }

    public void setTesting(boolean testing) {
        isTesting = testing;
    }

    /**
     * 定时器线程每60ms调用：空闲时定期读取信号强度
     */
    public void timerTask() {
        // Counts every call, so reads happen on calls 50, 100, 150 and so on.
        timerCount++;
        BluetoothGatt gatt = mBluetoothGatt;
        // Skips the read when there is no connection or before service discovery has set the write
        // characteristic.
        if (timerCount % RSSI_PERIOD != 0 || gatt == null || mWriteCharacteristic == null) {
            return;
        }
        synchronized (writeQueue) {
            // A read is also skipped while a write is pending, because it would be a second GATT
            // operation; that tick's read is lost rather than retried.
            if (isWriting) {
                return;
            }
        }
        gatt.readRemoteRssi();
    }
}
