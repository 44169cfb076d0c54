package com.mitatec.sdk.listener;

/**
 * @ClassName UploadRoleListener
 * @Description 上传游戏角色信息监听
 **/
public class UploadRoleListener {

    /**
     * 上传游戏角色成功
     *
     * @param info
     * @param status
     */
    public void onUploadRoleSuccess(String info, int status) {

    }

    /**
     * 上传游戏角色失败
     *
     * @param info
     * @param status
     */
    public void onUploadRoleFailure(String info, int status) {

    }
}
