package com.mitatec.sdk.listener;

import org.json.JSONObject;

/**
 * @ClassName HttpListener
 * @Description 网络请求类监听
 **/
public class HttpListener {

    /**
     * 网络请求任务开始
     */
    public void onStart() {

    }

    /**
     * 网络请求成功
     *
     * @param responseObject
     * @param status
     */
    public void onSuccess(JSONObject responseObject, String status) {

    }

    /**
     * 网络请求失败
     *
     * @param errorCode
     * @param msg
     */
    public void onFailure(String errorCode, String msg) {

    }

    /**
     * 网络请求发生异常
     *
     * @param msg
     */
    public void onException(String msg) {

    }

    /**
     * 网络请求任务结束
     */
    public void onFinish() {

    }
}
