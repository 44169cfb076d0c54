package com.mitatec.sdk.listener;

import com.mitatec.sdk.bean.OpenUserBean;

/**
 * @ClassName LoginListener
 * @Description 登录监听
 **/
public class LoginListener {

    /**
     * 登录成功
     *
     * @param user
     */
    public void onSuccess(OpenUserBean user) {

    }

    /**
     * 登录失败
     */
    public void onFail() {

    }
}
