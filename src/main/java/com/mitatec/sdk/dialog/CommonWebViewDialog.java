/*
 * Shows any given URL in a WebView that fills the window, with JavaScript on and a close icon that
 * dismisses the dialog. The page starts loading in the constructor, before show is called. Back
 * neither steps back through the page history nor closes the dialog; it opens ExitAppDialog.
 */
package com.mitatec.sdk.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 网页: a page (my issues, post an issue, the portal) in a WebView with a close button
 */
public class CommonWebViewDialog extends Dialog {
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    public CommonWebViewDialog(Context context, String url) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_common_webview_dialog"));
        setCancelable(false);
        Window window = getWindow();
        // MATCH_PARENT in both directions makes this dialog fill the window, unlike the
        // wrap-content dialogs beside it.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView closeBtn = findViewById(ResourceUtils.getId(mContext, "st_webview_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        WebView webView = findViewById(ResourceUtils.getId(mContext, "st_common_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing each
        // URL to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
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
