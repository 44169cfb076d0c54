/*
 * Loads the game page for the given game id into a full-screen WebView with JavaScript and DOM
 * storage on. The id is appended to the query string as given. There is no close control and the
 * dialog is not cancelable; back opens ExitAppDialog, so the game stays on screen.
 */
package com.mitatec.sdk.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitatec.sdk.utils.ResourceUtils;

/**
 * H5游戏: that game's page from the SDK's host, full screen
 */
public class H5GameWebViewDialog extends Dialog {
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    public H5GameWebViewDialog(Context context, String gameId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_h5_game_dialog"));
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // FLAG_FULLSCREEN hides the status bar for this window, on top of the MATCH_PARENT size.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = findViewById(ResourceUtils.getId(mContext, "st_h5_game_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage lets the page use localStorage and sessionStorage, which WebView leaves off
        // by default.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.sdk-host.example/h5/game.asp?gameId=" + gameId);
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
