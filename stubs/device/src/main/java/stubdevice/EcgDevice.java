// Stand-in for the ECG device: the BLE heart monitor (service fff0) behind Robolectric's shadow Bluetooth.
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Answers the commands written to fff2 the way command.json decodes them, and while transmitting
 * notifies 20-byte frames (FD FE + six 24-bit samples) of a synthetic PQRST ECG on fff1.
 * Answers run on the main looper; emit(n) pushes frames at once.
 */
public class EcgDevice {
    public static final int STANDBY = 0;      // 设备状态 00 待机
    public static final int READY = 1;        // 01 就绪
    public static final int TRANSMITTING = 2; // 02 传输

    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int ZERO = 0x800000;         // 0 mV
    static final double COUNTS_PER_MV = 20972;

    private final String mac;
    private final boolean sixLead;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random noise = new Random(7);
    private final List<String> commands = new ArrayList<>();
    private final int heartRate;
    private int battery = 40000;
    private int state = STANDBY;
    private boolean present = true;
    private long sample;                       // samples sent per channel
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;

    /** Listens for connectGatt to this MAC on the default adapter; heartRate in bpm. */
    public EcgDevice(String mac, int heartRate, boolean sixLead) {
        this.mac = mac;
        this.heartRate = heartRate;
        this.sixLead = sixLead;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                .setGattConnectionInterceptor(this::accept);
    }

    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        shadow.setRssi(-60);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app));
        gatt = newGatt;
        connectLater();
    }

    private void connectLater() {
        final BluetoothGatt g = gatt;
        handler.post(() -> {
            if (present && g == gatt && !shadowOf(g).isClosed() && !shadowOf(g).isConnected()) {
                shadowOf(g).notifyConnection(mac);
            }
        });
    }

    /** Passes the shadow's callbacks to the app and sees every command the app writes to fff2. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] command = c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            handler.post(() -> handle(command));
        }
    }

    // 按command.json回答命令：头两字节为命令码，之后为answerlen字节
    private void handle(byte[] cmd) {
        if (cmd.length < 2) {
            return;
        }
        commands.add(hex(cmd));
        int code = ((cmd[0] & 0xff) << 8) | (cmd[1] & 0xff);
        switch (code) {
            case 0xE810: // 状态查询: 设备状态 + 电量(2字节)
                answer(code, state, battery >> 8, battery);
                break;
            case 0xE823: // 开始采集 → 就绪
                state = READY;
                answer(code, 0);
                break;
            case 0xE820: // 实时传输: 就绪后才能开始
                if (state == STANDBY) {
                    answer(code, 1);
                } else {
                    state = TRANSMITTING;
                    answer(code, 0);
                }
                break;
            case 0xE822: // 停止采集 → 待机
                state = STANDBY;
                answer(code, 0);
                break;
            case 0xE841: // 装订用户ID → 成功
                answer(code, 0);
                break;
        }
    }

    private void answer(int code, int... payload) {
        byte[] value = new byte[2 + payload.length];
        value[0] = (byte) (code >> 8);
        value[1] = (byte) code;
        for (int i = 0; i < payload.length; i++) {
            value[2 + i] = (byte) payload[i];
        }
        notifyApp(value);
    }

    private void notifyApp(byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        notifyChar.setValue(value);
        app.onCharacteristicChanged(gatt, notifyChar, value);
    }

    /** Notifies n sample frames now if transmitting; returns how many were sent. */
    public int emit(int frames) {
        if (state != TRANSMITTING || gatt == null || !shadowOf(gatt).isConnected()) {
            return 0;
        }
        for (int f = 0; f < frames; f++) {
            byte[] frame = new byte[20];
            frame[0] = (byte) 0xFD;
            frame[1] = (byte) 0xFE;
            for (int i = 0; i < 6; i++) {
                double mv;
                if (sixLead) {
                    // 两通道交替: 偶数为I导联, 奇数为II导联
                    mv = (i % 2 == 0 ? 0.7 : 1.0) * ecg(sample);
                    if (i % 2 == 1) {
                        sample++;
                    }
                } else {
                    mv = ecg(sample++);
                }
                int v = ZERO + (int) Math.round((mv + (noise.nextDouble() - 0.5) * 0.02) * COUNTS_PER_MV);
                frame[2 + 3 * i] = (byte) (v >> 16);
                frame[3 + 3 * i] = (byte) (v >> 8);
                frame[4 + 3 * i] = (byte) v;
            }
            notifyApp(frame);
        }
        return frames;
    }

    // 合成心电(mV)：P、Q、R、S、T五个高斯波，100Hz采样
    private double ecg(long n) {
        double period = 60.0 / heartRate;
        double t = (n / 100.0) % period;
        double mv = 0;
        for (int k = -1; k <= 1; k++) {
            double x = t + k * period;
            mv += wave(x, 0.04, 0.025, 0.15) + wave(x, 0.17, 0.008, -0.10) + wave(x, 0.20, 0.010, 1.0)
                    + wave(x, 0.23, 0.008, -0.60) + wave(x, 0.48, 0.050, 0.30);
        }
        return mv;
    }

    private static double wave(double x, double center, double width, double amplitude) {
        double d = (x - center) / width;
        return amplitude * Math.exp(-d * d / 2);
    }

    /** false: the device goes out of range (link drops, new connections wait); true: it comes back. */
    public void setPresent(boolean present) {
        this.present = present;
        if (gatt == null) {
            return;
        }
        if (!present && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
        } else if (present) {
            connectLater();
        }
    }

    /** Raw battery count sent in the state answer (5 digits; 40000 shows 80%). */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /** Answers the phone's LE scans with its advert: flags, service fff0, then maker data ending in 03 and the battery count. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] advert = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, 12, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0,
                3, (byte) (battery >> 8), (byte) battery};
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(adapter.getRemoteDevice(mac), -60, advert);
        }
    }

    public int getState() {
        return state;
    }

    /** Every command received, as uppercase hex, oldest first. */
    public List<String> getCommands() {
        return commands;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
