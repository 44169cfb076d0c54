package com.mitatec.sdk.listener;

/**
 * @ClassName PayListener
 * @Description 支付回调结果监听
 **/
public class PayListener {

    /**
     * 支付成功
     *
     * @param info
     * @param status
     */
    public void onPaySuccess(String info, int status) {

    }

    /**
     * 支付失败
     *
     * @param info
     * @param status
     */
    public void onPayFailure(String info, int status) {

    }

    /**
     * 支付被取消
     *
     * @param info
     * @param status
     */
    public void onPayCancel(String info, int status) {

    }
}
