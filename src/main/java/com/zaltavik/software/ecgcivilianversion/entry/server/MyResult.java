/*
 * A Gson target that keeps only the message field of a reply.
 */
package com.zaltavik.software.ecgcivilianversion.entry.server;

/**
 * 短信验证码请求的返回结果
 */
public class MyResult {
    private String result_msg;

    public String getResult_msg() {
        return result_msg;
    }
}
