/*
 * Shows one article, fetched by id, in a dialog. The constructor inflates the layout and calls
 * initView, which binds the views and posts the id to the server through HttpUtils. HttpUtils
 * replies through articleHandler on the main thread, which hides the progress bar, reveals the
 * back button and fills in the title, date and HTML content. The request goes out when the dialog
 * is constructed, not when it is shown.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class ArticleDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView title;
    private TextView date;
    private TextView content;
    private Button backBtn;

    private Context mContext;
    private String id;

    /**
     * Layout and view ids are looked up by name through ResourceUtils.
     */
    public ArticleDialog(final Context context, String id) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.id = id;

        setContentView(ResourceUtils.getLayoutId(mContext, "st_article_dialog"));
        // Not cancelable, so a touch outside does not dismiss it; the back button, or the explicit
        // back key handling below, ends it instead.
        setCancelable(false);

        Window window = this.getWindow();
        // Wrap-content size plus a transparent background lets the inflated layout set the visible
        // frame.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initView();
    }

    private void initView() {
        title = findViewById(ResourceUtils.getId(mContext, "st_article_title"));
        date = findViewById(ResourceUtils.getId(mContext, "st_article_date"));
        content = findViewById(ResourceUtils.getId(mContext, "st_article_content"));
        backBtn = findViewById(ResourceUtils.getId(mContext, "st_article_back"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progressBar = findViewById(ResourceUtils.getId(mContext, "st_article_progress"));
        // The progress bar stays visible until the handler gets a matching message.
        progressBar.setVisibility(View.VISIBLE);
        getData(id);
    }

    private void getData(String id) {
        Map<String,String> params = new HashMap<>();
        params.put("id", id);
        // The response comes back as a Message to articleHandler.
        HttpUtils.post(params, "https://www.sdk-host.example/sysdk/get_article.asp", articleHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key opens ExitAppDialog rather than closing this dialog, and false is returned
        // in that case.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Bound to the main looper so the view updates run on the UI thread.
     */
    private Handler articleHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // article data received
                case 196648:
                    // Any other message code falls through the switch unchanged, leaving the
                    // spinner showing.
                    progressBar.setVisibility(View.GONE);
                    backBtn.setVisibility(View.VISIBLE);

                    Bundle data = msg.getData();
                    title.setText(data.getString("article_title"));
                    date.setText(data.getString("article_date"));
                    // Html.fromHtml turns the markup into styled text for the TextView.
                    content.setText(Html.fromHtml(data.getString("article_content")));
                    break;
            }
        }
    };
}
