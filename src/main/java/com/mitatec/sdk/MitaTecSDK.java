/*
 * Static entry point that a game calls to set up the SDK, log in, pay, log out, upload role data
 * and exit. `initialize` stores the context, app id and key. It loads the agreement flag and the
 * saved tokens from SharedPreferences, binds the float-view service and sends the first server
 * requests. `doLogin` either shows a guide or login dialog, or posts the saved tokens to the
 * server. Server replies, including those from dialogs that call `getHandler`, arrive on one
 * main-thread handler. The handler dispatches on `msg.what` to save tokens, update login state,
 * notify listeners, apply minor play-time limits and report the online event. All state is static,
 * and `doLogin` and `doPay` return silently until `initialize` has run.
 */
package com.mitatec.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mitatec.sdk.activity.UpdateActivity;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.bean.RoleInfo;
import com.mitatec.sdk.bean.UserBean;
import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.ExitAppDialog;
import com.mitatec.sdk.dialog.GuideDialog;
import com.mitatec.sdk.dialog.H5GameWebViewDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.MsgDialog;
import com.mitatec.sdk.dialog.PayDialog;
import com.mitatec.sdk.listener.HttpListener;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.listener.UploadRoleListener;
import com.mitatec.sdk.service.FloatViewService;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.widget.FloatView;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static; the single instance only marks that `initialize` has completed, and
 * `getInstance` and `initialize` return it.
 */
public class MitaTecSDK {
    public static final String SDK_VERSION = "1.0";// SDK版本号
    private static boolean mShowSplash;
    private static Context mContext;// 全局上下文
    /**
     * Zero means the SDK is not initialized, and `doLogin` and `doPay` check for it; `getAppId`
     * turns it into a string, so it is "0" before setup.
     */
    private static int mAppId = 0;// APPID
    private static String mAppKey;// APPKey
    private static String accessToken;// accessToken
    private static String refreshToken;// refreshToken
    private static String pi;// 实名认证
    private static String stOpenid;// 登陆标识
    private static String stUsername;// 用户名
    /**
     * Parsed from a server reply in the handler and exposed through `getFcm`/`setFcm`.
     */
    private static int mFcm = 0;// 防沉迷系统状态
    /**
     * Gates `uploadPlayerInfo` and `showFloatingView`; set by both login paths in the handler and
     * cleared by `doLogout` and `destroy`.
     */
    private static boolean mLogged = false;// 登录状态
    private static PayListener mPayListener;// 支付回调
    // 切换账号回调
    private static SwitchAccountListener mSwitchAccountListener;
    private static LoginListener loginListener;//登录回调
    private static LogoutListener logoutListener;//注销回调
    //上传用户信息回调
    private static UploadRoleListener uploadRoleListener;
    private static HttpListener httpListener;

    private static AlarmManager alarmManager;
    /**
     * Kept so that the receiver registered by a previous login can be unregistered before a new
     * one replaces it; `destroy` also unregisters it.
     */
    private static BroadcastReceiver childTimeReceiver;// 未成年人游戏时间到的接收者
    /**
     * Bound to the main looper so that the toasts, dialogs and activity launches in
     * `handleMessage` run on the UI thread; each case casts `msg.obj` to the type that its sender
     * is expected to put there.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 196614:// 接口返回内容
                    // `msg.obj` must be non-null here, because its `toString` text becomes the
                    // toast.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 196615:
                    // Uses the listener stored by the latest `doLogin`, which may still be null if
                    // login was never called.
                    new LoginDialog(mContext, loginListener).show();
                    break;
                case 196616:// token登陆成功
                    Toast.makeText(mContext, "TOKEN登陆成功", Toast.LENGTH_SHORT).show();
                    // `msg.obj` must be a `UserBean` for this case; the fields read below come
                    // from it.
                    UserBean userBean = (UserBean) msg.obj;//用户信息
                    OpenUserBean openUserBean = toOpenUserBean(userBean);

                    // The tokens are saved with `commit`, which writes synchronously, so the next
                    // `doLogin` can read them back; each token lives in its own preferences file
                    // that uses the same name as its key.
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("stAccessToken", userBean.getAccessToken());
                    editor.commit();
                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
                    editor = mSharedPreferences.edit();
                    editor.putString("stRefreshToken", userBean.getRefreshToken());
                    editor.commit();

                    // The in-memory login state, the H5 and web dialogs and the float view are
                    // updated only when a login listener exists; without one, the tokens are still
                    // persisted and the rest of this case still runs.
                    if (loginListener != null) {
                        // The listener runs before the setters below, so a listener that calls
                        // `getLogged` or `getStOpenid` inside `onSuccess` sees the values from
                        // before this login.
                        loginListener.onSuccess(openUserBean);
                        //重置用户标识
                        MitaTecSDK.setLogged(true); //登录状态
                        MitaTecSDK.setAccessToken(userBean.getAccessToken());//用户Token
                        MitaTecSDK.setRefreshToken(userBean.getRefreshToken());

                        MitaTecSDK.setStOpenid(userBean.getOpenId());//用户识别标识
                        MitaTecSDK.setStUsername(userBean.getUserName());//用户登录名
                        MitaTecSDK.setUserData(userBean);//用户信息

                        if (mH5Game) {
                            new H5GameWebViewDialog(mContext, MitaTecSDK.getAppId()).show();
                        }
                        if (mAppId == 426840) {
                            new CommonWebViewDialog(mContext, "https://www.sdk-host.example/h/index.asp?miniClient=1").show();
                        }
                        // This works only because `setLogged(true)` ran just above; it does
                        // nothing if the float-view service has not connected yet.
                        MitaTecSDK.showFloatingView();
                    }

                    // An empty `pi` opens the certification dialog and skips the age check
                    // entirely; a user with a `pi` but no age gets no play-time limit.
                    if (TextUtils.isEmpty(userBean.getPi())) {
                        new CertificationDialog(mContext).show();
                    } else {
                        MitaTecSDK.setPi(userBean.getPi());
                        if (!TextUtils.isEmpty(userBean.getAge())){
                            // The age must be numeric text; `Integer.parseInt` throws a
                            // NumberFormatException on anything else.
                            if (Integer.parseInt(userBean.getAge()) < 18) {// 未成年人
                                // 判断是否同一用户登录
                                long playEnd = 0;
                                mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                                // The record is stored as "username|endMillis"; for example,
                                // "user1|5000" gives `playEnd` 5000 only when the current username
                                // equals "user1", and otherwise `playEnd` stays 0.
                                String time = mSharedPreferences.getString("stChildTimeRecord", "");
                                if (!TextUtils.isEmpty(time)) {
                                    String[] spTime = time.split("\\|");
                                    if (MitaTecSDK.getStUsername().equals(spTime[0])) {
                                        playEnd = Long.parseLong(spTime[1]);
                                    }
                                }
                                long timeNow = System.currentTimeMillis();
                                // Once the saved end time has passed, the message is shown now;
                                // otherwise a receiver and an alarm are set up to show it at
                                // `playEnd`.
                                if (timeNow > playEnd) {
                                    new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2).show();
                                } else {
                                    // 注册广播接收者，接收时间到广播
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction("MitaTecChildPlayTimeOut");
                                    //注册操作
                                    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2).show();
                                        }
                                    };
                                    // Unregisters the receiver from an earlier login so that two
                                    // receivers never stay registered at once.
                                    if (childTimeReceiver != null) {// 上次登录注册的接收者
                                        mContext.unregisterReceiver(childTimeReceiver);
                                    }
                                    childTimeReceiver = broadcastReceiver;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// Android 14 起须注明是否导出, 该参数自 Android 13 起可用
                                        mContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                    } else {
                                        mContext.registerReceiver(broadcastReceiver, filter);
                                    }
                                    // The same action string as the filter above ties this alarm's
                                    // broadcast to the receiver just registered.
                                    alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent childIntent = new Intent("MitaTecChildPlayTimeOut");
                                    // With request code 0 and the same intent, each login gets a
                                    // matching PendingIntent, and `AlarmManager.set` then replaces
                                    // any earlier alarm for it; FLAG_IMMUTABLE is required for
                                    // PendingIntents on newer Android versions.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, childIntent, PendingIntent.FLAG_IMMUTABLE);
                                    // RTC_WAKEUP takes wall-clock milliseconds, the same unit as
                                    // `System.currentTimeMillis` and the stored end time.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, playEnd, pendingIntent);
                                }
                            }
                        }
                    }
                    //防沉迷逻辑 END
                    long ot = System.currentTimeMillis();
                    Map<String, String> params = new HashMap<>();
                    params.put("appid", MitaTecSDK.getAppId());
                    params.put("bt", "1");                  //类型: 1 上线
                    params.put("sid", "1");                 //区号
                    params.put("openid", userBean.getOpenId());//用户标识
                    // The session id is the MD5 of the millisecond timestamp as text.
                    params.put("sessionid", CommonUtils.md5(String.valueOf(ot)));
                    // Taking the first 10 digits of a 13-digit millisecond value gives seconds;
                    // for example, 1234567890123 becomes "1234567890".
                    params.put("ot", String.valueOf(ot).substring(0, 10));// 获取10位数以内的时间戳
                    // The sign is the MD5 of, in this order: appid, the literal "11", the session
                    // id, the openid, the 10-digit `ot` and the app key. Changing any of these
                    // inputs or their order changes the hash.
                    params.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "11" + CommonUtils.md5(String.valueOf(ot)) + userBean.getOpenId() + String.valueOf(ot).substring(0, 10) + MitaTecSDK.getAppKey()));

                    // The server reply comes back to this same handler and is dispatched by its
                    // `what` code.
                    HttpUtils.post(params, "https://www.sdk-host.example/api/userbehavior.asp", handler);
                    break;
                // Unlike the token login, this path updates state whether or not a listener is
                // set, stores `pi` even when it is empty, and runs no play-time check, float view
                // or online report.
                case 196658:// 切换小号成功: 与登陆一样保存Token和用户状态
                    UserBean xhUserBean = (UserBean) msg.obj;
                    mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", xhUserBean.getAccessToken()).commit();
                    mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", xhUserBean.getRefreshToken()).commit();
                    MitaTecSDK.setLogged(true);
                    MitaTecSDK.setAccessToken(xhUserBean.getAccessToken());
                    MitaTecSDK.setRefreshToken(xhUserBean.getRefreshToken());
                    MitaTecSDK.setStOpenid(xhUserBean.getOpenId());
                    MitaTecSDK.setStUsername(xhUserBean.getUserName());
                    MitaTecSDK.setUserData(xhUserBean);
                    MitaTecSDK.setPi(xhUserBean.getPi());
                    if (mSwitchAccountListener != null) {
                        mSwitchAccountListener.onSwitchSuccess(toOpenUserBean(xhUserBean));
                    }
                    break;
                case 196633:
                    // `msg.obj` must be a numeric string, or `parseInt` throws.
                    mFcm = Integer.parseInt((String) msg.obj);
                    break;
                case 196641:
                    // The message's Bundle is passed through unchanged as the extras for
                    // UpdateActivity.
                    Bundle bundle = msg.getData();//获取Bundle
                    Intent intent = new Intent(mContext, UpdateActivity.class);
                    intent.putExtras(bundle);//将Bundle塞入Intent
                    mContext.startActivity(intent);
                    break;
                case 196640:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家上线数据上报成功");
                    break;
                case 196624:
                    // `uploadPlayerInfo` stores this listener before it sends the request.
                    uploadRoleListener.onUploadRoleSuccess("success",200);
                    Log.d("TANG_DEBUG_INFO", "角色信息上传成功");
                    break;
                default:
                    // Any other code is only logged.
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 游戏可见的用户信息
    private static OpenUserBean toOpenUserBean(UserBean userBean) {
        OpenUserBean openUserBean = new OpenUserBean();
        openUserBean.setOpenId(userBean.getOpenId());
        openUserBean.setAge(userBean.getAge());
        openUserBean.setAvatar(userBean.getAvatar());
        openUserBean.setUserName(userBean.getUserName());
        openUserBean.setNickname(userBean.getNickname());
        openUserBean.setSessionId(userBean.getSessionId());
        openUserBean.setPi(userBean.getPi());//实名认证状态
        return openUserBean;
    }

    /**
     * Non-null once `initialize` has run; `destroy` sets it back to null so that `initialize` can
     * run again.
     */
    private static MitaTecSDK mMitaTecSDK;
    /**
     * Loaded from preferences in `initialize` and changed through `setAgree`; while it is false,
     * `initialize` and `doLogin` show GuideDialog instead of continuing.
     */
    private static boolean isAgree;// 第一次启动同意说明
    /**
     * A shared handle that is reassigned to the needed preferences file right before each use, so
     * no code relies on the file it last pointed to.
     */
    private static SharedPreferences mSharedPreferences;// 轻量级存储工具
    private static boolean mH5Game = false;// 是否H5游戏
    private static String mUDID;// 设备ID

    private static String avatarUrl;// 会员头像
    private static String sessionId;// 会话标识
    private static UserBean loginSTUserData;//用户信息

    /**
     * Stays null until the service connection delivers the binder, so float calls made immediately
     * after `initialize` may do nothing.
     */
    private static FloatViewService mFloatViewService;
    private static FloatView mFloatView;


    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the float-view service's own binder type; this cast assumes it.
            mFloatViewService = ((FloatViewService.FloatViewServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mFloatViewService = null;
        }
    };

    /**
     * Returns the view created in `initialize`, or null before that.
     */
    public static FloatView getFloatView() {
        return mFloatView;
    }

    /**
     * 初始化接口
     */
    public static MitaTecSDK initialize(Context context, int appId, String appkey, InitListener initListener) {
        return initialize(context, appId, appkey, false, initListener);
    }

    /**
     * 初始化接口
     *
     * @param context      上下文
     * @param appId        appid
     * @param appKey       appkey
     * @param h5Game       H5游戏标识
     * @param initListener initListener
     */
    public static MitaTecSDK initialize(Context context, int appId, String appKey, boolean h5Game, final InitListener initListener) {
        // A repeated call returns the existing instance; it ignores the new arguments and never
        // calls the new `initListener`.
        if (mMitaTecSDK != null) {
            return mMitaTecSDK;
        }
        mH5Game = h5Game;
        mContext = context;
        mAppId = appId;
        mAppKey = appKey;
        mMitaTecSDK = new MitaTecSDK();

        // 帐号协议说明
        mSharedPreferences = context.getSharedPreferences("isAgree", Context.MODE_PRIVATE);
        isAgree = mSharedPreferences.getBoolean("isAgree", false);

        // 从本地读取 stAccessToken
        mSharedPreferences = context.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
        // An empty string stands for "no saved token"; `doLogin` treats an empty value the same
        // way.
        accessToken = mSharedPreferences.getString("stAccessToken", "");
        // 从本地读取 refreshToken
        mSharedPreferences = context.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
        refreshToken = mSharedPreferences.getString("stRefreshToken", "");
        mFloatView = new FloatView(mContext);
        // Binding failures are swallowed, which leaves `mFloatViewService` null so that the float
        // view simply never shows.
        try {
            Intent service = new Intent(mContext, FloatViewService.class);
            mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }
        // 获取防沉迷开关状态
        HttpUtils.get(null, "https://www.sdk-host.example/sysdk/get_fcm.asp", handler);
        // 获取设备ID
        mUDID = CommonUtils.getUdID(mContext);
        //初始化部分
        if (isAgree) {
            checkGameVersion();
            statSDK();
            if (initListener != null) {
                initListener.onSuccess("init success");
            }
        } else {
            GuideDialog guideDialog = new GuideDialog(mContext, null, initListener);
            guideDialog.show();
        }

        return mMitaTecSDK;
    }

    /**
     * 登录接口
     */
    public static void doLogin(LoginListener cb) {
        // Returns without any callback when the SDK is not initialized.
        if (mContext == null || mAppId == 0 || mMitaTecSDK == null) {
            return;
        }

        loginListener = cb;

        // The guide dialog receives the login listener here and no init listener, the opposite of
        // the arrangement used in `initialize`.
        if (!getAgree()) {
            GuideDialog guideDialog = new GuideDialog(mContext, loginListener, null);
            guideDialog.show();
        } else {
            // 从本地读取 stAccessToken
            mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
            // The tokens are re-read from preferences rather than taken from the fields, so tokens
            // cleared by `doLogout` are seen even though the fields still hold old values.
            accessToken = mSharedPreferences.getString("stAccessToken", "");
            // 从本地读取 refreshToken
            mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
            refreshToken = mSharedPreferences.getString("stRefreshToken", "");

            Log.d("TANG_DEBUG_INFO", "stAccessToken present: " + !TextUtils.isEmpty(accessToken));
            Log.d("TANG_DEBUG_INFO", "stRefreshToken present: " + !TextUtils.isEmpty(refreshToken));

            // Both tokens must be present to try a token login; if either one is empty, the
            // interactive login dialog opens instead.
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                LoginDialog loginDialog = new LoginDialog(mContext, loginListener);
                loginDialog.show();
            } else {
                loginListener = cb;
                Map<String, String> params = new HashMap<>();
                params.put("accessToken", accessToken);
                params.put("refreshToken", refreshToken);
                // The reply goes to the shared handler, where a successful token login stores the
                // tokens and notifies `loginListener`.
                HttpUtils.post(params, "https://www.sdk-host.example/sysdk/account.asp?action=info", handler);
            }
        }
    }

    /**
     * 支付接口
     *
     * @param cpOrderId   CP订单号
     * @param fee
     * @param goodName    商品名称
     * @param goodPrice   商品价格
     * @param goodDesc    商品描述
     * @param mParams
     * @param extraParams
     * @param cb          回调
     */
    public static void doPay(String cpOrderId, int fee, String goodName, int goodPrice, String goodDesc,
                             String mParams, String extraParams, PayListener cb) {
        if (mContext == null || mAppId == 0 || mMitaTecSDK == null) {
            return;
        }
        // The listener is stored even when the bind dialog is shown instead of the payment screen.
        mPayListener = cb;
        // For a username that ends in "@st" (for example "abc@st"), the bind-account dialog is
        // shown and no payment dialog opens; a null username goes straight to payment.
        if (getStUsername() != null && getStUsername().endsWith("@st")) {
            BindAccountDialog bindAccountDialog = new BindAccountDialog(mContext, getLoginListener());
            bindAccountDialog.show();
        } else {
            // 显示支付方式
            PayDialog payDialog = new PayDialog(cpOrderId, fee, goodName, goodPrice, goodDesc, mParams, extraParams, mContext, cb);
            payDialog.show();
        }
    }

    /**
     * 注销接口
     */
    public static void doLogout(LogoutListener cb) {

        // Unlike login and pay, there is no initialization check here, and `cb` must not be null.
        mPayListener = null;//支付回调
        mLogged = false;//用户标识

        // 清空本地stAccessToken
        mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("stAccessToken", "");
        // `apply` writes to disk in the background, but the same SharedPreferences instance
        // returns the empty value immediately, so a following `doLogin` falls back to the login
        // dialog.
        editor.apply();
        // 清空本地refreshToken
        mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        editor.putString("stRefreshToken", "");
        editor.apply();

        if (mFloatView != null) {
            mFloatView.hide();
        }

        // The openid and username are never cleared on logout, so the callback receives the
        // identity of the user who is logging out.
        cb.onLogout(getStOpenid(), System.currentTimeMillis(), getStUsername());

        // 显示登录界面
        LoginDialog loginDialog = new LoginDialog(mContext, loginListener);
        loginDialog.show();
    }

    // 退出接口
    public static void doExit(Context context) {
        // Uses the given context rather than the one stored by `initialize`.
        ExitAppDialog exitAppDialog = new ExitAppDialog(context);
        exitAppDialog.show();
    }

    /**
     * 切换账号回调
     */
    public static void SetSwitchAccountListener(SwitchAccountListener cb) {
        mSwitchAccountListener = cb;
    }

    /**
     * 切换回调
     */
    public static SwitchAccountListener getSwitchListener() {
        return mSwitchAccountListener;
    }

    // 获取实名认证状态
    public static String getPi() {
        return pi;
    }

    // 切换实名认证状态
    public static void setPi(String st) {
        pi = st;
    }

    public static void setLogged(boolean mLogged) {
        MitaTecSDK.mLogged = mLogged;
    }

    /**
     * 设置 accessToken
     */
    public static void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * 设置 refreshToken
     */
    public static void setRefreshToken(String token) {
        refreshToken = token;
    }

    /**
     * 获取 accessToken
     */
    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * 获取 refreshToken
     */
    public static String getRefreshToken() {
        return refreshToken;
    }

    /**
     * 获取支付回调
     */
    public static PayListener getPayListener() {
        return mPayListener;
    }

    /**
     * 获取登陆状态
     */
    public static Boolean getLogged() {
        return mLogged;
    }

    /**
     * 获取AppKey
     */
    public static String getAppKey() {
        return mAppKey;
    }

    /**
     * 获取AppId
     */
    public static String getAppId() {
        // Returned as a string because every request map stores it as text.
        return mAppId + "";
    }

    /**
     * 上传角色信息接口
     */
    public static void uploadPlayerInfo(RoleInfo roleInfo, UploadRoleListener cb) {
        // Role upload requires a logged-in user; otherwise it shows a toast and neither sends
        // anything nor calls the listener.
        if (!mLogged) {
            Toast.makeText(mContext, "用户尚未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        uploadRoleListener = cb;
        // A null or empty role is skipped silently, although the listener has already been
        // replaced.
        if (roleInfo != null && !roleInfo.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put("roleName", roleInfo.getRoleName());
            params.put("roleId", roleInfo.getRoleId());
            params.put("roleLevel", roleInfo.getRoleLevel() + "");
            params.put("roleServer", roleInfo.getRoleServer());
            params.put("roleMoney", roleInfo.getRoleMoney() + "");
            params.put("fightValue", roleInfo.getFightValue());
            params.put("appId", MitaTecSDK.getAppId());
            // The sign covers only the fields added up to this point; the two tokens are put into
            // the map afterwards and are not part of it.
            params.put("sign", CommonUtils.getParamsSign(params, MitaTecSDK.getAppKey()));
            params.put("accessToken", accessToken);
            params.put("refreshToken", refreshToken);

            HttpUtils.post(params, "https://report.sdk-host.example/uploadRole.php", handler);
        }
    }

    // 检查更新
    private static void checkGameVersion() {
        // The version check is signed the same way as the other requests, over `appId` and
        // `versionCode`, and its reply goes to the shared handler.
        Map<String, String> map = new HashMap<>();
        map.put("appId", MitaTecSDK.getAppId());
        map.put("versionCode", MitaTecSDK.getAppVersion());
        map.put("sign", CommonUtils.getParamsSign(map, MitaTecSDK.getAppKey()));
        HttpUtils.post(map, "https://www.sdk-host.example/sysdk/check_game_version.asp", handler);
    }

    // 游戏版本号
    public static String getAppVersion() {
        if (mContext == null) {
            // Without a context the installed version cannot be read, so this fixed string is
            // reported instead.
            return "1.0.9";
        }
        return CommonUtils.getVersionCode(mContext);
    }

    // 统计
    private static void statSDK() {
        // Collects the network type, device model, OS release, SDK version, app id, device id and
        // channel, then signs them with the app key.
        Map<String, String> map = new HashMap<>();
        map.put("netType", CommonUtils.getNetType(mContext));
        // Spaces are removed from the device model before it is sent.
        map.put("mode", Build.MODEL.replace(" ", ""));
        map.put("sdk", Build.VERSION.RELEASE);
        map.put("productVersion", SDK_VERSION);
        map.put("appId", MitaTecSDK.getAppId());
        // Appending "" turns a null device id into the text "null" instead of a null map value.
        map.put("UdId", MitaTecSDK.getUdID() + "");
        map.put("product", "mitaTec");
        map.put("cid", CommonUtils.getChannelFromManifest(mContext));// channel
        map.put("sign", CommonUtils.getParamsSign(map, MitaTecSDK.getAppKey()));

        HttpUtils.post(map, "https://www.sdk-host.example/sysdk/count.asp", handler);
    }

    /**
     * Releases the receiver and the service binding and clears the instance, but keeps the
     * context, tokens and user data, so a later `initialize` starts from those values.
     */
    public static void destroy() {
        Log.d("TANG_DEBUG_INFO", "MitaTecSDK destroy: ");
        mPayListener = null;
        mLogged = false;
        if (childTimeReceiver != null) {
            mContext.unregisterReceiver(childTimeReceiver);
            childTimeReceiver = null;
        }
        try {
            // Unbinding throws if the service was never bound; the exception is ignored, and the
            // finally block still clears the service and the instance.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
        } finally {
            mFloatViewService = null;
            mMitaTecSDK = null;
        }
    }

    public static Context getContext() {
        return mContext;
    }

    // 登录、绑定等界面把服务器的回复交给这里统一处理
    public static Handler getHandler() {
        return handler;
    }

    public static void showFloatingView() {
        // Both conditions must hold: the service must be connected and a user must be logged in.
        Log.d("TANG_DEBUG_INFO", "mLogged: " + mLogged);
        if (mFloatViewService != null && mLogged) {
            mFloatViewService.showFloat();
        }
    }

    public static void hideFloatingView() {
        // Hiding does not depend on login state, only on the service having connected.
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }

    }

    public static String getStOpenid() {
        return stOpenid;
    }

    public static void setStOpenid(String openid) {
        stOpenid = openid;
    }

    public static String getStUsername() {
        return stUsername;
    }

    public static void setStUsername(String stUsername) {
        MitaTecSDK.stUsername = stUsername;
    }

    public static LoginListener getLoginListener() {
        return loginListener;
    }

    public static int getFcm() {
        return mFcm;
    }

    /**
     * This setter replaces whatever value the server reply stored in the handler.
     */
    public static void setFcm(int fcm) {
        mFcm = fcm;
    }

    public static MitaTecSDK getInstance() {
        return mMitaTecSDK;
    }

    public static boolean getAgree() {
        return isAgree;
    }

    public static void setAgree(boolean st) {
        // Only changes the in-memory flag; `initialize` reads the persisted value from the
        // "isAgree" preferences.
        isAgree = st;
    }

    public static boolean getH5Game() {
        return mH5Game;
    }

    public static String getUdID() {
        // Read once in `initialize` and sent with the statistics request.
        return mUDID;
    }

    public static String getAvatarUrl() {
        return avatarUrl;
    }

    public static void setAvatarUrl(String url) {
        avatarUrl = url;
    }



    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        MitaTecSDK.sessionId = sessionId;
    }

    public static void setUserData(UserBean userData) {
        // Both login paths in the handler set this to the full `UserBean`, tokens included, unlike
        // the copy that listeners receive.
        loginSTUserData = userData;
    }

    //得到用户信息
    public static UserBean getUserData() {
        return loginSTUserData;
    }
}
