/*
 * Plain holder for the logged-in user's details, with one getter and one setter for each of its
 * seven fields and no checks, so every field reads null until it is set. Age is kept as text like
 * the rest, and the fields share their names with fields of UserBean; nothing here converts or
 * validates them, so callers must handle null or empty values.
 */
package com.mitatec.sdk.bean;

/**
 * 登录用户信息: what the game receives on login
 */
public class OpenUserBean {
    private String openId;
    private String age;
    private String avatar;
    private String userName;
    private String nickname;
    private String sessionId;
    private String pi;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

}
