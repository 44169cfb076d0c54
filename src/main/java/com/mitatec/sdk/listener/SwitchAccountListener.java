package com.mitatec.sdk.listener;

import com.mitatec.sdk.bean.OpenUserBean;

/**
 * @ClassName SwitchAccountListener
 * @Description 账号切换监听
 **/
public class SwitchAccountListener {
    /**
     * 切换账号成功
     */
    public void onSwitchSuccess(OpenUserBean userBean) {

    }

    /**
     * 切换账号错误回调
     */
    public void onSwitchFail() {

    }
}
