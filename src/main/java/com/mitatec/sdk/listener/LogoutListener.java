package com.mitatec.sdk.listener;

/**
 * @ClassName LogoutListener
 * @Description 注销回调监听
 **/
public class LogoutListener {

    /**
     * 注销成功
     *
     * @param openId   用户标识
     * @param time     注销时间
     * @param userName 用户名
     */
    public void onLogout(String openId, long time, String userName) {

    }
}
