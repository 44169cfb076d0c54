/*
 * Shows one order's goods, description and price, lets the player pick a way to pay, and posts the
 * signed order when the pay button is pressed. The reply comes back as a message to the
 * main-looper handler, which branches on its what code. A parsed status of 1 closes the dialog and
 * reports success. Other statuses and refusals show a toast and report failure, and token trouble
 * opens a LoginDialog over this one. The order fields are fixed at construction and read again on
 * every press, so each press posts the same cpOrderId.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the goods, the price and the ways to pay, and posts the order. The listener hears
 * onPaySuccess for a paid order, onPayFailure for an unpaid or refused one, and onPayCancel when
 * the player closes the dialog.
 */
public class PayDialog extends Dialog {
    /**
     * The context the dialog was built on; ResourceUtils resolves layout and view ids by name
     * against it, and it hosts the toasts and the dialogs opened from here.
     */
    private Context mContext;
    private String cpOrderId;
    /**
     * Only ever posted, as its decimal string; unlike goodPrice it is never shown.
     */
    private int fee;
    private String goodName;
    private int goodPrice;
    private String goodDesc;
    private String params;
    private String extraParams;
    private PayListener mListener;
    /**
     * Read only when pay is pressed, so the choice checked at that moment is the one posted.
     */
    private RadioGroup payTypeRg;
    /**
     * Tied to the main looper so its messages are handled on the UI thread, where toasts, dismiss
     * and new dialogs may be used.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // order answer: {orderId, cpOrderId, status, info}, status "1" paid
                case 196613:
                    try {
                        // msg.obj holds the reply text; a reply that is not a JSON object, or has
                        // no status, lands in the catch below.
                        JSONObject orderObject = new JSONObject(msg.obj.toString());
                        int status = Integer.parseInt(orderObject.getString("status"));
                        if (status == 1) {
                            // Dismissed before the callback, so the game's success code runs with
                            // the dialog already gone.
                            dismiss();
                            // Success passes the whole raw reply, so the game can read orderId and
                            // cpOrderId from it.
                            mListener.onPaySuccess(msg.obj.toString(), status);
                        } else {
                            // On any status other than 1 the dialog stays open so pay can be
                            // pressed again; the info text is both toasted and reported.
                            Toast.makeText(mContext, orderObject.getString("info"), Toast.LENGTH_SHORT).show();
                            mListener.onPayFailure(orderObject.getString("info"), status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable reply is reported with code -1 and its raw text, the same
                        // code a refusal gets.
                        mListener.onPayFailure(msg.obj.toString(), -1);
                    }
                    break;
                // refused by the server
                case 196614:
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    mListener.onPayFailure(msg.obj.toString(), -1);
                    break;
                // tokens unknown or expired
                case 196615:
                    // The LoginDialog opens on top while this dialog stays open; the pay button
                    // reads the tokens from MitaTecSDK at each press, so a press after logging in
                    // sends the new ones.
                    new LoginDialog(mContext, MitaTecSDK.getLoginListener()).show();
                    break;
                default:
                    // Any other what code is only logged, and the listener hears nothing.
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    public PayDialog(String cpOrderId, int fee, String goodName, int goodPrice, String goodDesc, String params, String extraParams, Context context, PayListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        this.cpOrderId = cpOrderId;
        this.fee = fee;
        this.goodName = goodName;
        this.goodPrice = goodPrice;
        this.goodDesc = goodDesc;
        this.params = params;
        this.extraParams = extraParams;
        mListener = listener;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_pay_dialog"));
        // Not cancelable, so touches outside cannot close it; the close icon is the way to cancel,
        // and back is caught in onKeyDown.
        setCancelable(false);
        Window window = getWindow();
        // Wrap content in both directions, so the dialog takes the size of its layout, not the
        // theme's default width.
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Must follow setContentView, because initView finds its views in that layout.
        initView();
    }

    private void initView() {
        ((TextView) findViewById(ResourceUtils.getId(mContext, "st_pay_good_name_tv"))).setText(goodName);
        ((TextView) findViewById(ResourceUtils.getId(mContext, "st_pay_good_desc_tv"))).setText(goodDesc);
        // prices are in fen: 600 shows as ¥6.00
        ((TextView) findViewById(ResourceUtils.getId(mContext, "st_pay_good_price_tv"))).setText(String.format("¥%.2f", goodPrice / 100.0));
        payTypeRg = findViewById(ResourceUtils.getId(mContext, "st_pay_type_rg"));
        ImageView closeBtn = findViewById(ResourceUtils.getId(mContext, "st_pay_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only path that calls onPayCancel, always with code 0.
                dismiss();
                mListener.onPayCancel("取消支付", 0);
            }
        });
        Button payBtn = findViewById(ResourceUtils.getId(mContext, "st_pay_bt"));
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new map on each press, so each post is signed afresh from the SDK's current
                // appId, openId and key.
                Map<String, String> map = new HashMap<>();
                map.put("cpOrderId", cpOrderId);
                map.put("fee", fee + "");
                map.put("goodName", goodName);
                map.put("goodPrice", goodPrice + "");
                map.put("goodDesc", goodDesc);
                map.put("params", params);
                map.put("extraParams", extraParams);
                // Any checked button other than weixin, or none at all, posts alipay.
                map.put("payType", payTypeRg.getCheckedRadioButtonId() == ResourceUtils.getId(mContext, "st_pay_weixin_rb") ? "weixin" : "alipay");
                map.put("appId", MitaTecSDK.getAppId());
                map.put("openId", MitaTecSDK.getStOpenid());
                // Signed once every order field, appId and openId are in, but before the tokens go
                // in, so the sign covers everything above and not accessToken or refreshToken.
                map.put("sign", CommonUtils.getParamsSign(map, MitaTecSDK.getAppKey()));
                map.put("accessToken", MitaTecSDK.getAccessToken());
                map.put("refreshToken", MitaTecSDK.getRefreshToken());
                // Returns at once; the outcome arrives later through handler.
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/pay.asp", handler);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back never closes this dialog; it opens the exit prompt over it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The key is acted on but false is returned, so the event is reported as not consumed.
            handled = false;
            new ExitAppDialog(mContext).show();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
