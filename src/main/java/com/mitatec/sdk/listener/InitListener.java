package com.mitatec.sdk.listener;

/**
 * @ClassName InitListener
 * @Description 初始化回调监听
 **/
public class InitListener {

    /**
     * 初始化成功
     *
     * @param msg 初始化信息
     */
    public void onSuccess(String msg) {
    }

    /**
     * 初始化失败
     *
     * @param msg 失败信息
     */
    public void onFail(String msg) {
    }
}
