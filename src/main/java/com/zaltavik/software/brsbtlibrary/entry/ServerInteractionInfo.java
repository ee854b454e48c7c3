/*
 * Loads a table of server request descriptions from the bundled ServerCommand.json asset and looks
 * entries up by route and operation. getArray parses the asset with Gson into a cached static
 * array, and getInstance searches that array, so getArray must have succeeded before any lookup.
 * Each entry carries a version, an operation, a route and a list of field name, match and value
 * triples. Gson fills these through field names that must equal the JSON keys.
 */
package com.zaltavik.software.brsbtlibrary.entry;

import android.content.Context;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.util.IOStreamUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.List;

/**
 * 服务器交互信息
 *
 * 存放到提前存放好的ServerCommand.json
 */

public class ServerInteractionInfo {
    //版本
       private int ver;
    //操作方式 例如 post
       private String op;
   //服务器请求的路由
       private String resource;
   //客户端的请求的附加参数
       private List<DataBean> data;
    public static class DataBean {
        /**
         * field_name : uid
         * match : equal
         * field_value : <uid>
         */
        //客户端请求参数的类型
        private String field_name;
        //格式 此处是等于 equal
        private String match;
        //需要匹配或已删除的结果
        private String field_value;

        public String getField_name() {
            return field_name;
        }

        public void setField_name(String field_name) {
            this.field_name = field_name;
        }

        public String getMatch() {
            return match;
        }

        public void setMatch(String match) {
            this.match = match;
        }

        public String getField_value() {
            return field_value;
        }

        public void setField_value(String field_value) {
            this.field_value = field_value;
        }
    }
    /**
     * Cache filled once by getArray and read by getInstance; it stays null until a parse succeeds.
     */
    private static ServerInteractionInfo[] serverInteractionInfos=null;
    private static ServerInteractionInfo serverInteractionInfo=null;
    private ServerInteractionInfo(){
    }
    /**
     * Opens and reads the asset on every call but parses it only while the cache is null, so the
     * first successful parse is returned from then on. An unreadable asset or bad JSON is logged,
     * and null is returned until a later call succeeds.
     */
    public static ServerInteractionInfo[] getArray(Context context){
        synchronized (ServerInteractionInfo.class) {
            try {
                InputStream inputStream = context.getAssets().open("ServerCommand.json");
                String str = IOStreamUtil.readText(inputStream);
                if (serverInteractionInfos == null) {
                    Gson gson = new Gson();
                    serverInteractionInfos = gson.fromJson(str, ServerInteractionInfo[].class);
                }
            } catch (Exception e) {
                Log.d("readFromAssets", e.toString());
            }
        }
        return serverInteractionInfos;
    }
    /**
     * Returns the first entry whose resource and op both equal the arguments exactly, also storing
     * it in the static serverInteractionInfo, or returns null when none matches. It reads the
     * cached array directly, so calling it before getArray has filled the cache throws a
     * NullPointerException in the loop.
     */
    public static ServerInteractionInfo getInstance(String resource,String op){
        for (ServerInteractionInfo interactionInfo:serverInteractionInfos) {
            if (interactionInfo.getResource().equals(resource)&&interactionInfo.getOp().equals(op)){
                serverInteractionInfo=interactionInfo;
                return serverInteractionInfo;
            }

        }

        return null;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }
}
