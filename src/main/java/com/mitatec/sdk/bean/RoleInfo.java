/*
 * Mutable holder for one game role's name, id, level, server, money and fight value, filled
 * through setters with no validation. Its only logic is isEmpty, which callers can test before
 * using the role. Until they are set, the two int fields read 0 and the string fields read null.
 */
package com.mitatec.sdk.bean;

import com.mitatec.sdk.utils.StringUtils;

/**
 * 游戏角色信息: set by the game and uploaded by MitaTecSDK.uploadPlayerInfo
 */
public class RoleInfo {
    private String roleName;
    private String roleId;
    /**
     * Level and money are ints while fightValue is a string, so the three numeric-looking values
     * are not stored alike.
     */
    private int roleLevel;
    private String roleServer;
    private int roleMoney;
    private String fightValue;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleServer() {
        return roleServer;
    }

    public void setRoleServer(String roleServer) {
        this.roleServer = roleServer;
    }

    public int getRoleMoney() {
        return roleMoney;
    }

    public void setRoleMoney(int roleMoney) {
        this.roleMoney = roleMoney;
    }

    public String getFightValue() {
        return fightValue;
    }

    public void setFightValue(String fightValue) {
        this.fightValue = fightValue;
    }

    /**
     * A role without a name or an id is not uploaded.
     */
    public boolean isEmpty() {
        // Either field alone being empty is enough: roleName "hero" with roleId "" gives true.
        // Level, server, money and fight value are not checked.
        return StringUtils.isEmpty(roleName) || StringUtils.isEmpty(roleId);
    }
}
