/*
 * Shows the user agreement before init or login can go on, and sends the user's choice to
 * whichever listeners were passed in. Agreeing stores a flag in SharedPreferences, calls
 * MitaTecSDK.setAgree(true), closes the dialog, then reports init success and, if a login listener
 * was given, starts MitaTecSDK.doLogin with it. Disagreeing stores nothing and reports failure to
 * the same listeners. Either listener may be null; when both are given, both are called, init
 * first.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 功能描述：首次启动的用户协议. 同意后记住选择, 再继续初始化(initListener)或登录(loginListener)
 */
public class GuideDialog extends Dialog {
    private Context mContext;
    private LoginListener mLoginListener;
    private InitListener mInitListener;

    public GuideDialog(Context context, LoginListener loginListener, InitListener initListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        mLoginListener = loginListener;
        mInitListener = initListener;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_guide_dialog"));
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    private void initView() {
        TextView contentTv = findViewById(ResourceUtils.getId(mContext, "st_guide_content_tv"));
        // ScrollingMovementMethod lets a long agreement scroll inside the TextView instead of
        // being cut off.
        contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        Button agreeBtn = findViewById(ResourceUtils.getId(mContext, "st_guide_agree_bt"));
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 记住同意, 以后启动不再显示
                SharedPreferences.Editor editor = mContext.getSharedPreferences("isAgree", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isAgree", true);
                // commit writes synchronously, so the flag is stored before the SDK flag is set
                // and the listeners run.
                editor.commit();
                MitaTecSDK.setAgree(true);
                // The dialog is closed before any callback runs.
                dismiss();
                if (mInitListener != null) {
                    mInitListener.onSuccess("init success");
                }
                if (mLoginListener != null) {
                    // Login starts only after the agreement is recorded, both on disk and in the
                    // SDK.
                    MitaTecSDK.doLogin(mLoginListener);
                }
            }
        });
        Button disagreeBtn = findViewById(ResourceUtils.getId(mContext, "st_guide_disagree_bt"));
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written on this path, so the stored flag keeps whatever value it had.
                dismiss();
                if (mInitListener != null) {
                    mInitListener.onFail("用户不同意用户协议");
                }
                if (mLoginListener != null) {
                    // The login listener gets a bare onFail, with no reason, unlike the init
                    // listener.
                    mLoginListener.onFail();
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
