/*
 * Holds a server reply as Gson fills it: a result code, a message, a page count and a table whose
 * rows are lists of field_name/field_value pairs.
 */
package com.zaltavik.software.brsbtlibrary.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器返回结果
 * data为若干行，每行为若干 {field_name, field_value}
 */
public class ServerResultInfo {
    private String result_code;
    private String result_msg;
    private String pagecount;
    /**
     * Gson builds the object through the no-arg constructor, so this stays an empty list when the
     * reply has no data key; an explicit JSON null replaces it with null.
     */
    private List<List<DataBean>> data = new ArrayList<>();

    public static class DataBean {
        private String field_name;
        private String field_value;

        public String getField_name() {
            return field_name;
        }

        public String getField_value() {
            return field_value;
        }
    }

    public String getResult_code() {
        return result_code;
    }

    public String getResult_msg() {
        return result_msg;
    }

    public String getPagecount() {
        return pagecount;
    }

    public List<List<DataBean>> getData() {
        return data;
    }
}
