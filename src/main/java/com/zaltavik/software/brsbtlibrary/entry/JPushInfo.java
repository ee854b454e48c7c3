/*
 * Parses a push payload's JSON with Gson into a list of name/value pairs shaped like the server's
 * rows; JSON that cannot be parsed yields null instead of an exception.
 */
package com.zaltavik.software.brsbtlibrary.entry;

import com.google.gson.Gson;

import java.util.List;

/**
 * 推送附加内容：{"msg":[{"field_name":"type","field_value":"1"},...]}
 */
public class JPushInfo {
    /**
     * Stays null when the payload has no msg key, so callers check for null before iterating.
     */
    private List<MsgBean> msg;

    //与服务器返回的字段格式相同 {field_name, field_value}
    public static class MsgBean extends ServerResultInfo.DataBean {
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
