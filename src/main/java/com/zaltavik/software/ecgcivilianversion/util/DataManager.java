/*
 * Buffers an ECG device's Bluetooth packets into drawing rings and fixed-size upload pages, and
 * tracks the device's state from its text answers. writeDataManager is the entry point. Headed
 * packets are split into 24-bit samples, and each sample goes through drawECG, into the ECGData
 * ring and into whichever of two alternating data pages is filling. Unheaded packets either
 * complete a split packet or are a command answer handed to deviceState. A completed page is
 * stamped with page counters and an MD5 by getSendDataPage and pushed through AnswerCallback. The
 * singleton's state is shared by all callers without locking, and initDataManager reallocates the
 * pages, so header setters such as setClientID and setHrs only stick when called after it.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.os.CountDownTimer;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.myapi.EcgCount;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.entry.server.CommandInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * Connection codes, a group apart from the STATE_ values below even though the value 1 appears
     * in both.
     */
    public static final int UNCONNECTED = 1;
    public static final int CONNECTED = 0;
    /**
     * Values held in deviceState. deviceState() moves between them on status answers,
     * writeDataManager moves GATHER to TRANSMITTING on the first sample packet, and transportState
     * moves TRANSMITTING to TRANSMITTING_BREAK when samples stop arriving.
     */
    public static final int STATE_UNKNOWN = 1;
    public static final int STATE_KNOWN = 2;
    public static final int STATE_INIT = 3;
    public static final int STATE_USER_UN_BOND = 4;
    public static final int STATE_USER_BOND = 5;
    public static final int STATE_GATHER = 6;
    public static final int STATE_GATHER_SURE = 7;
    public static final int STATE_TRANSMITTING=8;
    public static final int STATE_TRANSMITTING_BREAK=9;
    public static final int STATE_STOP_GATHER=10;
    public static final int STATE_STOP_GATHER_SURE=11;
    //  初始化项目基础数据
    private static final byte[] HUNDRED_MODE = {0x30, 0x30};
    /**
     * ASCII digit pairs written to header bytes 0 and 1 of each upload page; only the second byte
     * differs between modes, and the two distance modes reuse the codes of modes 0 and 1.
     */
    private static final byte[] DOUBLE_HUNDRED_MODE = {0x30, 0x31};
    private static final byte[] THOUSAND_MODE = {0x30, 0x32};
    private static final byte[] DOUBLE_THOUSAND_MODE = {0x30, 0x33};
    private static final byte[] HUNDRED_DISTANCE_MODE = {0x30,0x30};
    private static final byte[] DOUBLE_HUNDRED_DISTANCE_MODE = {0x30,0x31};
    /**
     * Copied from GatherArgumentsSetting on every initDataManager call and only read back through
     * getTestMode.
     */
    private int testMode = 0;
    // 页标题
    private int pageNumber = 0;
    /**
     * pageNumber is the target page count; nowPageNumber is the completed page count, set in
     * getSendDataPage as byteNumber divided by the page length.
     */
    private int nowPageNumber = 0;
    // 用于绘图的数据
    private int pageSize = 300;
    /**
     * Ring of the newest cacheSize raw 24-bit samples, written at subscript % cacheSize; pageSize
     * is how many of them one drawing window returns.
     */
    private int[] ECGData;

    /**
     * Length of every ring; setBaseNumber's 200-sample window and drawECG's look-back of one or
     * two samples rely on it being larger than those spans.
     */
    private int cacheSize = 600;
    /**
     * In channelMode 1 the first two rings hold the filtered alternate samples and the other four
     * are combinations of them, all indexed by subscriptHalf % cacheSize.
     */
    private float[] firstChannel;
    private float[] secondChannel;
    private float[] thirdChannel;
    private float[] fourthChannel;
    private float[] fifthChannel;
    private float[] sixthChannel;
    // 心率图数据
    private float[] ECGDataHighPassed;
    // 下标数
    private int subscript;
    /**
     * subscript counts every stored sample and never wraps; subscriptHalf counts completed sample
     * pairs in channelMode 1.
     */
    private int subscriptHalf;
    private String userId = "BBBBBBBBBBBBBBBBBB";
    /**
     * Twenty-byte buffer whose bytes 2..19 are filled by setUserIds; bytes 0 and 1 keep their
     * default.
     */
    private byte[] userIds = new byte[20];
    /**
     * fragment, fragmentLength and isWaiting hold a headed packet that arrived short until
     * writeDataManager sees the next packet.
     */
    private int fragmentLength;
    /**
     * Used only by transportState to notice that subscript stopped moving between polls.
     */
    private int lastSubscript = 0;
    private int stalledPolls = 0;
    private byte[] fragment = new byte[20];
    /**
     * Level from EcgCount.getPower, refreshed on each status answer; a value below 15 triggers
     * onPowerLow.
     */
    private int power = 100;
    /**
     * Header length of each upload page; data bytes start at this offset in both send pages.
     */
    private int pageTitleNumber = 156;
    /**
     * Running sum behind setBaseNumber's moving average.
     */
    private long sumData = 0;
    /**
     * Copied into header bytes 20..43 by initSendDataPage and used as the key for
     * SettingManager.setPower.
     */
    private String deviceId = "88:88:88:88:88:88";
    /**
     * Two characters cut from the latest status answer and compared with the standby and ready
     * words in deviceState.
     */
    private String deviceGatherState = "未知";
    private String gatherDate;
    private String phoneNumber = "";
    private String mecNumber;
    private boolean isMec;
    /**
     * Moving average of raw samples, reset to 0x800000, which is 2^23, the midpoint of the
     * unsigned 24-bit range.
     */
    private long baseNumber;
    /**
     * With 1 the stream interleaves two channels: drawECG splits samples by parity, and
     * writeDataManager announces a page every 6000 bytes instead of 3000.
     */
    private int channelMode;
    private int animalHeat;
    private boolean isWaiting;
    private int deviceState;
    private int kilometer;
    private long lastDate;

    /**
     * 最原始的DateManager构造函数
     */
    private DataManager() {
        // Defaults to mode 0 with 90, giving 3000-byte pages and a target of 90 pages until a
        // caller reinitialises.
        initDataManager(0, 90, false);
    }


    /**
     * @param mode 0为百米,1为双百米,2为千米
     * @param time 具体的分钟数
     */
    public void initDataManager(int mode, int time, boolean isMec) {
        //    当前正在的进行的是什么模测试
        testMode = GatherArgumentsSetting.getInstance().getTimeMode();
        isOneFull = false;
        this.isMec = isMec;
        // Page size follows the parity of mode: even modes use 3000-byte data pages, odd modes
        // 6000, each send page adding the 156-byte header in front.
        if (mode % 2 == 0) {
            dataPageOne = new byte[3000];
            dataPageTwo = new byte[3000];
            sendDataPageOne = new byte[pageTitleNumber + 3000];
            sendDataPageTwo = new byte[pageTitleNumber + 3000];
        } else {
            dataPageOne = new byte[6000];
            dataPageTwo = new byte[6000];
            sendDataPageOne = new byte[pageTitleNumber + 6000];
            sendDataPageTwo = new byte[pageTitleNumber + 6000];
        }
        sendDataPageOne[0] = HUNDRED_MODE[0];
        sendDataPageTwo[0] = HUNDRED_MODE[0];
        // Modes 2 and 3 multiply time by 10, so mode 2 with 9 gives a target of 90 pages; modes 0,
        // 1, 4 and 5 use time as given. Any other mode keeps the previous pageNumber and leaves
        // header byte 1 at zero.
        switch (mode) {
            case 0:
                sendDataPageOne[1] = HUNDRED_MODE[1];
                sendDataPageTwo[1] = HUNDRED_MODE[1];
                pageNumber = time;
                break;
            case 1:
                sendDataPageOne[1] = DOUBLE_HUNDRED_MODE[1];
                sendDataPageTwo[1] = DOUBLE_HUNDRED_MODE[1];
                pageNumber = time;
                break;
            case 2:
                sendDataPageOne[1] = THOUSAND_MODE[1];
                sendDataPageTwo[1] = THOUSAND_MODE[1];
                pageNumber = time * 10;
                break;
            case 3:
                sendDataPageOne[1] = DOUBLE_THOUSAND_MODE[1];
                sendDataPageTwo[1] = DOUBLE_THOUSAND_MODE[1];
                pageNumber = time * 10;
                break;
            case 4:
                sendDataPageOne[1] = HUNDRED_DISTANCE_MODE[1];
                sendDataPageTwo[1] = HUNDRED_DISTANCE_MODE[1];
                pageNumber = 1 * time;
                break;
            case 5:
                sendDataPageOne[1] = DOUBLE_HUNDRED_DISTANCE_MODE[1];
                sendDataPageTwo[1] = DOUBLE_HUNDRED_DISTANCE_MODE[1];
                pageNumber = 1 * time;
                break;
            default:
                break;
        }
        // Copies userId and deviceId into the header now, so later calls to setUserID or
        // setDeviceId only reach the pages on the next initDataManager.
        initSendDataPage();
        Log.e("userId", userId);
        ECGData = new int[cacheSize];
        firstChannel = new float[cacheSize];
        secondChannel = new float[cacheSize];
        thirdChannel = new float[cacheSize];
        fourthChannel = new float[cacheSize];
        fifthChannel = new float[cacheSize];
        sixthChannel = new float[cacheSize];
        ECGDataHighPassed = new float[cacheSize];
        isWaiting = false;
        isOneFull = false;
        // Page fill, sample index and moving average all start over, so in channelMode 0 the first
        // page is announced after 1000 fresh samples.
        baseNumber = 0x800000;
        nowPageNumber = 0;
        byteNumber = 0;
        sumData = 0;
        subscript = 0;
        subscriptHalf = 0;
        // Must follow the allocation above because it writes the timestamp straight into both send
        // pages.
        setGatherDate();
    }

    /**
     * Moving average of the newest up to 200 samples, run after the sample is stored. For
     * subscript 9 it divides the plain sum by 10; for subscript 250 it drops ECGData[50] from the
     * sum and divides by 200.
     */
    private void setBaseNumber(int data, int subscript) {
        if (subscript < 200) {
            sumData += data;
            baseNumber = sumData / (subscript + 1);
        } else {
            sumData += data - ECGData[(subscript - 200) % cacheSize];
            baseNumber = sumData / 200;
        }
    }

    /**
     * 初始化发送数据页
     */
    private void initSendDataPage() {
        // Fills header bytes 2..105 of both send pages. Bytes 2..19 take the first 18 characters
        // of userId, 20..43 take deviceId padded with '0', and the rest get filler that
        // setGatherDate (44..57), setClientID (58..73), setMd5 (82..97) and the page counters
        // (98..105) later overwrite. A userId shorter than 18 characters makes charAt throw for
        // each missing position, and the catch leaves those bytes at zero in the freshly allocated
        // pages.
        for (int i = 2; i < 106; i++) {
            if (i < 20) {
                try {
                    sendDataPageOne[i] = (byte) userId.charAt(i - 2);
                    sendDataPageTwo[i] = (byte) userId.charAt(i - 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (i < 44) {
                if (i - 20 < deviceId.length()) {
                    sendDataPageOne[i] = (byte) deviceId.charAt(i - 20);
                    sendDataPageTwo[i] = (byte) deviceId.charAt(i - 20);
                } else {
                    sendDataPageOne[i] = 0x30;
                    sendDataPageTwo[i] = 0x30;
                }
            } else if (i < 58) {
                sendDataPageOne[i] = 0x43;
                sendDataPageTwo[i] = 0x43;
            } else if (i < 74) {
                sendDataPageOne[i] = 0x44;
                sendDataPageTwo[i] = 0x44;
            } else if (i < 82) {
                sendDataPageOne[i] = 0x30;
                sendDataPageTwo[i] = 0x30;
            } else if (i < 98) {
                sendDataPageOne[i] = 0x31;
                sendDataPageTwo[i] = 0x31;
            } else if (i < 102) {
                if (i == 101) {
                    sendDataPageOne[i] = 0x30;
                    sendDataPageTwo[i] = 0x30;
                } else {
                    sendDataPageOne[i] = 0x30;
                    sendDataPageTwo[i] = 0x30;
                }
            } else if (i < 106) {
                if (i == 105) {
                    sendDataPageOne[i] = 0x30;
                    sendDataPageTwo[i] = 0x30;
                } else {
                    sendDataPageOne[i] = 0x30;
                    sendDataPageTwo[i] = 0x30;
                }
            }
        }
    }

    private static DataManager dataManager;
    /*双重校验锁 单例  只需创建一次*/

    /**
     * 生成DataManager对象(单例)
     *
     * @return
     */
    public static DataManager getInstance() {
        if (dataManager == null) {
            // The lock is taken only while the instance is still missing, and the second null
            // check stops two racing threads from each building one; the lock object is the
            // DevicesManager class.
            synchronized (DevicesManager.class) {
                if (dataManager == null) {
                    dataManager = new DataManager();
                }
            }
        }
        return dataManager;
    }

    public void setUserID(String userID) {
        this.userId = userID;
    }

    public String getUserId() {
        return userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGatherDate() {
        // Stamps the current local time as 14 characters of yyyyMMddHHmmss into header bytes
        // 44..57 of both pages, exactly the span initSendDataPage filled with 0x43.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        gatherDate = formatter.format(date);
        for (int i = 0; i < gatherDate.length(); i++) {
            sendDataPageOne[i + 44] = (byte) gatherDate.charAt(i);
            sendDataPageTwo[i + 44] = (byte) gatherDate.charAt(i);
        }
    }

    public void setHrs(byte[] hrs) {
        // Copies hrs into both headers from offset 106, the 50 bytes before the data at 156; a
        // call before initDataManager is lost when the pages are rebuilt.
        for (int i = 0; i < hrs.length; i++) {
            sendDataPageOne[i + 106] = hrs[i];
            sendDataPageTwo[i + 106] = hrs[i];
        }
    }

    public void setClientID(String clientNumber) {
        // Writes clientNumber from offset 58 while skipping colons, so 88:88:88:88:88:88 packs
        // into 12 bytes at 58..69 and the rest of the 58..73 filler stays. Like setHrs, it has to
        // come after initDataManager.
        int position = 58;
        for (int i = 0; i < clientNumber.length(); i++) {
            if (clientNumber.charAt(i) != ':') {
                sendDataPageOne[position] = (byte) clientNumber.charAt(i);
                sendDataPageTwo[position] = (byte) clientNumber.charAt(i);
                position++;
            }
        }
    }

    public void setTextSize(int textSize) {
    }

    /**
     * 计算发送页的校验值
     */
    public void setMd5() {
        // Hashes the data page that has just completed, picked by isOneFull the same way
        // getSendDataPage picks its result, and writes the 16-byte digest at header bytes 82..97
        // of the matching send page only. The digest covers the data bytes, not the header. Every
        // Java platform must provide MD5, so the catch is not expected to run.
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            if (isOneFull) {
                byte bytes[] = md5.digest(dataPageOne);
                for (int i = 0; i < 16; i++) {
                    sendDataPageOne[i + 82] = bytes[i];
                }
            } else {
                byte bytes[] = md5.digest(dataPageTwo);
                for (int i = 0; i < 16; i++) {
                    sendDataPageTwo[i + 82] = bytes[i];
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入测试页面
     *
     * @param pageNumber 页数
     */
    private void setPageNumber(int pageNumber) {
        // Writes the target page count as four zero-padded ASCII digits at header bytes 98..101,
        // so 90 becomes 0090; a value of five or more digits writes only its first four
        // characters.
        String pageNumberString = pageNumber + "";
        while (pageNumberString.length() < 4) {
            pageNumberString = "0" + pageNumberString;
        }
        for (int i = 0; i < 4; i++) {
            sendDataPageOne[i + 98] = (byte) pageNumberString.charAt(i);
            sendDataPageTwo[i + 98] = (byte) pageNumberString.charAt(i);
        }
    }

    /**
     * 写入当前的测试页面
     *
     * @param nowPageNumber 编号
     */
    private void setNowPageNumber(int nowPageNumber) {
        // Same four-digit form for the completed page count at bytes 102..105, and it also stores
        // the field that writeDataManager compares with pageNumber to fire onPageIsMeet.
        this.nowPageNumber = nowPageNumber;
        String pageNumberString = this.nowPageNumber + "";
        while (pageNumberString.length() < 4) {
            pageNumberString = "0" + pageNumberString;
        }
        for (int i = 0; i < 4; i++) {
            sendDataPageOne[i + 102] = (byte) pageNumberString.charAt(i);
            sendDataPageTwo[i + 102] = (byte) pageNumberString.charAt(i);
        }
    }

    /**
     * 心电原数据
     */
    private byte[] dataPageOne;
    /**
     * The two data pages fill in turn: isOneFull false means page one is being written, and true
     * means page one is complete and page two is filling. Each byte also goes into the matching
     * send page after the header, so a send page is the header plus a copy of its data page.
     * byteNumber counts every data byte since initDataManager and never wraps.
     */
    private byte[] dataPageTwo;
    private byte[] sendDataPageOne;
    private byte[] sendDataPageTwo;
    private boolean isOneFull;
    private int byteNumber;

    /**
     * 将心电仪传输的数据和页标题数据填入dataPageOne和sendDataPageOne中
     *
     * @param b
     */
    private void setDataPage(byte b) {
        // Writes at byteNumber modulo the page length and flips isOneFull after the last slot.
        // With 3000-byte pages, byte 2999 fills the end of page one and flips the flag, so byte
        // 3000 lands at index 0 of page two and byte 6000 goes back to page one.
        if (!isOneFull) {
            dataPageOne[(byteNumber) % dataPageOne.length] = b;
            sendDataPageOne[(byteNumber) % dataPageOne.length + pageTitleNumber] = b;
        } else {
            dataPageTwo[(byteNumber) % dataPageOne.length] = b;
            sendDataPageTwo[(byteNumber) % dataPageOne.length + pageTitleNumber] = b;
        }
        if ((byteNumber) % dataPageOne.length == dataPageOne.length - 1) {
            isOneFull = !isOneFull;
        }
        byteNumber += 1;
    }

    /**
     * Feedback and gain of drawECG's high-pass filter y[n] = 0.97·y[n-1] + 0.97·(x[n] − x[n-1]),
     * where x is the EcgCount.getV value of a raw sample.
     */
    private final float HIGH_PASS_ARGUMENT = 0.97f;
    private final float HIGH_PASS_ARGUMENT_DRAW = 0.998f;

    /**
     * 对采样点做高通滤波并写入各通道的绘图数据
     *
     * @param rawSample 需要显示的EGC数据
     */
    private void drawECG(int rawSample) {
        // Runs before the new sample is stored in ECGData, so the ring still holds the earlier
        // samples it differences against. In channelMode 1, even subscripts feed firstChannel and
        // ECGDataHighPassed and odd ones feed secondChannel. Each differences against the sample
        // two back, which is that channel's previous sample.
        if (channelMode == 1) {
            if (subscript % 2 == 0) {
                if (subscriptHalf == 0) {
                    ECGDataHighPassed[0] = EcgCount.getV(rawSample);
                    firstChannel[0] = EcgCount.getV(rawSample);
                } else {
                    ECGDataHighPassed[(subscriptHalf) % cacheSize] = HIGH_PASS_ARGUMENT * ECGDataHighPassed[(subscriptHalf - 1) % cacheSize] +  HIGH_PASS_ARGUMENT * (EcgCount.getV(rawSample) - EcgCount.getV(ECGData[(subscript - 2) % cacheSize]));
                    firstChannel[(subscriptHalf) % cacheSize] = HIGH_PASS_ARGUMENT * firstChannel[(subscriptHalf - 1) % cacheSize] + HIGH_PASS_ARGUMENT * (EcgCount.getV(rawSample) - EcgCount.getV(ECGData[(subscript - 2) % cacheSize]));
                }
            } else {
                if (subscriptHalf == 0) {
                    secondChannel[0] = EcgCount.getV(rawSample);
                } else {
                    secondChannel[(subscriptHalf) % cacheSize] = HIGH_PASS_ARGUMENT * secondChannel[(subscriptHalf - 1) % cacheSize] + HIGH_PASS_ARGUMENT * (EcgCount.getV(rawSample) - EcgCount.getV(ECGData[(subscript - 2) % cacheSize]));
                }
                // Computed on the odd sample, once both members of the pair exist. With first 1.0
                // and second 2.0 the four derived values are 1.0, -1.5, 0.0 and 1.5.
                thirdChannel[subscriptHalf % cacheSize] = secondChannel[subscriptHalf % cacheSize] - firstChannel[subscriptHalf % cacheSize];
                fourthChannel[subscriptHalf % cacheSize] = -(secondChannel[subscriptHalf % cacheSize] + firstChannel[subscriptHalf % cacheSize]) / 2;
                fifthChannel[subscriptHalf % cacheSize] = firstChannel[subscriptHalf % cacheSize] - secondChannel[subscriptHalf % cacheSize] / 2;
                sixthChannel[subscriptHalf % cacheSize] = secondChannel[subscriptHalf % cacheSize] - firstChannel[subscriptHalf % cacheSize] / 2;
                // A pair completes only with its odd sample, so subscriptHalf advances once per
                // two samples.
                subscriptHalf++;
            }
        } else {
            // Single-channel mode gives one filtered value per sample, indexed by subscript, and
            // takes the first sample unfiltered as the filter's starting value.
            if (subscript == 0) {
                ECGDataHighPassed[0] = EcgCount.getV(rawSample);
            } else {
                ECGDataHighPassed[subscript % cacheSize] = HIGH_PASS_ARGUMENT * ECGDataHighPassed[(subscript - 1) % cacheSize] + HIGH_PASS_ARGUMENT * (EcgCount.getV(rawSample) - EcgCount.getV(ECGData[(subscript - 1) % cacheSize]));
            }
        }
    }

    /**
     * @param data 设备返回的数据
     */
    public void writeDataManager(byte[] data) {
        // Input comes in three kinds: a packet starting FD FE carries samples, an unheaded packet
        // while isWaiting completes a split one, and anything else is a command answer. Only
        // ArrayIndexOutOfBoundsException is caught, so an empty packet or a lone FD byte is
        // dropped at the header check. Exceptions thrown from deviceState or from callbacks reach
        // the caller.
        Log.e(TAG, FormatCast.bytesToHexString(data));
        int ECGData_int = 0;
        try {
                if (((data[0] & 0xff) == 0xfd) && ((data[1] & 0xff) == 0xfe)) {
                    // 采集状态下收到数据即进入传输状态
                    if (deviceState == STATE_GATHER && answerCallBack != null) {
                        if (deviceState == STATE_GATHER) {
                            deviceState = STATE_TRANSMITTING;
                        }
                        // The switch to TRANSMITTING only happens while a callback is registered;
                        // without one the state stays GATHER.
                        answerCallBack.onDeviceState(deviceState);
                    }
                    // A full packet is the header plus six 24-bit big-endian values in bytes
                    // 2..19. A headed packet of any other length is held in fragment until the next
                    // packet supplies the rest.
                    if (data.length == 20) {
                        // Offsets 2, 5, 8, 11, 14 and 17 each start one value; bytes 80 00 01
                        // decode to 0x800001, which is 8388609.
                        for (int i = 2; i < 20; i += 3) {
                            /*下标17,18,19为体温数据(开启体温时)*/
                            ECGData_int = ((data[i] & 0xff) << 16) |
                                    ((data[i + 1] & 0xff) << 8) |
                                    (data[i + 2] & 0xff);
                            // With temperature on in SettingManager, the sixth value is kept as
                            // animalHeat and skips every sample step, so subscript grows by five
                            // per packet instead of six, and byteNumber by 15 instead of 18.
                            if ((i == 17) & SettingManager.getInstance().getAnimalHeat()) {
                                animalHeat = ECGData_int;
                            } else {
                                drawECG(ECGData_int);
                                // Checked before this sample's bytes are written: it fires when
                                // 3·subscript, the bytes stored so far, is a nonzero multiple of
                                // 3000 in channelMode 0 or 6000 in channelMode 1, since (i - 2) %
                                // 3 is always 0. In channelMode 0 that is every 1000 samples, just
                                // as byteNumber reaches a page boundary.
                                if ((subscript != 0)
                                        & (((subscript * 3 + (i - 2) % 3) % (3000 * (channelMode + 1))) == 0)) {
                                    if (answerCallBack != null) {
                                        answerCallBack.onDataPageCallBack(getSendDataPage());
                                        // getSendDataPage has just updated nowPageNumber, so this
                                        // fires when the completed count reaches the target set by
                                        // initDataManager, sportFull or stopTest.
                                        if (pageNumber == nowPageNumber) {
                                            answerCallBack.onPageIsMeet();
                                        }
                                    }
                                }
                                // The raw bytes, not the decoded value, go to the upload page,
                                // three per sample.
                                for (int j = 0; j < 3; j++) {
                                    setDataPage(data[i + j]);
                                }
                                // Stored after drawECG and the page check, which read only older
                                // entries; setBaseNumber then reads the value stored here.
                                ECGData[subscript % cacheSize] = ECGData_int;
                                setBaseNumber(ECGData[subscript % cacheSize], subscript);
                                subscript++;    // 存入ECGData的数据下标
                            }
                        }
                    } else {
                        // Keeps the headed fragment, and fragmentLength records how many bytes arrived. A
                        // fragment longer than 20 bytes throws at index 20 and is dropped by the
                        // catch.
                        for (int i = 0; i < data.length; i++) {
                            fragment[i] = data[i];
                        }
                        fragmentLength = data.length;
                        isWaiting = true;
                    }
                } else if (isWaiting) {
                    // The flag is cleared first, so a continuation too short to finish the
                    // fragment throws and is not retried with the next packet. Its first 20 -
                    // fragmentLength bytes complete the fragment: a 12-byte fragment takes 8, and
                    // any further bytes of that packet are ignored.
                    isWaiting = false;
                    for (int i = fragmentLength; i < 20; i++) {
                        fragment[i] = data[i - fragmentLength];
                    }
                    // Same decoding and sample steps as a full 20-byte packet, read from the
                    // assembled fragment.
                    for (int i = 2; i < 20; i += 3) {
                        ECGData_int = ((fragment[i] & 0xff) << 16) |
                                ((fragment[i + 1] & 0xff) << 8) |
                                (fragment[i + 2] & 0xff);
                        if ((i == 17) & SettingManager.getInstance().getAnimalHeat()) {
                            animalHeat = ECGData_int;
                        } else {
                            drawECG(ECGData_int);
                            if ((subscript != 0)
                                    & (((subscript * 3 + (i - 2) % 3) % (3000 * (channelMode + 1))) == 0)) {
                                if (answerCallBack != null) {
                                    answerCallBack.onDataPageCallBack(getSendDataPage());
                                    if (pageNumber == nowPageNumber) {
                                        answerCallBack.onPageIsMeet();
                                    }
                                }
                            }
                            for (int j = 0; j < 3; j++) {
                                setDataPage(fragment[i + j]);
                            }
                            ECGData[subscript % cacheSize] = ECGData_int;
                            setBaseNumber(ECGData[subscript % cacheSize], subscript);
                            subscript++;    // 存入ECGData的数据下标
                        }
                    }
                } else {
                    // CommandInfo.getRealAnswer turns the bytes into the text that deviceState
                    // matches on.
                    String result = CommandInfo.getRealAnswer(data);
                    Log.e("device_results", result);
                    deviceState(result, data);
                }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void deviceState(String answer, byte[] data) {
        // A status answer moves deviceState, reports it, resolves a pending OnRealStateListener
        // with 0 and updates the battery level. Bind and real-time failure answers set the state
        // directly, and other answers are forwarded to onAnswer for each known question name they
        // contain.
        if (answer.contains("设备状态")) {
            // Takes the two characters that start five places after the label's first character,
            // one past its four characters.
            deviceGatherState = answer.substring(answer.indexOf("设备状态") + 5, answer.indexOf("设备状态") + 7);
            // Standby (待机) from UNKNOWN or KNOWN gives INIT, and anything else there gives KNOWN.
            // Ready (就绪) from INIT or USER_BOND gives GATHER. Standby from TRANSMITTING or
            // TRANSMITTING_BREAK gives STOP_GATHER_SURE, and other states stay as they are.
            switch (this.deviceState) {
                case STATE_UNKNOWN:
                    if (deviceGatherState.equals("待机")) {
                        this.deviceState = STATE_INIT;
                    } else {
                        this.deviceState = STATE_KNOWN;
                    }
                    break;
                case STATE_KNOWN:
                    if (deviceGatherState.equals("待机")) {
                        this.deviceState = STATE_INIT;
                    } else {
                        this.deviceState = STATE_KNOWN;
                    }
                    break;
                case STATE_INIT:
                    if (deviceGatherState.equals("就绪")) {
                        this.deviceState = STATE_GATHER;
                    }
                    break;
                case STATE_USER_BOND:
                    if (deviceGatherState.equals("就绪")) {
                        this.deviceState = STATE_GATHER;
                    }
                    break;
                case STATE_TRANSMITTING:
                    if (deviceGatherState.equals("待机")) {
                        this.deviceState = STATE_STOP_GATHER_SURE;
                    }
                    break;
                case STATE_TRANSMITTING_BREAK:
                    if (deviceGatherState.equals("待机")) {
                        this.deviceState = STATE_STOP_GATHER_SURE;
                    }
                    break;
                default:
            }
            // Reported on every status answer, whether or not the state changed.
            if (answerCallBack != null) {
                answerCallBack.onDeviceState(this.deviceState);
            }
            // A status answer inside the listener's 500 ms window reports 0 and clears it, so the
            // RealState timer later finds no listener and reports nothing.
            if (onRealStateListener != null) {
                onRealStateListener.onRealState(0);
                onRealStateListener = null;
            }
            // The five characters starting three past the 电量 label are the raw level;
            // SettingManager stores the raw value under deviceId, while power keeps
            // EcgCount.getPower of it. Text that is not a number throws NumberFormatException,
            // which writeDataManager's catch does not handle.
            power = EcgCount.getPower(Integer.valueOf(answer.substring(answer.indexOf("电量") + 3, answer.indexOf("电量") + 8)));
            SettingManager.getInstance().setPower(deviceId, Integer.valueOf(answer.substring(answer.indexOf("电量") + 3, answer.indexOf("电量") + 8)));
            if (power < 15 && answerCallBack != null) {
                answerCallBack.onPowerLow();
            }
        } else if (answer.contains("装订用户ID执行状态:成功")) {
            // A bind success counts only in INIT; in any other state it is ignored and onUserBond
            // is not called.
            if (this.deviceState == STATE_INIT) {
                this.deviceState = STATE_USER_BOND;
                if (answerCallBack != null) {
                    answerCallBack.onUserBond(true);
                }
            }
        } else if (answer.contains("装订用户ID执行状态:失败")) {
            this.deviceState = STATE_GATHER;
        } else if (answer.contains("实时传输执行状态:失败")) {
            this.deviceState = STATE_INIT;
        } else {
            // An answer containing several question names calls onAnswer once for each of them.
            for (String questName : CommandInfo.getArrayQuestName()) {
                if (answer.contains(questName) && answerCallBack != null) {
                    answerCallBack.onAnswer(answer);
                }
            }
            // Entries 9 and 10 of CommandInfo's question names additionally call
            // onDeviceStateChange.
            if (answer.contains(CommandInfo.getArrayQuestName()[9]) || answer.contains(CommandInfo.getArrayQuestName()[10])) {
                if (answerCallBack != null) {
                    answerCallBack.onDeviceStateChange();
                }
            }
        }
    }

    public byte[] getSendDataPage() {
        // Stamps the completed page count, where 3000 bytes on 3000-byte pages gives 1, then the
        // target count and the MD5. It returns the send page just completed as the live buffer,
        // not a copy. Both counters are written into both buffers, so the page now filling carries
        // them too.
        setNowPageNumber(byteNumber / dataPageOne.length);
        setPageNumber(this.pageNumber);
        setMd5();
        byte[] results;
        if (isOneFull) {
            results = sendDataPageOne;
        } else {
            results = sendDataPageTwo;
        }
        return results;
    }

    public String getKilometer() {
        // Pads to at least two digits, so 5 becomes 05; the int 0 plus a String concatenates.
        String result = kilometer + "";
        while (result.length() < 2) {
            result = 0 + result;
        }
        return result;
    }

    public void setKilometer(int kilometer) {
        this.kilometer = kilometer;
    }

    public int getTestMode() {
        return testMode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMecNumber() {
        return mecNumber;
    }

    public void setMecNumber(String mecNumber) {
        this.mecNumber = mecNumber;
    }

    public boolean isMec() {
        return isMec;
    }

    public int getAnimalHeat() {
        return animalHeat;
    }

    public void setAnimalHeat(int animalHeat) {
        this.animalHeat = animalHeat;
    }

    public int getChannelMode() {
        return channelMode;
    }

    public void setChannelMode(int channelMode) {
        this.channelMode = channelMode;
    }


    public void setUserIds(byte[] data) {
        // Copies data[0..17] into userIds[2..19], so data needs at least 18 bytes.
        for (int i = 0; i < 18; i++) {
            userIds[i + 2] = data[i];
        }
    }

    public int getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(int deviceState) {
        this.deviceState = deviceState;
    }

    public float[] getHeartCountArray() {
        // Returns a new array of filtered values from oldest to newest: all of them while fewer
        // than cacheSize exist, else the newest 600. With 700 samples it reads ring slots 100..599
        // then 0..99. In channelMode 1 the count is subscriptHalf, since the ring then holds one
        // value per pair, and before the first sample the result is null.
        float[] result = null;
        int sampleCount = channelMode == 1 ? subscriptHalf : subscript;
        if ((sampleCount > 0) & (sampleCount < cacheSize)) {
            result = new float[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                result[i] = ECGDataHighPassed[i];
            }
        } else if (sampleCount >= cacheSize) {
            result = new float[cacheSize];
            for (int i = 0; i < cacheSize; i++) {
                result[i] = ECGDataHighPassed[(sampleCount - cacheSize + i) % cacheSize];
            }
        }
        return result;
    }

    public int[] getDrawArray() {
        // This call is also the poll that drives transportState, so stall detection depends on how
        // often it runs. Returns the newest up to 300 raw samples oldest first; with subscript 750
        // that is ring slots 450..599 then 0..149, and null before any sample.
        int[] result = null;
        int sampleCount = subscript;
        transportState();
        if ((sampleCount > 0) & (sampleCount < pageSize)) {
            result = new int[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                result[i] = ECGData[i];
            }
        } else if (sampleCount >= pageSize) {
            result = new int[pageSize];
            for (int i = 0; i < pageSize; i++) {
                result[i] = ECGData[(sampleCount - pageSize + i) % cacheSize];
            }
        }
        return result;
    }

    public float[] getDrawArrayH() {
        // Same window over the filtered ring, counted by subscript in both channel modes.
        float[] result = null;
        int sampleCount = subscript;
        if ((sampleCount > 0) & (sampleCount < pageSize)) {
            result = new float[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                result[i] = ECGDataHighPassed[i];
            }
        } else if (sampleCount >= pageSize) {
            result = new float[pageSize];
            for (int i = 0; i < pageSize; i++) {
                result[i] = ECGDataHighPassed[(sampleCount - pageSize + i) % cacheSize];
            }
        }
        return result;
    }

    /**
     * channel 0 reads ECGDataHighPassed counted by subscript, and 1..6 read the channels counted
     * by subscriptHalf. Any other value returns a zero-filled array.
     */
    public float[] getDrawArrayH(int channel) {
        float[] result = null;
        int sampleCount = channel == 0 ? subscript : subscriptHalf;
        if ((sampleCount > 0) & (sampleCount < pageSize)) {
            result = new float[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                switch (channel) {
                    case 0:
                        result[i] = ECGDataHighPassed[i];
                        break;
                    case 1:
                        result[i] = firstChannel[i];
                        break;
                    case 2:
                        result[i] = secondChannel[i];
                        break;
                    case 3:
                        result[i] = thirdChannel[i];
                        break;
                    case 4:
                        result[i] = fourthChannel[i];
                        break;
                    case 5:
                        result[i] = fifthChannel[i];
                        break;
                    case 6:
                        result[i] = sixthChannel[i];
                        break;
                }
            }
        } else if (sampleCount >= pageSize) {
            // Past 300 values the window starts at sampleCount - 300 in the ring, as in
            // getDrawArray.
            result = new float[pageSize];
            for (int i = 0; i < pageSize; i++) {
                switch (channel) {
                    case 0:
                        result[i] = ECGDataHighPassed[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 1:
                        result[i] = firstChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 2:
                        result[i] = secondChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 3:
                        result[i] = thirdChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 4:
                        result[i] = fourthChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 5:
                        result[i] = fifthChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                    case 6:
                        result[i] = sixthChannel[(sampleCount - pageSize + i) % cacheSize];
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Called from getDrawArray, so it counts polls, not time. Each poll with no new sample while
     * TRANSMITTING adds one, and a new sample or any other state resets the count. On the 21st
     * stalled poll the state becomes TRANSMITTING_BREAK and onBreakTransport fires once, because
     * the state no longer matches afterwards. stalledPolls stops growing at 22.
     */
    private void transportState() {
        if (subscript == lastSubscript) {
            if (stalledPolls < 22) {
                if (deviceState == STATE_TRANSMITTING)
                    stalledPolls++;
                else
                    stalledPolls = 0;
            }
        } else {
            lastSubscript = subscript;
            stalledPolls = 0;
        }
        if (stalledPolls > 20) {
            if (deviceState == STATE_TRANSMITTING) {
                deviceState = STATE_TRANSMITTING_BREAK;
                if (answerCallBack != null) {
                    answerCallBack.onBreakTransport();
                }
            } else
                stalledPolls = 0;
        }
    }

    /**
     * A single receiver; setting a new one replaces the old. Its methods run synchronously on the
     * thread that calls writeDataManager or getDrawArray.
     */
    private AnswerCallback answerCallBack;

    public void setAnswerCallBack(AnswerCallback answerCallBack) {
        this.answerCallBack = answerCallBack;
    }

    /**
     * Receives state changes, the bind result, completed pages, the target page being reached, low
     * power, stalled transport and forwarded answers.
     */
    public interface AnswerCallback {
        void onIsGathering();

        void onIsGathered(String deviceId, byte[] data);

        void onInit();

        void onUserBond(boolean result);

        void onDeviceState(int currentState);

        void onDataPageCallBack(byte[] sendDataPage);

        void onAnswer(String message);

        void onPowerLow();

        void onPageIsMeet();

        void onBreakTransport();

        void onDeviceStateChange();
    }

    public void sportFull() {
        // Moves the target 30 pages past the last completed one, so onPageIsMeet comes after 30
        // more pages.
        pageNumber = (nowPageNumber + 30);
    }

    //手动结束测试时
    public void stopTest() {
        // The target becomes the next page, so onPageIsMeet fires as soon as the page now filling
        // completes; after 4 completed pages the target is 5.
        pageNumber = (nowPageNumber + 1);
    }

    public int getPower() {
        return power;
    }

    public String getGatherDate() {
        return gatherDate;
    }

    public int getProgress() {
        // Percent of the target bytes received, capped at 100. With 90 pages of 3000 bytes and
        // byteNumber 135000 it gives 13500000 / 90 / 3000 = 50. A zero target returns 0 instead of
        // dividing by zero.
        if (pageNumber == 0) {
            return 0;
        }
        return byteNumber * 100 / pageNumber / dataPageOne.length > 100 ? 100 : byteNumber * 100 / pageNumber / dataPageOne.length;
    }

    public int getProgressSecond() {
        // Counts down from pageNumber × 10, subtracting one per 300 bytes (100 samples) in
        // channelMode 0 or per 600 bytes otherwise, and never goes below 0. With pageNumber 90 and
        // byteNumber 9000 in mode 0 it returns 900 - 30 = 870.
        if (channelMode == 0) {
            if (pageNumber == 0) {
                return 0;
            } else if (pageNumber * 10 - byteNumber / (300) >= 0) {
                return pageNumber * 10 - byteNumber / (300);
            }
        } else {
            if (pageNumber == 0) {
                return 0;
            } else if (pageNumber * 10 - byteNumber / (600) >= 0) {
                return pageNumber * 10 - byteNumber / (600);
            }
        }
        return 0;
    }

    public int getSubscript() {
        return subscript;
    }

    public void setSubscript(int subscript) {
        // Changes the index that every ring write, page check and window read uses, without
        // touching byteNumber or subscriptHalf.
        this.subscript = subscript;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getByteNumber() {
        return byteNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getBaseNumber() {
        return baseNumber;
    }

    /**
     * Returns the live ring arrays, not copies; values sit at subscriptHalf % 600, so index 0 is
     * not necessarily the oldest.
     */
    public float[] getFirstChannel() {
        return firstChannel;
    }

    public float[] getSecondChannel() {
        return secondChannel;
    }

    public float[] getThirdChannel() {
        return thirdChannel;
    }

    public float[] getFourthChannel() {
        return fourthChannel;
    }

    public float[] getFifthChannel() {
        return fifthChannel;
    }

    public float[] getSixthChannel() {
        return sixthChannel;
    }

    private OnRealStateListener onRealStateListener;

    public void setOnRealStateListener(OnRealStateListener onRealStateListener) {
        // Each registration starts a 500 ms timer. If a status answer reaches deviceState first,
        // the listener gets 0; otherwise the timer's onFinish gives 1. Either way the listener is
        // then cleared, so it hears one result, and a timer from an earlier registration reports
        // to whichever listener is stored when it finishes.
        this.onRealStateListener = onRealStateListener;
        RealState realState = new RealState(500, 500);
        realState.start();
    }

    public interface OnRealStateListener {
        void onRealState(int realState);
    }

    /**
     * Only onFinish matters. CountDownTimer delivers it through a Handler on the Looper of the
     * thread that built the timer, so setOnRealStateListener must be called on a thread with a
     * Looper.
     */
    class RealState extends CountDownTimer {
        public RealState(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (onRealStateListener != null) {
                onRealStateListener.onRealState(1);
                onRealStateListener = null;
            }
        }
    }
}
