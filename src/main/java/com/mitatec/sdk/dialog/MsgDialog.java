/*
 * Shows a non-cancelable message dialog with a plain title and an HTML-rendered body, and `type`
 * picks the button label and action. Type 0 labels the button OK and the button just dismisses.
 * Types 1 and 2 first post a signed user-behavior report through HttpUtils.post; type 1's button
 * then ends the process, and type 2's dismisses and opens a BindAccountDialog with the SDK's login
 * listener. Any other type leaves the layout's button text and gives the button no action. Replies
 * go to one static main-looper handler that only logs.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class MsgDialog extends Dialog {
    Context mContext;
    TextView titleTv;
    TextView contentTv;
    Button button;

    public MsgDialog(Context context, String title, String msg, final int type) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        setContentView(ResourceUtils.getLayoutId(this.mContext, "st_msg_dialog"));
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        titleTv = findViewById(ResourceUtils.getId(this.mContext, "st_msg_title_tv"));
        contentTv = findViewById(ResourceUtils.getId(this.mContext, "st_msg_content_tv"));
        button = findViewById(ResourceUtils.getId(this.mContext, "st_msg_btn"));

        titleTv.setText(title);
        // The message is parsed as HTML, so markup in msg is rendered and literal angle brackets
        // must be escaped by the caller.
        contentTv.setText(Html.fromHtml(msg));

        if (type == 0) {
            button.setText("确定");
        } else if (type == 1) {
            // One timestamp feeds sessionid, ot and sign, so all three agree within a request.
            long unix = System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.put("appid", MitaTecSDK.getAppId());
            map.put("bt", "0");
            map.put("sid", "1");
            map.put("openid", MitaTecSDK.getStOpenid());
            map.put("sessionid", CommonUtils.md5(String.valueOf(unix)));
            // A 13-digit millisecond value keeps its first 10 digits, which is whole seconds.
            map.put("ot", String.valueOf(unix).substring(0, 10));
            // The signature is the MD5 of appid, the bt and sid values ("0" then "1", hence "01"),
            // sessionid, openid, ot and the app key concatenated in that order; changing any field
            // above without updating this string breaks the signature.
            map.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "01" + CommonUtils.md5(String.valueOf(unix)) + MitaTecSDK.getStOpenid() + String.valueOf(unix).substring(0, 10) + MitaTecSDK.getAppKey()));
            HttpUtils.post(map, "https://www.sdk-host.example/api/userbehavior.asp", handler);
            button.setText("退出游戏");
        } else if (type == 2) {
            long unix = System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.put("appid", MitaTecSDK.getAppId());
            map.put("bt", "0");
            map.put("sid", "1");
            map.put("openid", MitaTecSDK.getStOpenid());
            map.put("sessionid", CommonUtils.md5(String.valueOf(unix)));
            map.put("ot", String.valueOf(unix).substring(0, 10));
            map.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "01" + CommonUtils.md5(String.valueOf(unix)) + MitaTecSDK.getStOpenid() + String.valueOf(unix).substring(0, 10) + MitaTecSDK.getAppKey()));
            HttpUtils.post(map, "https://www.sdk-host.example/api/userbehavior.asp", handler);
            button.setText("实名注册");
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 0) {
                    dismiss();
                } else if (type == 1) {
                    // Ends the whole process at once rather than closing only this dialog.
                    System.exit(0);
                } else if (type == 2) {
                    dismiss();
                    BindAccountDialog dialog = new BindAccountDialog(mContext, MitaTecSDK.getLoginListener());
                    dialog.show();
                }
            }
        });
    }

    /**
     * Static and shared by every MsgDialog, it holds no reference to an instance and only logs the
     * report result.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 196640:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家下线数据上报成功");
                    break;
                default:
                    break;
            }
        }
    };
}
