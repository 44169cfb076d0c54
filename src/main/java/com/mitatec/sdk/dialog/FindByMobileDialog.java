/*
 * Lets a user recover a password by phone: a valid number is posted to the server and a 60-second
 * resend countdown starts. Server replies and countdown ticks both arrive on one main-looper
 * handler, which updates the send button, shows errors or, once identity is verified, replaces
 * this dialog with ModifyPwdDialog. That dialog gets the user and session ids from the message
 * bundle and the same login listener. The isExit flag, set on close or on success, is what stops
 * the countdown; back opens the exit dialog.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class FindByMobileDialog extends Dialog {
    private ImageView closeBtn;
    private ImageView delBtn;
    private EditText  phoneNum;
    private Button    sendCodeBtn;
    /**
     * Seconds left before a resend; the countdown decrements it, and it is reset to 60 when the
     * countdown ends.
     */
    private int       countTime = 60;
    private Context   mContext;
    /**
     * Read by each countdown tick; once it is true, the runnable stops re-posting itself.
     */
    private boolean   isExit = false;
    private LoginListener mListener;
    private Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// refused by the server
			case 196614:
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// countdown tick
			case 196625:
				// Keeps the button disabled and shows the remaining seconds; the text reads
				// countTime at the moment the message is handled.
				sendCodeBtn.setEnabled(false);
				sendCodeBtn.setText("已发送("+countTime+")");
				break;
			// countdown finished
			case 196626:
				sendCodeBtn.setEnabled(true);
				sendCodeBtn.setText("重新发送");
				// Restoring the start value lets the next send count a full 60 seconds again.
				countTime = 60;
				break;
			// SMS interface error
			case 196627:
				Toast.makeText(mContext, "发送短信接口出错", Toast.LENGTH_LONG).show();
				break;
			// identity verified
			case 196630:
				Toast.makeText(mContext, "验证身份成功", Toast.LENGTH_SHORT).show();
				// Set before dismissing so that a running countdown stops instead of posting to a
				// closed dialog.
				isExit = true;
				dismiss();
				Bundle bundle = msg.getData();
				// The bundle keys "st_userId" and "st_sessionId" must be filled by whatever sends
				// this message.
				new ModifyPwdDialog(mContext, bundle.getString("st_userId"), bundle.getString("st_sessionId"), mListener).show();
				break;
			default:
				Log.d("TANG_DEBUG_INFO", "系统码"+msg.what);
				break;
			}
		}
		
	};
	public FindByMobileDialog(Context context, LoginListener listener) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		mContext = context;
		mListener = listener;
		setContentView(ResourceUtils.getLayoutId(mContext, "st_find_by_mobile_dialog"));
		setCancelable(false);
        Window window = getWindow();
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
		initView();
	}

	private void initView() {
		closeBtn  = findViewById(ResourceUtils.getId(mContext, "st_find_mobile_close_IV"));
		delBtn    = findViewById(ResourceUtils.getId(mContext, "st_find_phoneNumberDel"));
		phoneNum  = findViewById(ResourceUtils.getId(mContext, "st_find_phoneNumber"));
		sendCodeBtn = findViewById(ResourceUtils.getId(mContext, "st_find_sendCode"));
		phoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the field holds text.
				if (phoneNum.getText().length() > 0) {
					delBtn.setVisibility(View.VISIBLE);
				} else {
					delBtn.setVisibility(View.GONE);
				}
				
			}
		});
		delBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				phoneNum.setText("");
			}
			
		});
		sendCodeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The number is trimmed before the check, and the same trimmed text is posted.
				if (!FormVerifyUtils.checkMobile(phoneNum.getText().toString().trim())) {
					Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
				} else {
					sendCodeBtn.setEnabled(false);// a second tap would start a second countdown
					// resend countdown, re-posted every second until it reaches zero
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(!isExit){
								countTime--;
								if(countTime<=0){
									handler.sendEmptyMessage(196626);
								}else{
									handler.sendEmptyMessage(196625);
									handler.postDelayed(this, 1000L);
								}
							}
						}
					}).start();
					Map<String, String> params = new HashMap<String, String>();
			        params.put("phone", phoneNum.getText().toString().trim());
					HttpUtils.post(params, "https://www.sdk-host.example/sysdk/find_pwd_by_phone.asp", handler);
				}
			}
			
		});
		closeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stops the countdown before the dialog goes away; a logged-out user is then sent
				// back to login.
				isExit = true;
				dismiss();
				if (!MitaTecSDK.getLogged()) {
					new LoginDialog(mContext, mListener).show();
				}
			}
			
		});
	}
	
	/**
	 * Does nothing when no view in the dialog has focus.
	 */
	private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
	/**
	 * As in the other dialogs, a back press opens the exit prompt and neither closes nor cancels
	 * this one.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = false;
			new ExitAppDialog(mContext).show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
    }
}
