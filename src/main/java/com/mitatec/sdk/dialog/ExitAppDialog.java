/*
 * Asks the user whether to leave the app: exit ends the whole process, continue only dismisses,
 * and the image button opens UserFacilities with "game" but only for a logged-in user.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.utils.ResourceUtils;

public class ExitAppDialog extends Dialog {
	private Button  exitBtn;
	private Button  continueBtn;
	private ImageView  moreGameBtn;
	private Context mContext;
	public ExitAppDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * The same non-cancelable, content-wrapping, transparent window setup as the other dialogs,
	 * with views found by resource name.
	 */
	public ExitAppDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		mContext = context;
		setContentView(ResourceUtils.getLayoutId(mContext, "st_exit_app_dialog"));
		setCancelable(false);
        Window window = getWindow();
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
		initView();
	}

	private void initView() {
		exitBtn = findViewById(ResourceUtils.getId(mContext, "st_exit_bt"));
		exitBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Ends the process at once with status 0, without dismissing anything first.
				System.exit(0);
			}
			
		});
		continueBtn = findViewById(ResourceUtils.getId(mContext, "st_continue_bt"));
		continueBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		moreGameBtn = findViewById(ResourceUtils.getId(mContext, "st_more_game_IV"));
		moreGameBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A tap while logged out does nothing, and this dialog stays open either way.
				if (MitaTecSDK.getLogged()) {
					new UserFacilities(mContext, "game").show();
				}
			}
			
		});
	}
	
}
