package com.zaltavik.software.brsbtlibrary.entry;

import com.google.gson.Gson;

import java.util.List;

/**
 * 推送附加内容：{"msg":[{"field_name":"type","field_value":"1"},...]}
 */
public class JPushInfo {
    private List<MsgBean> msg;

    public static class MsgBean {
        private String field_name;
        private String field_value;

        public String getField_name() {
            return field_name;
        }

        public String getField_value() {
            return field_value;
        }
    }

    /**
     * 解析推送内容，无法解析时返回null
     */
    public static JPushInfo getInstance(String json) {
        try {
            return new Gson().fromJson(json, JPushInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    public List<MsgBean> getMsg() {
        return msg;
    }
}
