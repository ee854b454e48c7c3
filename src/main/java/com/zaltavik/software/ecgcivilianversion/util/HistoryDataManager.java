/*
 * Loads the test history records for the current user page by page from the server and converts
 * each record's field rows into display maps kept in historyList. The request filters depend on
 * testMode and, in one mode, on the search fields phoneNumber and mecNumber.
 * initHistoryDataManager reloads from page 0 and replaces the list, while getPage fetches the next
 * page and appends to it. A single OnHistoryDataListener is told onInit when data changes, onError
 * when a reload fails and onUpdate after a saved record update. getInstance returns the one
 * instance and starts a reload on every call.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import android.util.Log;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//管理历史记录的类（单例模式）
public class HistoryDataManager {

    /**
     * Rows of the most recent response only; after getPage it holds just that page, while
     * historyList holds every page loaded so far.
     */
    private List<List<ServerResultInfo.DataBean>> dataList = new ArrayList<>();
    private List<Map<String, String>> historyList = new ArrayList<>();
    /**
     * Only one listener is kept; setting a new one replaces the previous one.
     */
    private OnHistoryDataListener onHistoryDataListener;
    //页码，从0开始
    private int pageNumber = 0;
    //总页数
    private int pageCount = 0;
    //手机号
    private String phoneNumber = "1";
    //日期
    private String date = "";
    //急救编号
    private String mecNumber = "";
    //当前用户
    private String userId = "*";
    //当前模式，0为普通模式
    public static final int COMMON_MODE = 0;
    //运动模式
    public static final int SPORT_MODE = 1;
    //军用模式
    public static final int MILITARY_MODE = 2;
    //急救模式
    public static final int MEC_MODE = 3;
    /**
     * Read by both request builders; a value other than the four modes matches no case, so no
     * request is sent although the callback is still attached.
     */
    private int testMode = COMMON_MODE;
    //当前的搜索模式
    public static final int SEARCH_PHONE = 0;
    public static final int SEARCH_DATE = 1;
    public static final int SEARCH_NUMBER = 2;
    private int searchMode;
    //是否搜索
    private boolean isSearch;
    private static HistoryDataManager historyDataManager;


    //构造函数私有
    private HistoryDataManager() {

    }

    public static HistoryDataManager getInstance() {
        if (historyDataManager == null) {
            synchronized (HistoryDataManager.class) {
                if (historyDataManager == null) {
                    historyDataManager = new HistoryDataManager();
                }
            }
        }
        // Every call reloads page 0 and replaces historyList, so pages appended by getPage are
        // dropped.
        historyDataManager.initHistoryDataManager();
        return historyDataManager;
    }

    //HistoryDataManager初始化
    public void initHistoryDataManager() {
        // Reset first so the request asks for page 0 and a later getPage moves on to page 1.
        pageNumber = 0;
        MySocketTask mySocketTask = new MySocketTask();
        //判断当前的测试模式
        switch (testMode) {
            case COMMON_MODE:
                // Each request passes the session id, the page number and userId, each followed by
                // "=", then four value and operator pairs that differ by mode; common mode uses
                // "not like" on the first three.
                mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                        "00100%", "not like", "2%", "not like", "1%", "not like", "%", "like");
                break;
            case SPORT_MODE:
                mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                        "00100%", "like", "%", "like", "1%", "not like", "%", "like");
                break;
            case MILITARY_MODE:
                mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                        "%", "like", "%", "like", "1%", "not like", "%", "like");
                break;
            case MEC_MODE:
                // Only this mode sends the search fields: phoneNumber and mecNumber each get a
                // trailing "%" and the operator "like".
                mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                        "%", "like", "%", "like", phoneNumber + "%", "like", mecNumber + "%", "like");
                break;
        }
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                if (result.getResult_code().equals("100")) {
                    // pageCount is set only by a successful reload and bounds getPage;
                    // Integer.valueOf throws NumberFormatException if the count is not numeric.
                    pageCount = Integer.valueOf(result.getPagecount());
                    Log.e("page_count", pageCount + "");
                    // The whole history is replaced by page 0 before the listener hears onInit.
                    setDataList(result);
                    if (onHistoryDataListener != null) {
                        onHistoryDataListener.onInit();
                    }
                } else {
                    if (onHistoryDataListener != null) {
                        onHistoryDataListener.onError();
                    }
                }
            }
        });
    }

    //一条信息全部更新
    public void updateHistoryList(String userId, String deviceId, String date, String existFlag, String testAlias,
            String status, String phoneNumber, String mecNumber) {
        MySocketTask mySocketTask = new MySocketTask();
        // Every field of the record goes out in one update request, each value followed by "=", in
        // the order of the parameters.
        mySocketTask.execute("1", "testInfo", "update", SettingManager.getInstance().getSessionId(), "=", userId, "=", deviceId,
                "=", date, "=", existFlag, "=", testAlias, "=", status, "=", phoneNumber, "=", mecNumber, "=");
        mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Reloads from page 0 whatever result code the update got; only a saved update
                // ("100") reports onUpdate. onInit fires again when that reload returns.
                HistoryDataManager.historyDataManager.initHistoryDataManager();
                if (onHistoryDataListener != null && result.getResult_code().equals("100")) {
                    onHistoryDataListener.onUpdate();
                }
            }
        });
    }

    public void setOnHistoryDataListener(OnHistoryDataListener onHistoryDataListener) {
        this.onHistoryDataListener = onHistoryDataListener;
    }

    public List<List<ServerResultInfo.DataBean>> getDataList() {
        return dataList;
    }

    /**
     * Stores the rows and rebuilds historyList from them, discarding earlier pages.
     */
    public void setDataList(ServerResultInfo result) {
        dataList = result.getData();
        setHistoryList();
    }

    //加载下一页
    public void getPage() {
        //pageNumber是向下翻页后的数字，超出范围时恢复原值
        pageNumber++;
        // pageNumber is raised before the check. With pageCount 3, calls made at page 0 and page 1
        // request pages 1 and 2; the next call reaches 3, fails the check and is stepped back to 2
        // with no request. With pageCount 0 or 1, no further page is ever requested.
        if ((pageNumber < pageCount) & (pageNumber > 0)) {
            Log.e("page_number", pageNumber + "");
            MySocketTask mySocketTask = new MySocketTask();
            //判断当前的测试模式
            switch (testMode) {
                case COMMON_MODE:
                    mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                            "00100%", "not like", "2%", "not like", "1%", "not like", "%", "like");
                    break;
                case SPORT_MODE:
                    mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                            "00100%", "like", "%", "like", "1%", "not like", "%", "like");
                    break;
                case MILITARY_MODE:
                    mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                            "%", "like", "%", "like", "1%", "not like", "%", "like");
                    break;
                case MEC_MODE:
                    mySocketTask.execute("1", "testInfo", "get", SettingManager.getInstance().getSessionId(), "=", pageNumber + "", "=", userId, "=",
                            "%", "like", "%", "like", phoneNumber + "%", "like", mecNumber + "%", "like");
                    break;
            }
            mySocketTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
                @Override
                public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                    if (result.getResult_code().equals("100")) {
                        // Appends, unlike a reload, so earlier pages stay in historyList.
                        addDataList(result);
                        if (onHistoryDataListener != null) {
                            onHistoryDataListener.onInit();
                        }
                    } else {
                        // The page was not had: the next call asks for it again.
                        pageNumber--;
                    }
                }
            });
        } else {
            pageNumber--;
        }
    }

    /**
     * Same conversion as setHistoryList, but the maps are added to the existing historyList, and
     * dataList is replaced by this page's rows.
     */
    private void addDataList(ServerResultInfo result) {
        dataList = result.getData();
        for (List<ServerResultInfo.DataBean> dataBeans : dataList) {
            Map<String, String> map = new HashMap<>();
            for (ServerResultInfo.DataBean dataBean : dataBeans) {
                if (dataBean.getField_name().equals("startdatetime")) {
                    String date = dataBean.getField_value();
                    // startdatetime needs at least 14 characters: positions 0–3, 4–5, 6–7, 8–9,
                    // 10–11 and 12–13 are joined with the year, month, day, hour, minute and
                    // second labels, and a shorter value throws StringIndexOutOfBoundsException.
                    // The raw value is kept as start_date.
                    map.put("start_date_time", date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日"
                            + date.substring(8, 10) + "时" + date.substring(10, 12) + "分" + date.substring(12, 14) + "秒");
                    map.put("start_date", date);
                }
                if (dataBean.getField_name().equals("userid")) {
                    map.put("user_id",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("sourcefile")) {
                    map.put("source_file",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("filesize")) {
                    //采集时间填写
                    map.put("file_size",
                            dataBean.getField_value());
                    // gather_time is filesize divided by 6, rounded up, in minutes: 12 gives 2,
                    // and 13 gives 2 + 1 = 3. A non-numeric filesize throws NumberFormatException.
                    int over_time = Integer.valueOf(dataBean.getField_value()) % 6 == 0 ? 0 : 1;
                    map.put("gather_time", Integer.valueOf(dataBean.getField_value()) / 6 + over_time + "分钟");
                }
                if (dataBean.getField_name().equals("teststatus")) {
                    map.put("test_status",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("pephone")) {
                    map.put("pe_phone",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("peid")) {
                    map.put("pe_id",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("testid")) {
                    map.put("test_id",
                            dataBean.getField_value());
                }
            }
            historyList.add(map);
        }
    }

    public List<Map<String, String>> getHistoryList() {
        return historyList;
    }

    /**
     * The shown list is cleared and onInit fires before the reload, so the screen empties at once;
     * the reload then fills it and calls onInit again, or onError.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        //清除旧数据
        historyList = new ArrayList<>();
        pageNumber = 0;
        if (onHistoryDataListener != null) {
            onHistoryDataListener.onInit();
        }
        initHistoryDataManager();
    }

    //填写历史记录对象historyList
    public void setHistoryList() {
        // A new list each time, so a reload drops pages added by getPage.
        historyList = new ArrayList<>();
        for (List<ServerResultInfo.DataBean> dataBeans : dataList) {
            Map<String, String> map = new HashMap<>();
            for (ServerResultInfo.DataBean dataBean : dataBeans) {
                if (dataBean.getField_name().equals("startdatetime")) {
                    String date = dataBean.getField_value();
                    // Same 14-character layout as in addDataList.
                    map.put("start_date_time", date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日"
                            + date.substring(8, 10) + "时" + date.substring(10, 12) + "分" + date.substring(12, 14) + "秒");
                    map.put("start_date", date);
                }
                if (dataBean.getField_name().equals("userid")) {
                    map.put("user_id",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("sourcefile")) {
                    map.put("source_file",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("filesize")) {
                    //采集时间填写
                    map.put("file_size",
                            dataBean.getField_value());
                    // Rounds filesize / 6 up to whole minutes, as in addDataList.
                    int over_time = Integer.valueOf(dataBean.getField_value()) % 6 == 0 ? 0 : 1;
                    map.put("gather_time",
                            Integer.valueOf(dataBean.getField_value()) / 6 + over_time + "分钟");
                }
                if (dataBean.getField_name().equals("teststatus")) {
                    map.put("test_status",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("pephone")) {
                    map.put("pe_phone",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("peid")) {
                    map.put("pe_id",
                            dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("testid")) {
                    map.put("test_id",
                            dataBean.getField_value());
                }
            }
            historyList.add(map);
        }
    }

    public int getTestMode() {
        return testMode;
    }

    /**
     * Applies from the next reload or page load; it resets neither pageNumber nor the list.
     */
    public void setTestMode(int testMode) {
        this.testMode = testMode;
    }

    public int getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Each search setter clears the other two criteria to their defaults ("1" for phoneNumber,
     * empty for date and mecNumber), so only one criterion is set at a time.
     */
    public void setPhoneNumber(String phoneNumber) {
        date = "";
        mecNumber = "";
        this.phoneNumber = phoneNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        phoneNumber = "1";
        mecNumber = "";
        this.date = date;
    }

    public String getMecNumber() {
        return mecNumber;
    }

    /**
     * Restores the phoneNumber and mecNumber defaults but leaves date as it is; no reload is
     * started here, so the change applies at the next request.
     */
    public void cancelSearch() {
        phoneNumber = "1";
        mecNumber = "";
    }

    public void setMecNumber(String mecNumber) {
        date = "";
        phoneNumber = "1";
        this.mecNumber = mecNumber;
    }

    /**
     * onInit also fires from setUserId right after the list is cleared, before any data arrives.
     */
    public interface OnHistoryDataListener {
        void onInit();

        void onError();

        void onUpdate();
    }

}
