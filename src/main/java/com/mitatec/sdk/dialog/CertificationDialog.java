/*
 * Collects a real name and an ID card number, checks both locally, and posts them with the SDK's
 * current access and refresh tokens. Replies come back on a main-looper handler: the success code
 * marks the player as verified through MitaTecSDK.setPi("1") and closes the dialog, while a server
 * message is toasted and leaves the form open. There is no close button and the dialog is not
 * cancelable, so in this code only a success reply dismisses it; back only opens ExitAppDialog.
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
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：实名认证对话框, 登录后没有实名认证(pi)的玩家填写姓名和身份证号
 */
public class CertificationDialog extends Dialog {
    private Context mContext;
    private EditText realNameEt;
    private EditText cardIdEt;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 196630:// 认证成功
                    Toast.makeText(mContext, "实名认证成功", Toast.LENGTH_SHORT).show();
                    // Only this branch changes the SDK's pi value; a failed reply leaves it as it
                    // was.
                    MitaTecSDK.setPi("1");
                    dismiss();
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

    public CertificationDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_certification_dialog"));
        // With no close control and no cancel, the user cannot leave the form without a successful
        // verification.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        realNameEt = findViewById(ResourceUtils.getId(mContext, "st_cert_realname_et"));
        cardIdEt = findViewById(ResourceUtils.getId(mContext, "st_cert_cardid_et"));
        findViewById(ResourceUtils.getId(mContext, "st_cert_submit_bt")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both inputs are trimmed, so surrounding spaces neither fail the checks nor reach
                // the server.
                String realName = realNameEt.getText().toString().trim();
                String cardId = cardIdEt.getText().toString().trim();
                // The name is checked before the card id, so each tap reports only the first field
                // that fails, and nothing is posted until both pass.
                if (!FormVerifyUtils.checkRealName(realName)) {
                    Toast.makeText(mContext, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                } else if (!FormVerifyUtils.checkCardId(cardId)) {
                    Toast.makeText(mContext, "请输入正确身份证号", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("realName", realName);
                    map.put("cardId", cardId);
                    // The tokens tie the verification to the session the SDK currently holds, read
                    // at tap time rather than when the dialog was built.
                    map.put("accessToken", MitaTecSDK.getAccessToken());
                    map.put("refreshToken", MitaTecSDK.getRefreshToken());
                    HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=verifyCard", handler);
                }
            }
        });
    }

    //按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
