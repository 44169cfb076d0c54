/*
 * Shows the order in which a game calls the SDK. onCreate registers the switch-account listener
 * first and then calls initialize with the app id and key. doLogin is called only from the init
 * success callback, so login never starts if initialization fails. The game calls enterGame, buy
 * and logout later, and onBackPressed passes the back key to doExit.
 */
package com.mitatec.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.bean.RoleInfo;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.listener.UploadRoleListener;

/**
 * A game's Activity calling the SDK the way a game does; its listeners print what they receive.
 */
public class ExampleGameActivity extends Activity {
    public static final int APP_ID = 5001;
    public static final String APP_KEY = "standin-key-5001";

    /**
     * Kept as a field so the init success callback can pass this same listener to doLogin.
     */
    private final LoginListener loginListener = new LoginListener() {
        @Override
        public void onSuccess(OpenUserBean user) {
            System.out.println("game: logged in as " + user.getUserName() + " (openId " + user.getOpenId() + ")");
        }

        @Override
        public void onFail() {
            System.out.println("game: login failed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initialize, so the listener is already registered by the time login can
        // begin.
        MitaTecSDK.SetSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSwitchSuccess(OpenUserBean user) {
                System.out.println("game: switched to " + user.getUserName());
            }
        });
        MitaTecSDK.initialize(this, APP_ID, APP_KEY, new InitListener() {
            @Override
            public void onSuccess(String msg) {
                System.out.println("game: init " + msg);
                // Login starts only after initialization succeeds. The failure branch only prints
                // and makes no login attempt.
                MitaTecSDK.doLogin(loginListener);
            }

            @Override
            public void onFail(String msg) {
                System.out.println("game: init failed " + msg);
            }
        });
    }

    // 进入游戏: 上传角色信息
    public void enterGame() {
        // A fixed role for the upload. Level and money are set as ints, while the fight value is
        // passed as a string.
        RoleInfo role = new RoleInfo();
        role.setRoleName("剑客");
        role.setRoleId("r-1");
        role.setRoleLevel(12);
        role.setRoleServer("s1");
        role.setRoleMoney(300);
        role.setFightValue("4200");
        MitaTecSDK.uploadPlayerInfo(role, new UploadRoleListener() {
            @Override
            public void onUploadRoleSuccess(String info, int status) {
                System.out.println("game: role uploaded: " + info + " " + status);
            }
        });
    }

    // 商城: 购买 60 元宝
    public void buy(String orderId) {
        // The caller supplies the order id. ExampleGameRun builds a new one from the clock on each
        // call. Success, failure and cancel each arrive on their own callback.
        MitaTecSDK.doPay(orderId, 600, "60元宝", 600, "60 元宝", "server=s1", "", new PayListener() {
            @Override
            public void onPaySuccess(String info, int status) {
                System.out.println("game: paid " + info);
            }

            @Override
            public void onPayFailure(String info, int status) {
                System.out.println("game: not paid: " + info + " " + status);
            }

            @Override
            public void onPayCancel(String info, int status) {
                System.out.println("game: pay cancelled");
            }
        });
    }

    public void logout() {
        // The callback receives the openId, a time and the user name of the account that logged
        // out. Only the name is printed.
        MitaTecSDK.doLogout(new LogoutListener() {
            @Override
            public void onLogout(String openId, long time, String userName) {
                System.out.println("game: logged out " + userName);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key does nothing here except what doExit
        // does.
        MitaTecSDK.doExit(this);
    }
}
