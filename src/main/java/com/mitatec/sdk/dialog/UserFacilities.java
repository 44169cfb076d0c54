/*
 * Shows a dialog with the signed-in user's nickname, account name and avatar above five tabs:
 * gift, game, coupon, news and kaiFu. Clicking a tab calls getData, which marks that tab, chooses
 * between the single list and the two-list scroll view, and posts a request through HttpUtils with
 * dataHandler as the callback. dataHandler runs on the main looper, stores the returned rows in
 * the shared list fields, and attaches the matching adapter, so each adapter reads its field only
 * after a reply has set it. Game rows can download an APK on a worker thread into the app's
 * external files directory, report progress to a per-click Handler, and pass the finished file to
 * the package installer through installAPK. Coupon rows turn their "timeline" value into
 * remaining-time text through expiryText and convertToDate.
 */
package com.mitatec.sdk.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;
import com.mitatec.sdk.utils.STListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Full-screen-themed dialog that hosts every tab in one window. Views are bound once in initView
 * and reused across tab switches, and list contents are swapped by attaching a different adapter
 * to the same list view.
 */
public class UserFacilities extends Dialog {
    private Context mContext;
    /**
     * Tab key used for the first request. The constructor replaces null or empty with "gift". A
     * key that matches no case in getData shows the spinner and sends no request.
     */
    private String showType;
    private ImageView closeBtn, avatar;
    private TextView giftTV, gameTV, couponTV, newsTV, kaiFuTV, nickname, uid, firstTv, secondTv;
    private ListView content;
    private STListView firstContent, secondContent;
    private View giftV, gameV, couponV, newsV, kaiFuV;
    private LinearLayout giftLL, gameLL, couponLL, newsLL, kaiFuLL;
    private ProgressBar progressBar;
    private ScrollView twoListsSV;
    /**
     * Checked before each read in the download loop of downLoadApk. While it stays false, the loop
     * runs until the stream reports its end or throws.
     */
    private boolean mIsCancel = false;
    /**
     * Stays null until the first gift reply arrives. GiftAdapter.getCount dereferences it, so
     * giftAdapter must not be attached before dataHandler has stored a list here.
     */
    private List<Map<String, String>> giftData = null;
    /**
     * Held by the dialog rather than by the row, because ListView reuses row views. The set lives
     * only as long as this dialog instance, so a new UserFacilities starts with no gift marked as
     * claimed.
     */
    private Set<String> claimedGifts = new HashSet<>();// 已点领取的礼包 id
    private List<Map<String, String>> couponData = null;
    private List<Map<String, String>> newsData = null;
    /**
     * newGameData and hotGameData arrive together in one reply and fill the first and second list
     * of the game tab.
     */
    private List<Map<String, String>> newGameData = null;
    private List<Map<String, String>> hotGameData = null;
    /**
     * openKaiFuData feeds the second kaiFu list and newKaiFuData the first. Both come from one
     * reply bundle.
     */
    private List<Map<String, String>> openKaiFuData = null;
    private List<Map<String, String>> newKaiFuData = null;
    /**
     * Each adapter is created once with the dialog. Switching tabs calls setAdapter again with one
     * of these instances, and none of them copies the data lists.
     */
    private GiftAdapter giftAdapter = new GiftAdapter();
    private CouponAdapter couponAdapter = new CouponAdapter();
    private NewsAdapter newsAdapter = new NewsAdapter();
    private NewGameAdapter newGameAdapter = new NewGameAdapter();
    private HotGameAdapter hotGameAdapter = new HotGameAdapter();
    private OpenZoneAdapter openZoneAdapter = new OpenZoneAdapter();
    private NewZoneAdapter newZoneAdapter = new NewZoneAdapter();

    /**
     * The constructor also starts the first network request through initView, so work begins
     * before show() is called.
     */
    public UserFacilities(Context context, String showType) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        // A null showType is replaced here as well as an empty one. This keeps the later switch in
        // getData from receiving null, because switching on a null String throws.
        if (TextUtils.isEmpty(showType)) {
            this.showType = "gift";
        } else {
            this.showType = showType;
        }
        // The layout is looked up by name through ResourceUtils, so it must exist under that exact
        // name in the packaged resources.
        setContentView(ResourceUtils.getLayoutId(this.mContext, "st_user_facilities_dialog"));
        // With cancel disabled, the back key and outside touches do not dismiss the dialog. It
        // closes through the close icon, the avatar, coupon actions, or the web-game launch in the
        // new-game list, and onKeyDown handles the back key instead.
        setCancelable(false);
        Window dialogWindow = this.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);//宽高可设置具体大小
        // The transparent window background lets the layout's own background and shape show at the
        // dialog's edges.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    /**
     * Binds every view by resource name and wires the tab, avatar and close listeners. It ends by
     * loading the starting tab. It reads MitaTecSDK.getUserData() three times, so user data must
     * be available before the dialog is built; a null result would throw on the first getter call.
     */
    private void initView() {
        giftTV = findViewById(ResourceUtils.getId(mContext, "st_uf_gift_TV"));
        gameTV = findViewById(ResourceUtils.getId(mContext, "st_uf_game_TV"));
        couponTV = findViewById(ResourceUtils.getId(mContext, "st_uf_coupon_TV"));
        newsTV = findViewById(ResourceUtils.getId(mContext, "st_uf_news_TV"));
        kaiFuTV = findViewById(ResourceUtils.getId(mContext, "st_uf_kaifu_TV"));
        firstTv = findViewById(ResourceUtils.getId(mContext, "st_uf_firstTV"));
        secondTv = findViewById(ResourceUtils.getId(mContext, "st_uf_secondTV"));
        giftV = findViewById(ResourceUtils.getId(mContext, "st_uf_gift_V"));
        gameV = findViewById(ResourceUtils.getId(mContext, "st_uf_game_V"));
        couponV = findViewById(ResourceUtils.getId(mContext, "st_uf_coupon_V"));
        newsV = findViewById(ResourceUtils.getId(mContext, "st_uf_news_V"));
        kaiFuV = findViewById(ResourceUtils.getId(mContext, "st_uf_kaifu_V"));
        nickname = findViewById(ResourceUtils.getId(mContext, "st_uf_nickname_TV"));
        nickname.setText(MitaTecSDK.getUserData().getNickname());
        uid = findViewById(ResourceUtils.getId(mContext, "st_uf_uid_TV"));
        uid.setText(MitaTecSDK.getUserData().getUserName());
        content = findViewById(ResourceUtils.getId(mContext, "st_uf_LV"));
        firstContent = findViewById(ResourceUtils.getId(mContext, "st_uf_first_LV"));
        secondContent = findViewById(ResourceUtils.getId(mContext, "st_uf_second_LV"));
        twoListsSV = findViewById(ResourceUtils.getId(mContext, "st_uf_temp2_SV"));
        giftLL = findViewById(ResourceUtils.getId(mContext, "st_uf_gift_LL"));
        // Each tab container calls getData with a fixed key. Results are not cached, so clicking
        // the same tab again sends a new request and replaces the stored rows when the reply comes
        // back.
        giftLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData("gift");
            }
        });
        gameLL = findViewById(ResourceUtils.getId(mContext, "st_uf_game_LL"));
        gameLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData("game");
            }
        });
        couponLL = findViewById(ResourceUtils.getId(mContext, "st_uf_coupon_LL"));
        couponLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData("coupon");
            }
        });
        newsLL = findViewById(ResourceUtils.getId(mContext, "st_uf_news_LL"));
        newsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData("news");
            }
        });
        kaiFuLL = findViewById(ResourceUtils.getId(mContext, "st_uf_kai_fu_LL"));
        kaiFuLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData("kaiFu");
            }
        });
        avatar = findViewById(ResourceUtils.getId(mContext, "st_uf_IV"));
        // The avatar is made visible only when a non-null drawable arrives. If the load fails, the
        // view keeps the visibility the layout gave it.
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
        asyncImageLoader.loadDrawable(MitaTecSDK.getUserData().getAvatar(), new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable drawable, String imageUrl) {
                if (drawable != null) {
                    avatar.setImageDrawable(drawable);
                    avatar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the avatar replaces this dialog with UserCenterDialog instead of stacking a
        // second dialog on top.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserFacilities.this.dismiss();
                new UserCenterDialog(mContext).show();
            }
        });
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_uf_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_uf_progress"));
        // The request runs last, after progressBar is bound, because getData shows the progress
        // bar before anything else.
        getData(this.showType);
    }

    /**
     * Switches the visible tab and requests its rows. Every branch sets the five tab marker views
     * so that exactly one is visible. Gift, news and coupon use the single list `content`, while
     * game and kaiFu use twoListsSV with firstContent and secondContent. The reply is delivered
     * later to dataHandler, which hides the spinner again.
     */
    private void getData(String showType) {
        // The spinner is shown before the switch, so it is also shown for an unknown key;
        // dataHandler is the only place that hides it.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        // Every request carries gameId from MitaTecSDK.getAppId(). Each case adds its own extra
        // parameters and endpoint.
        switch (showType) {
            case "gift":
                giftV.setVisibility(View.VISIBLE);
                couponV.setVisibility(View.INVISIBLE);
                newsV.setVisibility(View.INVISIBLE);
                kaiFuV.setVisibility(View.INVISIBLE);
                gameV.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
                twoListsSV.setVisibility(View.GONE);
                map.put("gameId", MitaTecSDK.getAppId());
                // The page is fixed at "1", so only the first page of gifts is requested; this
                // class has no code that asks for later pages.
                map.put("page", "1");
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/get_gift_data.asp", dataHandler);
                break;
            case "game":
                giftV.setVisibility(View.INVISIBLE);
                couponV.setVisibility(View.INVISIBLE);
                newsV.setVisibility(View.INVISIBLE);
                kaiFuV.setVisibility(View.INVISIBLE);
                gameV.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                twoListsSV.setVisibility(View.VISIBLE);
                // The first list heading goes with newGameData and the second with hotGameData,
                // matching which adapter dataHandler attaches to firstContent and secondContent.
                firstTv.setText("最新游戏");
                secondTv.setText("热门游戏");
                map.put("gameId", MitaTecSDK.getAppId());
                // The request carries type "hot", yet dataHandler reads both the "new_game" and
                // "hot_game" lists from one reply bundle.
                map.put("type", "hot");
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/get_game_data.asp", dataHandler);
                break;
            case "news":
                giftV.setVisibility(View.INVISIBLE);
                couponV.setVisibility(View.INVISIBLE);
                newsV.setVisibility(View.VISIBLE);
                kaiFuV.setVisibility(View.INVISIBLE);
                gameV.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
                twoListsSV.setVisibility(View.GONE);
                map.put("gameId", MitaTecSDK.getAppId());
                map.put("type", "notice");
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/get_news_data.asp", dataHandler);
                break;
            case "kaiFu":
                giftV.setVisibility(View.INVISIBLE);
                couponV.setVisibility(View.INVISIBLE);
                newsV.setVisibility(View.INVISIBLE);
                kaiFuV.setVisibility(View.VISIBLE);
                gameV.setVisibility(View.INVISIBLE);
                content.setVisibility(View.GONE);
                twoListsSV.setVisibility(View.VISIBLE);
                // In the kaiFu tab, the first list shows newKaiFuData under the not-yet-open
                // heading and the second shows openKaiFuData under the opened heading.
                firstTv.setText("未开服");
                secondTv.setText("已开服");
                map.put("gameId", MitaTecSDK.getAppId());
                map.put("type", "new");
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/get_zone_data.asp", dataHandler);
                break;
            case "coupon":
                giftV.setVisibility(View.INVISIBLE);
                couponV.setVisibility(View.VISIBLE);
                newsV.setVisibility(View.INVISIBLE);
                kaiFuV.setVisibility(View.INVISIBLE);
                gameV.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
                twoListsSV.setVisibility(View.GONE);
                map.put("gameId", MitaTecSDK.getAppId());
                HttpUtils.post(map, "https://www.sdk-host.example/sysdk/get_coupon_data.asp", dataHandler);
                break;
            // An unrecognised key changes no views and sends no request, so the spinner shown
            // above stays visible.
            default:
                break;
        }

    }

    /**
     * Bound to the main looper, so the list and view updates below run on the UI thread whatever
     * thread HttpUtils replies from. Replies are applied in arrival order. Nothing compares a
     * reply with the tab now selected, so a late reply still attaches its adapter to the list view
     * that its case targets.
     */
    private Handler dataHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The spinner is hidden for every incoming message, including unrecognised codes that
            // only reach the log.
            progressBar.setVisibility(View.GONE);
            Bundle bundle;
            switch (msg.what) {

                // Each case matches a fixed msg.what value and casts msg.obj, or the bundle
                // entries, to a list of string maps without checking the type. setAdapter then
                // makes the list view call getCount on the field that was just set.
                case 196642:
                    giftData = (List<Map<String, String>>) msg.obj;
                    // notifyDataSetChanged runs before setAdapter. On the first reply no list view
                    // is observing the adapter yet, and setAdapter triggers the redraw.
                    giftAdapter.notifyDataSetChanged();
                    content.setAdapter(giftAdapter);
                    break;
                case 196645:
                    couponData = (List<Map<String, String>>) msg.obj;
                    couponAdapter.notifyDataSetChanged();
                    content.setAdapter(couponAdapter);
                    break;
                case 196646:
                    newsData = (List<Map<String, String>>) msg.obj;
                    newsAdapter.notifyDataSetChanged();
                    content.setAdapter(newsAdapter);
                    break;
                // The game reply carries two lists in its Bundle under "new_game" and "hot_game",
                // not in msg.obj. Each needs its own adapter and list view.
                case 196644:
                    bundle = msg.getData();
                    newGameData = (List<Map<String, String>>) bundle.getSerializable("new_game");
                    hotGameData = (List<Map<String, String>>) bundle.getSerializable("hot_game");
                    newGameAdapter.notifyDataSetChanged();
                    hotGameAdapter.notifyDataSetChanged();
                    firstContent.setAdapter(newGameAdapter);
                    secondContent.setAdapter(hotGameAdapter);

                    break;
                // The kaiFu reply uses the Bundle keys "opened_zone" and "new_zone". The
                // not-yet-open list goes to firstContent to match the first heading set in
                // getData.
                case 196647:
                    bundle = msg.getData();
                    openKaiFuData = (List<Map<String, String>>) bundle.getSerializable("opened_zone");
                    newKaiFuData = (List<Map<String, String>>) bundle.getSerializable("new_zone");
                    newZoneAdapter.notifyDataSetChanged();
                    openZoneAdapter.notifyDataSetChanged();
                    firstContent.setAdapter(newZoneAdapter);
                    secondContent.setAdapter(openZoneAdapter);
                    break;
                // Any other code is only logged, after the spinner has already been hidden.
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
            }
        }
    };

    /**
     * Builds coupon rows from couponData. A row whose "gameid" is "0" gets a built-in picture
     * chosen by "type", the st_tongyong type badge and no play button. Any other gameid loads the
     * picture from "iconUrl", shows st_zhuanshu and a play button that opens H5GameWebViewDialog
     * for that gameid.
     */
    class CouponAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // couponData must be set before this adapter is attached, since a null list here
            // throws.
            return couponData.size();
        }

        @Override
        public Object getItem(int position) {
            return couponData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, so ids are not stable when a new reply replaces
            // the list.
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when ListView has no recycled view. The holder is kept in
            // the view's tag, so later binds reuse the cached child lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_coupon_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView couponImg = viewHolder.getCouponImg();

            if (couponImg != null) {
                // The picture is hidden before the asynchronous load starts, so a recycled row
                // does not keep showing the previous row's image until the new one arrives.
                couponImg.setVisibility(View.INVISIBLE);
            }
            AsyncImageLoader asyncImageLoader;
            // Every row must carry "gameid" and "type". A missing key makes get return null, and
            // calling equals on it throws.
            if (!couponData.get(position).get("gameid").equals("0")) {
                asyncImageLoader = new AsyncImageLoader();
                asyncImageLoader.loadDrawable(couponData.get(position).get("iconUrl"), new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable drawable, String imageUrl) {
                        if (drawable != null) {
                            couponImg.setImageDrawable(drawable);
                            couponImg.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                // Type "0" and "1" pick their own drawables, and any other value, "2" included,
                // falls to st_discount. For example, type "5" shows st_discount here but matches
                // no case in the label switch below.
                if (couponData.get(position).get("type").equals("0")) {
                    couponImg.setImageResource(ResourceUtils.getDrawableId(mContext, "st_coupon"));
                } else if (couponData.get(position).get("type").equals("1")) {
                    couponImg.setImageResource(ResourceUtils.getDrawableId(mContext, "st_vouchers"));
                } else {
                    couponImg.setImageResource(ResourceUtils.getDrawableId(mContext, "st_discount"));
                }
                couponImg.setVisibility(View.VISIBLE);
            }
            ImageView couponImgType = viewHolder.getCouponImgType();

            // The badge is set in both branches because the ImageView may come from a recycled row
            // that showed the other badge.
            if (!couponData.get(position).get("gameid").equals("0")) {
                couponImgType.setImageResource(ResourceUtils.getDrawableId(mContext, "st_zhuanshu"));
            } else {
                couponImgType.setImageResource(ResourceUtils.getDrawableId(mContext, "st_tongyong"));
            }
            // String concatenation turns a missing "vip" value into the text "VIP:null".
            viewHolder.getCouponVip().setText("VIP:" + couponData.get(position).get("vip"));

            viewHolder.getGameName().setText(couponData.get(position).get("gameName"));

            viewHolder.getCouponTitle().setText(couponData.get(position).get("title"));//优惠名称

            TextView couponExpireTime = viewHolder.getCouponExpireTime();
            // expiryText throws when "timeline" is present but cannot be parsed. The exception is
            // printed, and the text view keeps whatever it showed before, which on a recycled row
            // is another coupon's expiry.
            try {
                couponExpireTime.setText(expiryText(couponData.get(position).get("timeline")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.getCouponServer().setText(couponData.get(position).get("sId"));
            viewHolder.getCouponMinCash().setText(couponData.get(position).get("minPay"));

            TextView couponType = viewHolder.getCouponType();
            // Type values other than "0", "1" and "2" leave the label untouched, so it keeps the
            // text from the row's previous use.
            switch (couponData.get(position).get("type")) {
                case "0":
                    couponType.setText("优惠券");
                    break;
                case "1":
                    couponType.setText("代金券");
                    break;
                case "2":
                    couponType.setText("折扣券");
                    break;
                default:
                    break;
            }
            // The listener is replaced on every bind, so it always reads the id at this row's
            // current position. Claiming closes this dialog before GetCouponDialog opens.
            viewHolder.getClaimBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserFacilities.this.dismiss();
                    new GetCouponDialog(mContext, couponData.get(position).get("id")).show();
                }
            });
            // Visibility is set in both branches because recycled rows may have had the play
            // button in the other state.
            if (!couponData.get(position).get("gameid").equals("0")) {

                Button button = viewHolder.getPlayBtn();
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //打开H5游戏
                        new H5GameWebViewDialog(mContext, couponData.get(position).get("gameid")).show();
                    }
                });
            } else {
                viewHolder.getPlayBtn().setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches child views of one coupon row. Each getter looks its view up by resource name on
         * first call and returns the cached reference afterwards.
         */
        class ViewHolder {
            private FrameLayout gameLoadingFl;
            private TextView loadingPercent;
            private ImageView couponImg;
            private ImageView couponImgType;
            private TextView couponVip;
            private TextView gameName;
            private TextView couponTitle;
            private TextView couponExpireTime;
            private TextView couponServer;
            private TextView couponMinCash;
            private TextView couponType;
            private final View view;
            private Button playBtn, claimBtn;

            public ViewHolder(View view) {
                this.view = view;
            }

            /**
             * findViewById runs only while the field is null, so a view missing from the layout is
             * looked up again on each call and keeps returning null.
             */
            public ImageView getCouponImg() {
                if (couponImg == null) {
                    couponImg = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_image"));
                }
                return couponImg;
            }

            public ImageView getCouponImgType() {
                if (couponImgType == null) {
                    couponImgType = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_img_type"));
                }
                return couponImgType;
            }

            public TextView getCouponVip() {
                if (couponVip == null) {
                    couponVip = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_vip"));
                }
                return couponVip;
            }

            public TextView getGameName() {
                if (gameName == null) {
                    gameName = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_isBind"));
                }
                return gameName;
            }

            public TextView getCouponTitle() {
                if (couponTitle == null) {
                    couponTitle = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_title"));
                }
                return couponTitle;
            }

            public TextView getCouponExpireTime() {
                if (couponExpireTime == null) {
                    couponExpireTime = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_expire_time"));
                }
                return couponExpireTime;
            }

            public TextView getCouponServer() {
                if (couponServer == null) {
                    couponServer = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_server"));
                }
                return couponServer;
            }

            public TextView getCouponMinCash() {
                if (couponMinCash == null) {
                    couponMinCash = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_min_cash"));
                }
                return couponMinCash;
            }

            public TextView getCouponType() {
                if (couponType == null) {
                    couponType = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_type"));
                }
                return couponType;
            }


            public Button getPlayBtn() {
                if (playBtn == null) {
                    playBtn = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_playBtn"));
                }
                return playBtn;
            }

            public Button getClaimBtn() {
                if (claimBtn == null) {
                    claimBtn = view.findViewById(ResourceUtils.getId(mContext, "st_coupon_getBtn"));
                }
                return claimBtn;
            }

            public FrameLayout getGameLoadingFL() {
                if (gameLoadingFl == null) {
                    gameLoadingFl = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_loading_FL"));
                }
                return gameLoadingFl;
            }

            public TextView getDownLoadPercent() {
                if (loadingPercent == null) {
                    loadingPercent = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_percent_tv"));
                }
                return loadingPercent;
            }


        }
    }

    /**
     * Builds rows for the first game list from newGameData. A "type" of "H" means the button
     * launches H5GameWebViewDialog. Any other type is treated as an APK identified by
     * "packageName" and "url".
     */
    class NewGameAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // newGameData is filled only by a game reply, and this adapter is attached to
            // firstContent only after that.
            return newGameData.size();
        }

        @Override
        public Object getItem(int position) {
            return newGameData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_game_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The icon is hidden before loading so a recycled row does not show the old game's
            // icon while the new one loads. It becomes visible only when a non-null drawable
            // arrives.
            ImageView gameIcon = viewHolder.getGameIcon();
            if (gameIcon != null) {
                gameIcon.setVisibility(View.INVISIBLE);
            }
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
            asyncImageLoader.loadDrawable(newGameData.get(position).get("icon"), new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable drawable, String imageUrl) {
                    if (drawable != null) {
                        gameIcon.setImageDrawable(drawable);
                        gameIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
            viewHolder.getGameName().setText(newGameData.get(position).get("name"));
            viewHolder.getGameBrief().setText(newGameData.get(position).get("content"));
            final FrameLayout loadingFl = viewHolder.getGameLoadingFL();
            final TextView percentText = viewHolder.getDownLoadPercent();
            final Button gameBtn = viewHolder.getGameBtn();
            // The button label follows a fixed order: a web game gets the start label; an
            // installed package gets a disabled installed label; an APK file already in the
            // external files directory gets the install label; otherwise it gets the download
            // label. The file name is the last URL segment, so a url ending in "/files/game.apk"
            // is looked for as "game.apk".
            if (newGameData.get(position).get("type").equals("H")) {
                gameBtn.setText("开始");
            } else {
                // Installation is checked by "packageName" through CommonUtils, so a row without
                // that key depends on how checkAppInstalled handles null.
                if (CommonUtils.checkAppInstalled(mContext, newGameData.get(position).get("packageName"))) {
                    gameBtn.setText("已安装");
                    gameBtn.setEnabled(false);
                } else {
                    // Index 0 of getExternalFilesDirs is the app's directory on primary external
                    // storage. downLoadApk and installAPK use the same directory and name, so all
                    // three agree on the file's path.
                    File dir = (ContextCompat.getExternalFilesDirs(mContext, null))[0];
                    File file = new File(dir, getFileName(newGameData.get(position).get("url")));
                    if (file.exists()) {
                        gameBtn.setText("安装");
                    } else {
                        gameBtn.setText("下载");
                    }
                    // The button is enabled again here because a recycled row may have been
                    // disabled while showing an installed app.
                    gameBtn.setEnabled(true);
                }
            }
            // The click checks the file system again instead of reusing the bind-time label,
            // because a download may have finished since the row was bound.
            gameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The web-game branch closes this dialog first, so H5GameWebViewDialog is not
                    // stacked on it.
                    if (newGameData.get(position).get("type").equals("H")) {
                        //跳转到H5
                        UserFacilities.this.dismiss();
                        new H5GameWebViewDialog(mContext, newGameData.get(position).get("id")).show();
                    } else {
                        // An existing complete file is installed at once. Only the final name is
                        // checked, because downLoadApk writes to a ".part" file and renames it
                        // when the stream ends.
                        File dir = (ContextCompat.getExternalFilesDirs(mContext, null))[0];
                        File file = new File(dir, getFileName(newGameData.get(position).get("url")));
                        if (file.exists()) {
                            loadingFl.setVisibility(View.GONE);
                            gameBtn.setVisibility(View.VISIBLE);
                            installAPK(newGameData.get(position).get("url"),mContext);
                        } else {
                            // While downloading, the progress frame replaces the button. Only
                            // messages 2 and 3 bring the button back.
                            loadingFl.setVisibility(View.VISIBLE);
                            gameBtn.setVisibility(View.GONE);

                            // A new Handler is created for each download click, on the main
                            // looper, so progress updates touch this row's views safely from the
                            // worker thread. It captures percentText, loadingFl and gameBtn, which
                            // belong to whichever row view was bound when the click happened.
                            Handler downLoadHandler = new Handler(Looper.getMainLooper()) {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 1:
                                            // msg.obj holds an Integer percentage; for example,
                                            // 1024 of 2048 bytes gives 50, shown as "50%".
                                            percentText.setText(msg.obj.toString() + "%");
                                            break;
                                        // Message 2 arrives after the ".part" file has been
                                        // renamed, so installAPK finds the complete file under its
                                        // final name.
                                        case 2:
                                            loadingFl.setVisibility(View.GONE);
                                            installAPK(newGameData.get(position).get("url"),mContext);
                                            gameBtn.setVisibility(View.VISIBLE);
                                            gameBtn.setText("安装");
                                            break;
                                        // The button comes back with its earlier label, so tapping
                                        // it again retries the download; the toast shows the text
                                        // sent in msg.obj.
                                        case 3:// 下载失败或没有权限, 可重试
                                            loadingFl.setVisibility(View.GONE);
                                            gameBtn.setVisibility(View.VISIBLE);
                                            Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // downLoadApk returns at once. Progress and the result arrive later
                            // through downLoadHandler.
                            downLoadApk(newGameData.get(position).get("url"), mContext, downLoadHandler);
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Same lazy lookup cache as the coupon holder, over the shared st_uf_game_adapter layout.
         */
        class ViewHolder {
            private TextView gameName;
            private TextView gameBrief;
            private ImageView gameIcon;
            private Button gameBtn;
            private TextView loadingPercent;
            private FrameLayout gameLoadingFl;

            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }


            public TextView getDownLoadPercent() {
                if (loadingPercent == null) {
                    loadingPercent = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_percent_tv"));
                }
                return loadingPercent;
            }

            public TextView getGameBrief() {
                if (gameBrief == null) {
                    gameBrief = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_brief"));
                }
                return gameBrief;
            }

            public TextView getGameName() {
                if (gameName == null) {
                    gameName = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_name"));
                }
                return gameName;
            }

            public ImageView getGameIcon() {
                if (gameIcon == null) {
                    gameIcon = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_IV"));
                }
                return gameIcon;
            }

            public Button getGameBtn() {
                if (gameBtn == null) {
                    gameBtn = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_start"));
                }
                return gameBtn;
            }


            public FrameLayout getGameLoadingFL() {
                if (gameLoadingFl == null) {
                    gameLoadingFl = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_loading_FL"));
                }
                return gameLoadingFl;
            }

        }
    }

    /**
     * Builds rows for the second game list from hotGameData. The binding, button states and
     * download flow follow the same steps as NewGameAdapter, and it inflates the same row layout.
     */
    class HotGameAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return hotGameData.size();
        }

        @Override
        public Object getItem(int position) {
            return hotGameData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_game_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView gameIcon = viewHolder.getGameIcon();
            if (gameIcon != null) {
                gameIcon.setVisibility(View.INVISIBLE);
            }
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
            asyncImageLoader.loadDrawable(hotGameData.get(position).get("icon"), new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable drawable, String imageUrl) {
                    if (drawable != null) {
                        gameIcon.setImageDrawable(drawable);
                        gameIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
            viewHolder.getGameName().setText(hotGameData.get(position).get("name"));
            viewHolder.getGameBrief().setText(hotGameData.get(position).get("content"));
            final FrameLayout loadingFl = viewHolder.getGameLoadingFL();
            final TextView percentText = viewHolder.getDownLoadPercent();
            final Button gameBtn = viewHolder.getGameBtn();
            // The label rules match NewGameAdapter: web game, installed, file present, or needs
            // download.
            if (hotGameData.get(position).get("type").equals("H")) {
                gameBtn.setText("开始");
            } else {
                if (CommonUtils.checkAppInstalled(mContext, hotGameData.get(position).get("packageName"))) {
                    gameBtn.setText("已安装");
                    gameBtn.setEnabled(false);
                } else {
                    File dir = (ContextCompat.getExternalFilesDirs(mContext, null))[0];
                    File file = new File(dir, getFileName(hotGameData.get(position).get("url")));
                    if (file.exists()) {
                        gameBtn.setText("安装");
                    } else {
                        gameBtn.setText("下载");
                    }
                    gameBtn.setEnabled(true);
                }
            }

            // Unlike the new-game list, the web-game branch here opens H5GameWebViewDialog without
            // closing this dialog first.
            gameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hotGameData.get(position).get("type").equals("H")) {
                        //跳转到H5
                        new H5GameWebViewDialog(mContext, hotGameData.get(position).get("id")).show();
                    } else {
                        File dir = (ContextCompat.getExternalFilesDirs(mContext, null))[0];
                        File file = new File(dir, getFileName(hotGameData.get(position).get("url")));
                        if (file.exists()) {
                            loadingFl.setVisibility(View.GONE);
                            gameBtn.setVisibility(View.VISIBLE);
                            installAPK(hotGameData.get(position).get("url"),mContext);
                        } else {
                            loadingFl.setVisibility(View.VISIBLE);
                            gameBtn.setVisibility(View.GONE);

                            // Same message protocol as the new-game handler: 1 carries a
                            // percentage, 2 means the renamed file is ready, 3 carries an error
                            // text.
                            Handler downLoadHandler = new Handler(Looper.getMainLooper()) {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 1:
                                            percentText.setText(msg.obj.toString() + "%");
                                            break;
                                        case 2:
                                            loadingFl.setVisibility(View.GONE);
                                            installAPK(hotGameData.get(position).get("url"),mContext);
                                            gameBtn.setVisibility(View.VISIBLE);
                                            gameBtn.setText("安装");
                                            break;
                                        case 3:// 下载失败或没有权限, 可重试
                                            loadingFl.setVisibility(View.GONE);
                                            gameBtn.setVisibility(View.VISIBLE);
                                            Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            downLoadApk(hotGameData.get(position).get("url"), mContext, downLoadHandler);
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            private TextView gameName;
            private TextView gameBrief;
            private ImageView gameIcon;
            private Button gameBtn;
            private TextView loadingPercent;
            private FrameLayout gameLoadingFl;

            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }


            public TextView getDownLoadPercent() {
                if (loadingPercent == null) {
                    loadingPercent = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_percent_tv"));
                }
                return loadingPercent;
            }

            public TextView getGameBrief() {
                if (gameBrief == null) {
                    gameBrief = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_brief"));
                }
                return gameBrief;
            }

            public TextView getGameName() {
                if (gameName == null) {
                    gameName = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_name"));
                }
                return gameName;
            }

            public ImageView getGameIcon() {
                if (gameIcon == null) {
                    gameIcon = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_IV"));
                }
                return gameIcon;
            }

            public Button getGameBtn() {
                if (gameBtn == null) {
                    gameBtn = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_start"));
                }
                return gameBtn;
            }


            public FrameLayout getGameLoadingFL() {
                if (gameLoadingFl == null) {
                    gameLoadingFl = view.findViewById(ResourceUtils.getId(mContext, "st_uf_game_loading_FL"));
                }
                return gameLoadingFl;
            }

        }
    }

    /**
     * Builds rows for the first kaiFu list from newKaiFuData. The gift text and status label are
     * fixed strings, so only time and server come from the data.
     */
    class NewZoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return newKaiFuData.size();
        }

        @Override
        public Object getItem(int position) {
            return newKaiFuData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_kaifu_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Joins "opendate" and "opentime" with a space. A missing key shows up as "null" in
            // the text.
            viewHolder.getKaiFuTime().setText(newKaiFuData.get(position).get("opendate") + " " + newKaiFuData.get(position).get("opentime"));
            viewHolder.getKaiFuServer().setText(newKaiFuData.get(position).get("id"));
            // The gift and status labels ignore the row data and are set on every bind.
            viewHolder.getKaiFuFuLi().setText("免费首冲");
            viewHolder.getKaiFuStatus().setText("未开服");
            return convertView;
        }

        class ViewHolder {
            private TextView kaiFuTime;
            private TextView kaiFuServer;
            private TextView kaiFuFuLi;
            private TextView kaiFuStatus;
            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }

            public TextView getKaiFuTime() {
                if (kaiFuTime == null) {
                    kaiFuTime = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_time"));
                }
                return kaiFuTime;
            }

            public TextView getKaiFuServer() {
                if (kaiFuServer == null) {
                    kaiFuServer = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_server"));
                }
                return kaiFuServer;
            }

            public TextView getKaiFuFuLi() {
                if (kaiFuFuLi == null) {
                    kaiFuFuLi = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_gift"));
                }
                return kaiFuFuLi;
            }

            public TextView getKaiFuStatus() {
                if (kaiFuStatus == null) {
                    kaiFuStatus = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_status"));
                }
                return kaiFuStatus;
            }

        }
    }

    /**
     * Builds rows for the second kaiFu list from openKaiFuData. It shares the row layout with
     * NewZoneAdapter and differs only in the fixed status label.
     */
    class OpenZoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return openKaiFuData.size();
        }

        @Override
        public Object getItem(int position) {
            return openKaiFuData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_kaifu_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // Uses the same "opendate", "opentime" and "id" keys as the not-yet-open list.
            viewHolder.getKaiFuTime().setText(openKaiFuData.get(position).get("opendate") + " " + openKaiFuData.get(position).get("opentime"));
            viewHolder.getKaiFuServer().setText(openKaiFuData.get(position).get("id"));
            viewHolder.getKaiFuFuLi().setText("免费首冲");
            viewHolder.getKaiFuStatus().setText("已开服");
            return convertView;
        }

        class ViewHolder {
            private TextView kaiFuTime;
            private TextView kaiFuServer;
            private TextView kaiFuFuLi;
            private TextView kaiFuStatus;
            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }

            public TextView getKaiFuTime() {
                if (kaiFuTime == null) {
                    kaiFuTime = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_time"));
                }
                return kaiFuTime;
            }

            public TextView getKaiFuServer() {
                if (kaiFuServer == null) {
                    kaiFuServer = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_server"));
                }
                return kaiFuServer;
            }

            public TextView getKaiFuFuLi() {
                if (kaiFuFuLi == null) {
                    kaiFuFuLi = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_gift"));
                }
                return kaiFuFuLi;
            }

            public TextView getKaiFuStatus() {
                if (kaiFuStatus == null) {
                    kaiFuStatus = view.findViewById(ResourceUtils.getId(mContext, "st_kaifu_status"));
                }
                return kaiFuStatus;
            }

        }
    }

    /**
     * Builds news rows with title and time. Tapping a row opens ArticleDialog for its "id" on top
     * of this dialog, which stays open.
     */
    class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return newsData.size();
        }

        @Override
        public Object getItem(int position) {
            return newsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_news_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.getNewsTitle().setText(newsData.get(position).get("title"));
            viewHolder.getNewsTime().setText(newsData.get(position).get("time"));
            // The click listener is on the st_news_item container inside the row, not set through
            // the ListView's item-click listener.
            viewHolder.getNewsItem().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens. If a new news reply has
                    // replaced newsData, it indexes the new list.
                    new ArticleDialog(mContext, newsData.get(position).get("id")).show();
                }
            });
            return convertView;
        }

        class ViewHolder {
            private TextView newsTitle;
            private TextView newsTime;
            private LinearLayout newsItem;
            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }

            public TextView getNewsTitle() {
                if (newsTitle == null) {
                    newsTitle = view.findViewById(ResourceUtils.getId(mContext, "st_news_title"));
                }
                return newsTitle;
            }

            public TextView getNewsTime() {
                if (newsTime == null) {
                    newsTime = view.findViewById(ResourceUtils.getId(mContext, "st_news_time"));
                }
                return newsTime;
            }

            public LinearLayout getNewsItem() {
                if (newsItem == null) {
                    newsItem = view.findViewById(ResourceUtils.getId(mContext, "st_news_item"));
                }
                return newsItem;
            }
        }
    }

    /**
     * Builds gift rows. The claim button state comes from claimedGifts instead of the row view, so
     * state survives row reuse and scrolling.
     */
    class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // giftData must be set before this adapter is attached; a null list throws here.
            return giftData.size();
        }

        @Override
        public Object getItem(int position) {
            return giftData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_uf_gift_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.getGiftTitle().setText(giftData.get(position).get("name"));
            viewHolder.getGiftContent().setText(giftData.get(position).get("content"));
            Button giftBtn = viewHolder.getGiftBtn();
            // A row without an "id" looks up null, which HashSet accepts, so all such rows share
            // one claimed state.
            boolean claimed = claimedGifts.contains(giftData.get(position).get("id"));// 行视图会被复用
            giftBtn.setText(claimed ? "已领取" : "领取");
            giftBtn.setEnabled(!claimed);
            // The id is recorded before GetGiftDialog opens, so the button stays disabled whatever
            // that dialog's result, until a new UserFacilities is created.
            giftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    claimedGifts.add(giftData.get(position).get("id"));
                    new GetGiftDialog(mContext, giftData.get(position).get("id")).show();
                    giftBtn.setText("已领取");
                    giftBtn.setEnabled(false);
                }
            });
            return convertView;
        }

        class ViewHolder {
            private TextView giftTitle;
            private TextView giftContent;
            private Button giftBtn;
            private final View view;

            public ViewHolder(View view) {
                this.view = view;
            }

            public TextView getGiftTitle() {
                if (giftTitle == null) {
                    giftTitle = view.findViewById(ResourceUtils.getId(mContext, "st_gift_title"));
                }
                return giftTitle;
            }

            public TextView getGiftContent() {
                if (giftContent == null) {
                    giftContent = view.findViewById(ResourceUtils.getId(mContext, "st_gift_content"));
                }
                return giftContent;
            }

            public Button getGiftBtn() {
                if (giftBtn == null) {
                    giftBtn = view.findViewById(ResourceUtils.getId(mContext, "st_gift_btn"));
                }
                return giftBtn;
            }

        }
    }

    /**
     * Turns an expiry date string into display text. Null or empty gives the long-term label.
     * Otherwise the remaining time picks the largest unit below its next threshold, with integer
     * division truncating. For example, 150,000 ms left is under 3,600,000, so 150000/1000/60 = 2
     * minutes. 90,000,000 ms is past one day but under 604,800,000, giving 1 day. Seven days or
     * more shows the formatted date.
     */
    public String expiryText(String time) throws Exception {
        String result;
        // The empty check runs before parsing because parse would throw on an empty string.
        if (time == null || time.equals("")) {
            result = "长期";
        } else {

            // convertToDate keeps only the date part, so expiry is midnight at the start of that
            // day in the device's default time zone.
            long expireTime = convertToDate(time).getTime();

            // Expiry is compared with the current device clock, so changing the device time
            // changes the text.
            long now = Calendar.getInstance().getTimeInMillis();
            // 剩余毫秒数
            long diff = expireTime - now;

            // Zero counts as expired, so an expiry exactly equal to now shows the expired label.
            if (diff <= 0) {
                result = "已过期";
            } else if (diff < 1000 * 60) {
                result = "剩" + diff / 1000 + "秒";
            } else if (diff < 60 * 60 * 1000) {// 小于一小时
                result = "剩" + diff / 1000 / 60 + "分钟";
            } else if (diff < 24 * 60 * 60 * 1000) {// 小于一天
                result = "剩" + diff / 60 / 60 / 1000 + "小时";
            } else if (diff < 7 * 24 * 60 * 60 * 1000) {// 小于一周
                // 7*24*60*60*1000 is 604,800,000, which fits in an int, so these int constants do
                // not overflow before being compared with the long diff.
                result = "剩" + diff / 1000 / 60 / 60 / 24 + "天";
            } else {
                // The date was parsed in the default zone but is formatted in GMT+08:00. On a
                // device set to UTC, a date parsed as midnight UTC prints as 08:00:00 on the same
                // day.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                result = formatter.format(expireTime);
            }
        }
        return result;

    }

    /**
     * Parses only the leading "yyyy-MM-dd" part with a new formatter on each call.
     * DateFormat.parse(String) stops after the pattern, so a value followed by a time still parses
     * to that date's midnight. Unparsable input throws ParseException, and callers catch it.
     */
    public static Date convertToDate(String strDate) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The formatter is lenient by default, so out-of-range fields roll over; month 13 becomes
        // January of the next year instead of failing.
        return df.parse(strDate);
    }

    /**
     * The dialog is not cancelable, so this is what the back key does: on key down it opens
     * ExitAppDialog over this one. Other keys go to the default Dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking ACTION_DOWN keeps one back press from opening two exit dialogs on down and
        // repeat.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Downloads url into the first external files directory on a new thread and reports to
     * handler: 1 with an Integer percent after each read, 2 when the file is complete, 3 with an
     * error text. The permission check runs on the caller's thread, and a refusal is reported
     * straight away through message 3.
     */
    public void downLoadApk(final String url, final Context context, final Handler handler) {
        // The check uses READ_EXTERNAL_STORAGE through CommonUtils, although the thread writes the
        // file.
        if (CommonUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, mContext)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The work runs only while external storage is mounted. Otherwise the
                        // thread ends without sending any message.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File dir = (ContextCompat.getExternalFilesDirs(context, null))[0];
                            File file = new File(dir, getFileName(url));
                            File part = new File(dir, getFileName(url) + ".part");// 下载完成后才改名为 file
                            URL fileUrl = new URL(url);
                            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            // getContentLength returns an int and is used as the divisor for the
                            // progress percentage.
                            int length = connection.getContentLength();
                            int readCount = 0;
                            int count = 0;
                            FileOutputStream fileOutputStream = new FileOutputStream(part);
                            byte[] bufferBytes = new byte[1024];
                            // Each pass reads up to 1024 bytes and posts progress before checking
                            // for the end, so the last progress message goes out with the final
                            // count just before message 2.
                            while (!mIsCancel) {
                                readCount = inputStream.read(bufferBytes);
                                // Math.max keeps the final -1 returned at end of stream from
                                // lowering the byte count.
                                count += Math.max(readCount, 0);
                                Message msg = handler.obtainMessage();
                                msg.what = 1;//下载进度
                                // Float division before scaling avoids integer truncation to 0;
                                // for example, 1536 of 2048 bytes gives 0.75 * 100 = 75.
                                msg.obj = (int) (((float) count / length) * 100);
                                handler.sendMessage(msg);
                                // The end check comes before write, because write with a length of
                                // -1 would throw. The rename runs before message 2 so the handler
                                // finds the file under its final name.
                                if (readCount < 0) {
                                    part.renameTo(file);
                                    handler.sendEmptyMessage(2);
                                    break;
                                }
                                // Only readCount bytes are written, not the whole buffer, because
                                // the last read usually fills it only partly.
                                fileOutputStream.write(bufferBytes, 0, readCount);
                            }
                            fileOutputStream.close();
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        // Any exception, from the network, the file system or the rename path, is
                        // turned into message 3 so the row shows its button again for a retry.
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(3, "下载失败，请重试"));
                    }
                }
            });
            t.start();
        } else {
            handler.sendMessage(handler.obtainMessage(3, "没有存储权限，无法下载"));
        }
    }


    /**
     * 安装应用
     *
     * @param apkUrl 安装包下载地址
     */
    private void installAPK(String apkUrl,Context context) {
        // Rebuilds the same path that downLoadApk writes, from the last URL segment. If the file
        // is missing, it returns without any message.
        File dir = (ContextCompat.getExternalFilesDirs(mContext, null))[0];
        File apkFile = new File(dir, getFileName(apkUrl));
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (apkFile != null) {
            try {
                // From API 24 on, a file URI cannot be handed to another app, so a FileProvider
                // content URI with a read grant is used. This needs a provider declared with the
                // authority built below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // getUriForFile throws IllegalArgumentException if no provider matches the
                    // authority or the directory is not configured. The Throwable catch below
                    // swallows that, and the installer is not opened.
                    Uri contentUri = FileProvider.getUriForFile(
                            mContext,
                            mContext.getPackageName() + ".fileProvider",
                            apkFile);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    // From API 26 on, the app also needs permission to install unknown apps.
                    // Without it, this shows a prompt with a button to settings and returns, so
                    // the user must tap install again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The prompt is built with the passed context rather than mContext, so
                        // that context must be able to show an AlertDialog.
                        if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                            // 创建自定义的标题View
                            TextView titleView = new TextView(context);
                            titleView.setText("温馨提示");
                            titleView.setGravity(Gravity.CENTER);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCustomTitle(titleView)
                                    .setMessage("获取安装应用权限失败,安装应用需要打开安装未知来源应用权限，请去设置中开启权限!")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startInstallPermissionSettingActivity(context);
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Toast.makeText(context, "安装权限获取失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            builder.create().show();
                            return;
                        }
                    }
                } else {
                    // Before API 24 a plain file URI works, and FLAG_ACTIVITY_NEW_TASK lets the
                    // installer start from a context that is not an Activity.
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The resolve check avoids ActivityNotFoundException when no installed app handles
                // the package archive type.
                if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    mContext.startActivity(intent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the system screen where the user allows this app to install unknown apps. It is
     * reached only from the API 26 branch of installAPK, since the action exists from that level.
     */
    private void startInstallPermissionSettingActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // NEW_TASK is needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d("TANG_DEBUG_INFO", "startInstallPermissionSettingActivity");
    }

    /**
     * Returns the text after the last "/". A string with no slash has lastIndexOf -1, so the whole
     * string comes back. Query text is kept, so a url ending in "/game.apk?v=2" gives
     * "game.apk?v=2". A null url throws.
     */
    public String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
