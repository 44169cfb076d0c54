package com.mitatec.sdk.listener;

/**
 * @ClassName CertificationListener
 * @Description 版本实名制回调监听
 **/
public class CertificationListener {

    /**
     * 认证成功
     *
     * @param uid
     * @param loginToken
     * @param status
     */
    public void onSuccess(String uid, String loginToken, int status) {

    }

    /**
     * 认证失败
     *
     * @param msg
     * @param status
     */
    public void onFail(String msg, int status) {

    }
}
