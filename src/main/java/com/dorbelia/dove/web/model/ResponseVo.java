/*
 * Generic response holder whose setters return this, so a reply is built in one chain, e.g.
 * ResponseVo.BUILDER().setCode(0).setData(x). A fresh builder has code 0 and null desc and data.
 */
package com.dorbelia.dove.web.model;

/**
 * 接口返回值：code 0 成功，-1 失败
 */
public class ResponseVo<T> {

    private int code;
    private String desc;
    private T data;

    public static <T> ResponseVo<T> BUILDER() {
        return new ResponseVo<T>();
    }

    public int getCode() {
        return code;
    }

    public ResponseVo<T> setCode(int code) {
        this.code = code;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public ResponseVo<T> setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public T getData() {
        return data;
    }

    public ResponseVo<T> setData(T data) {
        this.data = data;
        return this;
    }
}
