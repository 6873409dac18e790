/*
 * Holds the server's JSON reply for one report: a status code, a message and a typed data field,
 * of which only code and msg can be read back.
 */
package com.lanrenia.sdk.analy.bean;

/**
 * 服务端统一返回的JSON：code为200时表示成功，否则msg为错误信息，data为返回数据
 */
public class ObjBean<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
