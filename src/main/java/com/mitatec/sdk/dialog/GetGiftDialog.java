/*
 * Requests the player's code for one gift by id as soon as the dialog is built, sending the id
 * with the SDK's current access and refresh tokens. Until a reply arrives a progress bar shows;
 * any reply hides it. A gift reply fills the code and its usage text from the message Bundle,
 * while a server message, such as when the gift is all claimed, is toasted and closes the dialog.
 * The close icon dismisses it at any time.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 领取礼包: fetches the player's code of one gift and shows it with how to use it
 */
public class GetGiftDialog extends Dialog {
    private Context mContext;
    private TextView codeTv;
    private TextView howToTv;
    private ProgressBar progressBar;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden for every reply code, including codes the switch only logs.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 196643:// 礼包码
                    Bundle bundle = msg.getData();
                    // The gift_code and gift_how_to keys are read from the data Bundle; a missing
                    // key gives null, which leaves that view blank.
                    codeTv.setText(bundle.getString("gift_code"));
                    howToTv.setText(bundle.getString("gift_how_to"));
                    break;
                case 196614:// 领取失败, 如已领完
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Closing on failure means the user never sees an empty code box.
                    dismiss();
                    break;
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    public GetGiftDialog(Context context, String id) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_get_gift_dialog"));
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        codeTv = findViewById(ResourceUtils.getId(mContext, "st_get_gift_code_tv"));
        howToTv = findViewById(ResourceUtils.getId(mContext, "st_get_gift_how_to_tv"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_get_gift_progress"));
        ImageView closeBtn = findViewById(ResourceUtils.getId(mContext, "st_get_gift_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("accessToken", MitaTecSDK.getAccessToken());
        params.put("refreshToken", MitaTecSDK.getRefreshToken());
        // Posted from the constructor after every view lookup, so the handler can touch the views
        // whenever the reply arrives.
        HttpUtils.post(params, "https://www.sdk-host.example/sysdk/get_code.asp", handler);
    }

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
