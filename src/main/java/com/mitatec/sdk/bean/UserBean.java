/*
 * Mutable record of one account as the server's login replies describe it, with a setter for every
 * field and no checks. Session, token, profile and real-name fields sit side by side in one
 * object. Seven of the fields (openId, userName, nickname, sessionId, age, pi and avatar) share
 * names with OpenUserBean. Until a setter runs, each field reads null.
 */
package com.mitatec.sdk.bean;

/**
 * 用户信息: the user object of the server's login replies, filled by HttpUtils
 */
public class UserBean {
    private String openId;
    private String userName;
    private String nickname;
    private String mobile;
    private String sessionId;
    /**
     * The access and refresh tokens are kept as a pair of plain strings; nothing in the class
     * links or refreshes them.
     */
    private String accessToken;
    private String refreshToken;
    private String realName;
    private String cardId;
    /**
     * Age is held as text, the same as in OpenUserBean, and is never parsed to a number here.
     */
    private String age;
    private String myKeFuId;
    private String xhFather;
    /**
     * Kept as text; CertificationDialog's success reply sets the SDK-wide pi value to "1" through
     * MitaTecSDK, not through this field.
     */
    private String pi;
    private String avatar;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setMyKeFuId(String myKeFuId) {
        this.myKeFuId = myKeFuId;
    }

    public void setXhFather(String xhFather) {
        this.xhFather = xhFather;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

}
