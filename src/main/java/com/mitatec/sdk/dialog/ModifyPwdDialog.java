/*
 * Shows a non-cancelable password-change form and sends the new password to the server, reacting
 * to the reply. Each of the two password fields has a clear icon, visible only while the field
 * holds text, and an eye icon that toggles masking. The submit button hides the keyboard and
 * passes both trimmed entries, the user id and the session id to HttpUtils.post together with
 * handler. The handler runs on the main looper and picks the outcome from msg.what: one code
 * dismisses this dialog and opens a LoginDialog with the same listener, another toasts the server
 * text. Pressing back opens an ExitAppDialog.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：修改密码对话框
 */

public class ModifyPwdDialog extends Dialog {
    private Context mContext;
    /**
     * Sent with every modify request together with mUserId; both are fixed for the life of the
     * dialog.
     */
    private String mSessionId;
    private String mUserId;
    private EditText newPwd;
    private EditText reNewPwd;
    private ImageView newPwdDel;
    private ImageView reNewPwdDel;
    private ImageView newPwdFlag;
    private ImageView reNewPwdFlag;
    /**
     * True while the new password shows as plain text; each tap on newPwdFlag flips it and swaps
     * both the icon and the transformation.
     */
    private boolean newPwdIsSelect = false;
    private boolean reNewPwdIsSelect = false;
    private ImageView closeBtn;
    private Button modifyBtn;
    private ProgressBar progressBar;
    /**
     * Passed unchanged to the LoginDialog opened after a successful change.
     */
    private LoginListener mListener;

    public ModifyPwdDialog(Context context, String userId, String sessionId, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.mUserId = userId;
        this.mSessionId = sessionId;
        this.mListener = listener;
        // The layout and every view id are looked up by name through ResourceUtils, so these names
        // must exist in the host app's resources.
        setContentView(ResourceUtils.getLayoutId(this.mContext, "st_modify_pwd_dialog"));
        // Not cancelable, so back and outside touches do not close it; only closeBtn, a success
        // reply or onKeyDown's exit dialog lead away.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // initView runs after setContentView, because findViewById only finds views once the
        // layout is inflated.
        initView();
    }

    private void initView() {
        newPwd = findViewById(ResourceUtils.getId(mContext, "st_newPwd_et"));
        reNewPwd = findViewById(ResourceUtils.getId(mContext, "st_rePwd_et"));
        newPwdDel = findViewById(ResourceUtils.getId(mContext, "st_delNewPwdIv"));
        reNewPwdDel = findViewById(ResourceUtils.getId(mContext, "st_delRePwdIv"));
        newPwdFlag = findViewById(ResourceUtils.getId(mContext, "st_displayNewPwdFlag"));
        reNewPwdFlag = findViewById(ResourceUtils.getId(mContext, "st_displayReNewPwdFlag"));
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_modifyPwd_close_IV"));
        modifyBtn = findViewById(ResourceUtils.getId(mContext, "st_modifyPwd"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_modify_progressBar"));

        newPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reading the field's own text gives the same length as s, so the clear icon shows
                // at one or more characters and goes away at zero.
                if (newPwd.getText().length() > 0) {
                    newPwdDel.setVisibility(View.VISIBLE);
                } else {
                    newPwdDel.setVisibility(View.GONE);
                }
            }
        });

        newPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPwd.setText("");
            }
        });

        reNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (reNewPwd.getText().length() > 0) {
                    reNewPwdDel.setVisibility(View.VISIBLE);
                } else {
                    reNewPwdDel.setVisibility(View.GONE);
                }
            }
        });

        reNewPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reNewPwd.setText("");
            }
        });

        newPwdFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flip first, then apply the new state, so the icon and the masking always match
                // the flag.
                newPwdIsSelect = !newPwdIsSelect;
                if (newPwdIsSelect) {
                    //显示
                    newPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    newPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏
                    newPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor to the end of the text after the transformation changes, so
                // further typing appends.
                newPwd.setSelection(newPwd.getText().length());
            }
        });

        reNewPwdFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reNewPwdIsSelect = !reNewPwdIsSelect;
                if (reNewPwdIsSelect) {
                    //显示
                    reNewPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    reNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏
                    reNewPwdFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    reNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                reNewPwd.setSelection(reNewPwd.getText().length());
            }
        });

        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                Map<String, String> map = new HashMap<>();
                // Leading and trailing spaces are trimmed from both entries before sending; empty
                // fields are sent as empty strings.
                map.put("reNewPwd", reNewPwd.getText().toString().trim());
                map.put("newPwd", newPwd.getText().toString().trim());
                map.put("userId", mUserId);
                map.put("sessionId", mSessionId);
                // The request's reply comes back as a Message to handler, which decides whether
                // the dialog closes.
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/account.asp?action=modifyPwd", handler);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Created during field initialization, before the constructor body runs, and bound to the main
     * looper, so handleMessage may touch views and show toasts.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 196613:
                    Toast.makeText(mContext, "修改密码成功,请登录!", Toast.LENGTH_SHORT).show();
                    // This dialog is dismissed before the login dialog is shown, so the two are
                    // never on screen together.
                    dismiss();
                    LoginDialog loginDialog = new LoginDialog(mContext, mListener);
                    loginDialog.show();
                    break;
                case 196614:
                    // This branch calls msg.obj.toString(), so a message with this code needs a
                    // non-null obj.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    // Any other code only hides the progress bar and logs the code for debugging.
                    progressBar.setVisibility(View.GONE);
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    //隐藏键盘
    private void hideKeyboard() {
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //按下返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //此处为返回的逻辑
            new ExitAppDialog(mContext).show();
            // Returns false after opening the exit dialog; because the dialog is not cancelable,
            // back does not close it.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
