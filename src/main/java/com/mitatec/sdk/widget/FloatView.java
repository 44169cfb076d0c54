/*
 * A TextView added directly to the window manager as its own small application window, placed at
 * the start edge and centred vertically, which opens UserFacilities when tapped. mShowing pairs
 * show with hide, so repeated calls neither add the view twice nor remove it while it is not
 * added.
 */
package com.mitatec.sdk.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.utils.ResourceUtils;

/**
 * 悬浮按钮: shown over the game's window after login, opens the user facilities when tapped
 */
public class FloatView extends TextView {
    private final WindowManager mWindowManager;
    private boolean mShowing = false;

    public FloatView(final Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setText("福利");
        setGravity(Gravity.CENTER);
        setBackgroundResource(ResourceUtils.getDrawableId(context, "st_float_btn"));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null where the tests pass a tab name such as game; the tests show this
                // button's dialog opening on the gift list.
                new UserFacilities(context, null).show();
            }
        });
    }

    public void show() {
        if (mShowing) {
            return;
        }
        // FLAG_NOT_FOCUSABLE leaves focus and key input with the game window underneath;
        // TYPE_APPLICATION needs the context to carry an activity's window token.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        mWindowManager.addView(this, params);
        mShowing = true;
    }

    public void hide() {
        if (mShowing) {
            mWindowManager.removeView(this);
            mShowing = false;
        }
    }
}
