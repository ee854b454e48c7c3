/*
 * Keeps one process-wide list of the account's users, fetched from the server, and turns each
 * user's field rows into a map that a list screen can show. getInstance creates the single
 * instance and starts two independent requests on each call. One request fetches the default
 * user's id, which goes into defaultUser and SettingManager. The other fetches the user rows,
 * which setUserList stores in userList and setData converts into list. Registered OnInitListener
 * objects hear onInit after a successful list load and onError when the server reports no users,
 * and getUserName then looks names up in list by user id.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//管理用户
public class GatherUsersManager {
    //用户内容
    private List<List<ServerResultInfo.DataBean>> userList = new ArrayList<>();
    //显示在列表中的内容
    private List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Created once by getInstance and shared by every caller afterwards.
     */
    private static GatherUsersManager gatherUsersManager;
    //监听
    private List<OnInitListener> onInitListeners = new ArrayList<>();
    /**
     * Id of the default user as last returned by the server, or null after a 407 reply; setData
     * compares each userid against it.
     */
    private String defaultUser;

    //构造函数私有
    private GatherUsersManager() {

    }

    /**
     * The instance is created only once, under a lock on the class, but initGatherUsersManager
     * runs on every call, so each call sends both requests again and listeners may hear onInit or
     * onError again.
     */
    public static GatherUsersManager getInstance() {
        if (gatherUsersManager == null) {
            synchronized (GatherUsersManager.class) {
                if (gatherUsersManager == null) {
                    gatherUsersManager = new GatherUsersManager();
                }
            }
        }
        gatherUsersManager.initGatherUsersManager();
        return gatherUsersManager;
    }

    //GatherUsersManager初始化，从服务器获取默认用户和用户列表
    public void initGatherUsersManager() {
        MySocketTask defaultUserTask = new MySocketTask();
        // Each request passes the session id from SettingManager followed by "=", and each result
        // is handled in its own callback.
        defaultUserTask.execute("1", "defaultUser", "get", SettingManager.getInstance().getSessionId(), "=");
        defaultUserTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                if (result.getResult_code().equals("100")) {
                    try {
                        // Reads the second field of the first row as the user id; a missing row or
                        // field throws here and is only printed, leaving defaultUser and
                        // SettingManager unchanged.
                        defaultUser = result.getData().get(0).get(1).getField_value();
                        SettingManager.getInstance().setDefaultUser(defaultUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result.getResult_code().equals("407")) {
                    //没有默认用户，清除上一账号的
                    defaultUser = null;
                    // With no default user, SettingManager gets this fixed string rather than
                    // null, while defaultUser itself is cleared.
                    SettingManager.getInstance().setDefaultUser("CCCCCCCCCCCCCCCCCC");
                }
            }
        });
        MySocketTask userListTask = new MySocketTask();
        // The two requests run independently, so either callback may arrive first.
        userListTask.execute("1", "testUser", "get", SettingManager.getInstance().getSessionId(), "=");
        userListTask.setTaskCallBack(new MySocketTask.TaskCallBack() {
            @Override
            public void onPostTask(ServerInteractionInfo command, ServerResultInfo result) {
                // Only result code "100" rebuilds the list. "407" empties it and reports onError,
                // and any other code notifies no listener.
                if (result.getResult_code().equals("100")) {
                    // Rows are stored and list is rebuilt before any listener is told, so onInit
                    // can already read getList.
                    setUserList(result);
                    //向监听发送信息
                    if (onInitListeners != null) {
                        for (OnInitListener onInitListener : onInitListeners) {
                            onInitListener.onInit();
                        }
                    }
                } else if (result.getResult_code().equals("407")) {
                    //没有用户，清除上一账号的
                    userList = new ArrayList<>();
                    // Rebuilding from the empty userList also empties the shown list.
                    setData();
                    //向监听发送错误信息
                    if (onInitListeners != null) {
                        for (OnInitListener onInitListener : onInitListeners) {
                            onInitListener.onError();
                        }
                    }
                }
            }
        });
    }

    public void setUserList(ServerResultInfo serverResultInfo) {
        userList = serverResultInfo.getData();
        setData();
    }

    /**
     * Rebuilds list from scratch, one map per user in userList order. head_portrait depends on the
     * current style and stays absent for any other style. default_user is an empty string unless
     * the user's userid equals defaultUser at this moment, so a default user whose reply comes
     * after the list is only marked at the next rebuild.
     */
    private void setData() {
        list = new ArrayList<>();
        for (List<ServerResultInfo.DataBean> dataBeans : userList) {
            Map<String, Object> map = new HashMap<>();
            switch (SettingManager.getInstance().getStyle()) {
                case SettingManager.STYLE_NIGHT:
                    map.put("head_portrait", R.drawable.left_user);
                    break;
                case SettingManager.STYLE_YOUTH:
                    map.put("head_portrait", R.drawable.left_user_youth);
                    break;
            }
            map.put("default_user", "");
            // Field names not tested below are ignored; if a name repeats within one user, the
            // later value wins.
            for (ServerResultInfo.DataBean dataBean : dataBeans) {
                if (dataBean.getField_name().equals("username")) {
                    map.put("user_name", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("userid")) {
                    map.put("user_id", dataBean.getField_value());
                    if (dataBean.getField_value().equals(defaultUser)) {
                        map.put("default_user", "默认用户");
                    }
                }
                if (dataBean.getField_name().equals("sex")) {
                    map.put("user_sex", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("age")) {
                    map.put("user_age", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("life")) {
                    map.put("user_life", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("food")) {
                    map.put("user_food", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("point")) {
                    map.put("user_point", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("anamnesis")) {
                    map.put("user_anamnesis", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("height")) {
                    map.put("user_height", dataBean.getField_value());
                }
                if (dataBean.getField_name().equals("weight")) {
                    map.put("user_weight", dataBean.getField_value());
                }
            }
            list.add(map);
        }
    }

    public List<Map<String, Object>> getList() {
        return list;
    }

    /**
     * onInit follows a successful user-list load and onError a 407 reply; the default-user request
     * notifies neither.
     */
    public interface OnInitListener {
        void onInit();

        void onError();
    }

    public void setDefault(int userPosition) {

    }

    /**
     * Listeners accumulate until their screen removes them. Each registration, including a repeat
     * of the same object, gets its own call, in registration order.
     */
    public void setOnInitListener(OnInitListener onInitListener) {
        onInitListeners.add(onInitListener);
    }

    //界面销毁时移除其监听
    public void removeOnInitListener(OnInitListener onInitListener) {
        // List.remove drops only the first equal registration, so an object added twice must be
        // removed twice to stop both calls.
        onInitListeners.remove(onInitListener);
    }

    /**
     * Linear search over list that returns the id itself when no user matches, for example before
     * the list has loaded.
     */
    public String getUserName(String id) {
        for (Map<String, Object> map : list) {
            if (map.get("user_id").equals(id)) {
                return (String) map.get("user_name");
            }
        }
        return id;
    }
}
