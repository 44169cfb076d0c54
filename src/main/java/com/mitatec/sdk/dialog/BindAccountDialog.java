/*
 * Lets a trial player bind a user name and password to the current session. The bind button
 * validates the two fields through LoginDialog.accountForm, adds the SDK's current access and
 * refresh tokens, and posts the form; the reply comes back on the main-looper handler. A success
 * reply closes the dialog and hands a copy of the message to MitaTecSDK's handler, while a server
 * message is only toasted and the form stays open for another try.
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
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.Map;

/**
 * 功能描述：游客绑定帐号. 绑定后的帐号即当前登录玩家, 结果交给 MitaTecSDK 的 handler 统一处理
 */
public class BindAccountDialog extends Dialog {
    private Context mContext;
    private EditText userNameEt;
    private EditText passwordEt;

    /**
     * Bound to the main looper so the Toasts and dismiss below run on the UI thread, whichever
     * thread HttpUtils replies from.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 196616:// 绑定成功
                    Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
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

    public BindAccountDialog(Context context, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_bind_account_dialog"));
        // Neither an outside touch nor the back key closes it; only the close icon or a success
        // reply dismisses it.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        userNameEt = findViewById(ResourceUtils.getId(mContext, "st_bind_username_et"));
        passwordEt = findViewById(ResourceUtils.getId(mContext, "st_bind_password_et"));
        findViewById(ResourceUtils.getId(mContext, "st_bind_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = LoginDialog.accountForm(mContext, userNameEt, passwordEt);
                if (map != null) {
                    // The tokens are added only after validation passes, so nothing is posted when
                    // accountForm returns null.
                    map.put("accessToken", MitaTecSDK.getAccessToken());
                    map.put("refreshToken", MitaTecSDK.getRefreshToken());
                    HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=bind", handler);
                }
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_bind_close_IV")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    //按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back opens ExitAppDialog and skips the default handling, so this dialog stays on
            // screen beneath it.
            new ExitAppDialog(mContext).show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
