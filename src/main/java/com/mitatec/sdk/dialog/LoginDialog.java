/*
 * Gathers the input for four ways in (account login, registration, trial play and phone login) and
 * links to password recovery and customer service. Each way in validates its fields, builds a form
 * map and posts it with HttpUtils to the main-looper handler, which closes the dialog and forwards
 * a copy of a success message to MitaTecSDK's handler, or toasts a server message and leaves the
 * form open. Login, registration and BindAccountDialog share accountForm, so their user name and
 * password rules stay the same. The two links close this dialog before opening the next one.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：登录对话框: 帐号登录, 注册, 游客试玩, 手机登录. 登录结果交给 MitaTecSDK 的 handler 统一处理
 */
public class LoginDialog extends Dialog {
    private Context mContext;
    /**
     * Used only to hand on to FindByMobileDialog; this dialog's own results reach the game through
     * MitaTecSDK's handler.
     */
    private LoginListener mListener;
    private EditText userNameEt;
    /**
     * One mobile field serves both registration, where it is optional, and phone login, where it
     * is required; passwordEt is likewise shared by account and phone login.
     */
    private EditText mobileEt;
    private EditText passwordEt;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 196616:// 登录成功
                    dismiss();
                    // A copy is sent because the message being handled is still in use and is
                    // recycled once handleMessage returns.
                    MitaTecSDK.getHandler().sendMessage(Message.obtain(msg));
                    break;
                case 196614:// 接口返回内容
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    public LoginDialog(Context context, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        mListener = listener;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_login_dialog"));
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void initView() {
        userNameEt = findViewById(ResourceUtils.getId(mContext, "st_login_username_et"));
        mobileEt = findViewById(ResourceUtils.getId(mContext, "st_login_mobile_et"));
        passwordEt = findViewById(ResourceUtils.getId(mContext, "st_login_password_et"));

        findViewById(ResourceUtils.getId(mContext, "st_login_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When accountForm returns null it has already toasted the reason, so a null map
                // just means nothing is sent.
                Map<String, String> map = accountForm(mContext, userNameEt, passwordEt);
                if (map != null) {
                    HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=login", handler);
                }
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_register_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = accountForm(mContext, userNameEt, passwordEt);
                if (map == null) {
                    return;
                }
                // 手机号选填, 填了才检查并提交
                String mobile = mobileEt.getText().toString().trim();
                // An empty mobile skips the check, so registering without a number works; a
                // non-empty but bad number stops the request.
                if (mobile.length() > 0) {
                    if (!FormVerifyUtils.checkMobile(mobile)) {
                        Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    map.put("mobile", mobile);
                }
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=register", handler);
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_try_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trial play sends only the app id; no user input is read.
                Map<String, String> map = new HashMap<>();
                map.put("appId", MitaTecSDK.getAppId());
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=try", handler);
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_phone_login_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = mobileEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                // The mobile number is checked before the password, so only the first failing
                // field is reported per tap.
                if (!FormVerifyUtils.checkMobile(mobile)) {
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                } else if (!FormVerifyUtils.checkPassword(password)) {
                    Toast.makeText(mContext, "请输入6-15位密码", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("mobile", mobile);
                    map.put("password", password);
                    HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=phoneLogin", handler);
                }
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_forget_pwd_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 找回密码对话框关闭或改完密码后会重新打开登录框
                dismiss();
                // The recovery dialog receives the same login listener this dialog was given.
                new FindByMobileDialog(mContext, mListener).show();
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_customer_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 客服对话框关闭时, 未登录会重新打开登录框
                dismiss();
                // CustomerDialog gets only the context, not the listener.
                new CustomerDialog(mContext).show();
            }
        });
    }

    // 用户名和密码, 不合格时提示并返回 null; 登录、注册和绑定帐号共用
    static Map<String, String> accountForm(Context context, EditText userNameEt, EditText passwordEt) {
        // Both values are trimmed before checking, so " abcd " is checked and sent as "abcd". The
        // user name is checked first, and when both fail only its message is shown.
        String userName = userNameEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        if (!FormVerifyUtils.checkUserName(userName)) {
            Toast.makeText(context, "请输入4-17位用户名", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (!FormVerifyUtils.checkPassword(password)) {
            Toast.makeText(context, "请输入6-15位密码", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Each call builds a new HashMap, so callers can add mobile or tokens without affecting
        // other forms.
        Map<String, String> map = new HashMap<>();
        map.put("userName", userName);
        map.put("password", password);
        return map;
    }

    //按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back opens ExitAppDialog and skips the default handling, so the login form stays
            // open beneath it.
            new ExitAppDialog(mContext).show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
