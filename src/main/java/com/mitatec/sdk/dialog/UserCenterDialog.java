/*
 * Shows the logged-in player's nickname, user name and avatar, the tangCoin and bindTangCoin
 * balances and the xh list, with buttons to add an xh and to switch to one. Building the dialog
 * fires two token-bearing posts, one for the balances and one for the list. Their replies land on
 * the main-looper handler and fill the views. A switch posts the chosen row's userId; on success
 * the dialog closes and forwards the reply to MitaTecSDK's handler. xhData and currentUser are set
 * only by the list reply, and only that reply attaches the adapter.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人中心: 玩家资料、唐币余额、小号列表(添加小号、切换到小号)
 */
public class UserCenterDialog extends Dialog {
    private Context mContext;
    private ImageView avatar;
    private TextView tangCoin, bindTangCoin;
    private ListView xhList;
    /**
     * Null until the list reply arrives; XHAdapter reads it directly, which is why the adapter is
     * put on the list only in that reply's case.
     */
    private List<Map<String, String>> xhData = null;
    /**
     * The name the list reply marks as logged in; a row whose username equals it gets a disabled
     * 当前 button.
     */
    private String currentUser;
    /**
     * One adapter for the dialog's life, attached again on each list reply.
     */
    private XHAdapter xhAdapter = new XHAdapter();

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle;
            switch (msg.what) {
                case 196649:// 唐币余额
                    bundle = msg.getData();
                    tangCoin.setText(bundle.getString("tang_coin"));
                    bindTangCoin.setText(bundle.getString("bind_tang_coin"));
                    break;
                case 196657:// 小号列表
                    bundle = msg.getData();
                    // The Bundle's serializable value is cast to a list of string maps; each map
                    // needs the username and userId keys that the adapter reads.
                    xhData = (List<Map<String, String>>) bundle.getSerializable("st_xh_list_data");
                    currentUser = bundle.getString("st_xh_current");
                    // On the first list reply the notify reaches no list, and setAdapter makes the
                    // list read xhData for the first time; on later replies the same adapter is
                    // set again and redraws from the new list.
                    xhAdapter.notifyDataSetChanged();
                    xhList.setAdapter(xhAdapter);
                    break;
                case 196658:// 切换成功: 交给SDK像登录一样保存用户
                    dismiss();
                    Toast.makeText(mContext, "切换账号成功", Toast.LENGTH_SHORT).show();
                    // Message.obtain(msg) copies what, obj and data into a new message, because
                    // msg is still being dispatched here and cannot be sent again.
                    MitaTecSDK.getHandler().sendMessage(Message.obtain(msg));
                    break;
                case 196614:
                    // A refusal is only toasted; nothing else is told.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 196615:// 登录失效
                    // Several posts share this handler and each may report expiry; only the first
                    // to find the dialog showing closes it and opens a LoginDialog.
                    if (isShowing()) {
                        dismiss();
                        new LoginDialog(mContext, MitaTecSDK.getLoginListener()).show();
                    }
                    break;
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    public UserCenterDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_user_center_dialog"));
        // Not cancelable; the close icon or a successful switch closes it, and back is caught in
        // onKeyDown.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // initView both binds the views and starts the first two requests, so it must come after
        // setContentView.
        initView();
    }

    private void initView() {
        ((TextView) findViewById(ResourceUtils.getId(mContext, "st_uc_nickname_TV"))).setText(MitaTecSDK.getUserData().getNickname());
        ((TextView) findViewById(ResourceUtils.getId(mContext, "st_uc_username_TV"))).setText(MitaTecSDK.getUserData().getUserName());
        avatar = findViewById(ResourceUtils.getId(mContext, "st_uc_avatar_IV"));
        new AsyncImageLoader().loadDrawable(MitaTecSDK.getUserData().getAvatar(), new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable drawable, String imageUrl) {
                // A null drawable leaves whatever image the layout gives the avatar.
                if (drawable != null) {
                    avatar.setImageDrawable(drawable);
                }
            }
        });
        tangCoin = findViewById(ResourceUtils.getId(mContext, "st_uc_tangcoin_TV"));
        bindTangCoin = findViewById(ResourceUtils.getId(mContext, "st_uc_btangcoin_TV"));
        xhList = findViewById(ResourceUtils.getId(mContext, "st_uc_xh_LV"));
        findViewById(ResourceUtils.getId(mContext, "st_uc_add_xh_BT")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tokens are sent, and the reply goes through the same handler as every
                // other request here.
                HttpUtils.post(tokens(), "https://www.sdk-host.example/sysdk/xh/pl_xh.asp", handler);
            }
        });
        findViewById(ResourceUtils.getId(mContext, "st_uc_close_IV")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing just dismisses, with no callback.
                dismiss();
            }
        });
        // Both posts start while the dialog is built, before show; since each reply fills its own
        // views, the order they arrive in does not matter.
        HttpUtils.post(tokens(), "https://www.sdk-host.example/sysdk/get_tangcoin.asp", handler);
        HttpUtils.post(tokens(), "https://www.sdk-host.example/sysdk/xh/personal.asp", handler);
    }

    // 需要玩家身份的请求都带上 accessToken 和 refreshToken
    private Map<String, String> tokens() {
        // A new map on each call, so a caller can add fields, as switchAccount does, without
        // touching other requests.
        Map<String, String> map = new HashMap<>();
        map.put("accessToken", MitaTecSDK.getAccessToken());
        map.put("refreshToken", MitaTecSDK.getRefreshToken());
        return map;
    }

    private void switchAccount(String userId) {
        Map<String, String> map = tokens();
        // The field is posted as lowercase userid, filled from the row's userId value.
        map.put("userid", userId);
        HttpUtils.post(map, "https://www.sdk-host.example/sysdk/xh/change_account.asp", handler);
    }

    /**
     * Inner class, so every call reads the dialog's current xhData and currentUser.
     */
    class XHAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return xhData.size();
        }

        @Override
        public Object getItem(int position) {
            return xhData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is passed in; the name, the button state and the
            // click target are all set again below, so nothing of its former item is left.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uc_xh_adapter"), parent, false);
            }
            final String userName = xhData.get(position).get("username");
            ((TextView) convertView.findViewById(ResourceUtils.getId(mContext, "st_uc_xh_name_TV"))).setText(userName);
            Button switchBtn = convertView.findViewById(ResourceUtils.getId(mContext, "st_uc_xh_switch_BT"));
            // 当前登录的账号不能再切换
            switchBtn.setEnabled(!userName.equals(currentUser));
            // Example: with currentUser "a", the row for "a" shows a disabled 当前, and the row for
            // "b" shows an enabled 切换.
            switchBtn.setText(userName.equals(currentUser) ? "当前" : "切换");
            switchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads xhData at click time at the captured position, so it posts the userId
                    // of whatever row sits at that index by then.
                    switchAccount(xhData.get(position).get("userId"));
                }
            });
            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            // Returning false after opening the exit prompt reports the key as not consumed.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
