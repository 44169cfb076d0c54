/*
 * Robolectric tests that log a player in and then drive the floating button and the screens
 * reached from it: the gift, coupon, news and open-server lists, game downloads, and web pages.
 * Each test acts through view clicks and adapter rows. It waits on replies with waitUntil and
 * checks results through shadows of toasts, dialogs, web views and the window manager. Rows are
 * built fresh from the adapter by position, so a check on a row sees the adapter's current data,
 * not a view held on screen.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mitatec.sdk.dialog.ArticleDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.CustomerDialog;
import com.mitatec.sdk.dialog.GetCouponDialog;
import com.mitatec.sdk.dialog.GetGiftDialog;
import com.mitatec.sdk.dialog.H5GameWebViewDialog;
import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.utils.ResourceUtils;
import com.mitatec.sdk.widget.FloatView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Issue 5: the floating button and the player services behind it, against the stand-in. */
public class FacilitiesTest extends SdkTestBase {

    /** A row of a list as the list shows it: the adapter's view of that position. */
    private View row(Dialog dialog, String list, int position) {
        // Passing null as convertView makes the adapter inflate a new row, so the result shows the
        // data at call time.
        ListView lv = view(dialog, list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private String text(View parent, String name) {
        // Ids are resolved against the game context, the package the SDK's resources are looked up
        // in.
        return ((TextView) parent.findViewById(ResourceUtils.getId(game, name))).getText().toString();
    }

    private void clickIn(View parent, String name) {
        // performClick runs the listener at once on the test thread; any network work it starts
        // still has to be waited for.
        parent.findViewById(ResourceUtils.getId(game, name)).performClick();
    }

    private boolean onScreen(View v) {
        // The view counts as on screen only while it is attached and still in the shadow window
        // manager's list, so a removed button fails this check.
        ShadowWindowManagerImpl wm = Shadow.extract(game.getWindowManager());
        return v.isAttachedToWindow() && wm.getViews().contains(v);
    }

    private <T extends Dialog> T shown(Class<T> type) {
        // Scans every dialog shown so far and returns the first of the type that is still showing,
        // or null when none is; webPagesForLoggedInPlayer relies on that null after closing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        }
        return null;
    }

    private String loadedUrl(Dialog dialog, String webView) {
        return shadowOf((WebView) view(dialog, webView)).getLastLoadedUrl();
    }

    @Test
    public void floatingButtonShowsOverGameHidesAndOpensGifts() throws Exception {
        loginNewPlayer(5001, "fan");
        FloatView button = MitaTecSDK.getFloatView();
        // The button appears as part of login, so the test waits for it rather than asserting
        // straight away.
        waitUntil(() -> onScreen(button));
        MitaTecSDK.hideFloatingView();
        // Checked without a wait, so hideFloatingView must have removed the view by the time it
        // returns.
        assertFalse(onScreen(button));
        MitaTecSDK.showFloatingView();
        waitUntil(() -> onScreen(button));

        button.performClick();
        UserFacilities uf = shown(UserFacilities.class);
        // The progress view going GONE is the test's sign that the list's reply has been applied.
        waitUntil(() -> this.<View>view(uf, "st_uf_progress").getVisibility() == View.GONE);
        assertEquals(3, this.<ListView>view(uf, "st_uf_LV").getAdapter().getCount());
        assertEquals("新手礼包", text(row(uf, "st_uf_LV", 0), "st_gift_title"));

        // Kept so the same view can later be passed back to the adapter as convertView.
        View claimed = row(uf, "st_uf_LV", 0);
        clickIn(claimed, "st_gift_btn");
        GetGiftDialog gift = shown(GetGiftDialog.class);
        waitUntil(() -> this.<TextView>view(gift, "st_get_gift_code_tv").length() > 0);
        assertTrue(this.<TextView>view(gift, "st_get_gift_code_tv").getText().toString().startsWith("XS5001A"));
        assertEquals("进入游戏后在设置-兑换码中输入礼包码领取", this.<TextView>view(gift, "st_get_gift_how_to_tv").getText().toString());
        click(gift, "st_get_gift_close_IV");
        ListView gifts = view(uf, "st_uf_LV");
        // Rebinding the claimed row's view to position 1 has to reset its button to an enabled 领取,
        // so a recycled row carries no claimed state.
        Button other = gifts.getAdapter().getView(1, claimed, gifts).findViewById(ResourceUtils.getId(game, "st_gift_btn"));
        assertTrue(other.isEnabled() && "领取".contentEquals(other.getText())); // the row's view, scrolled to another gift
        // A fresh row 0 still reads 已领取, so the claim is kept in the adapter's data, not only in
        // the old view.
        assertEquals("已领取", text(row(uf, "st_uf_LV", 0), "st_gift_btn"));

        clickIn(row(uf, "st_uf_LV", 2), "st_gift_btn"); // 开服豪华礼包: none left
        waitUntil(() -> "礼包已领完".equals(ShadowToast.getTextOfLatestToast()));

        MitaTecSDK.doLogout(new LogoutListener());
        // Checked right after logout with no wait, so doLogout must have removed the button by
        // then.
        assertFalse(onScreen(button));
    }

    @Test
    public void gameTabOpensH5AndDownloadsApk() throws Exception {
        loginNewPlayer(5001, "gamer");
        // The second argument opens the dialog on its game tab instead of the default list.
        UserFacilities uf = new UserFacilities(game, "game");
        uf.show();
        waitUntil(() -> this.<View>view(uf, "st_uf_progress").getVisibility() == View.GONE);
        assertEquals("星际远征", text(row(uf, "st_uf_first_LV", 0), "st_uf_game_name")); // new: 7
        assertEquals("糖果消消乐", text(row(uf, "st_uf_second_LV", 0), "st_uf_game_name")); // hot: 6, 7

        clickIn(row(uf, "st_uf_second_LV", 0), "st_uf_game_start");
        H5GameWebViewDialog h5 = shown(H5GameWebViewDialog.class);
        // Starting a game from the second list opens an H5 web dialog whose URL carries that
        // game's id.
        assertEquals("https://www.sdk-host.example/h5/game.asp?gameId=6", loadedUrl(h5, "st_h5_game_webview"));

        // Storage is mounted first, so the first attempt can fail only on the missing permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View apk = row(uf, "st_uf_first_LV", 0);
        Button start = apk.findViewById(ResourceUtils.getId(game, "st_uf_game_start"));
        assertEquals("下载", start.getText().toString());
        start.performClick(); // no storage permission yet
        // The button being visible again is the test's sign that the download attempt has ended.
        waitUntil(() -> start.getVisibility() == View.VISIBLE);
        assertEquals("没有存储权限，无法下载", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start.performClick();
        waitUntil(() -> start.getVisibility() == View.VISIBLE);
        assertEquals("100%", text(apk, "st_uf_game_percent_tv"));
        assertEquals("安装", start.getText().toString());
        // A finished download shows 100%, turns the button into 安装 and raises an alert whose
        // message mentions 安装.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("安装"));
        // The apk is expected in the first external files directory and must match, byte for byte,
        // what the download URL serves.
        File file = new File(ContextCompat.getExternalFilesDirs(game, null)[0], "game-7.apk");
        try (InputStream in = new URL("https://www.sdk-host.example/files/game-7.apk").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }

        View cut = row(uf, "st_uf_first_LV", 1); // its download breaks off halfway
        Button retry = cut.findViewById(ResourceUtils.getId(game, "st_uf_game_start"));
        retry.performClick();
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        // A broken download toasts a retry message and puts the button back to 下载.
        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", retry.getText().toString());
        // No partial file may be left behind after the failure.
        assertFalse(new File(file.getParentFile(), "cut-game-8.apk").exists());
    }

    @Test
    public void couponNewsAndZoneTabs() throws Exception {
        loginNewPlayer(5001, "tabs");
        UserFacilities uf = new UserFacilities(game, "coupon");
        uf.show();
        waitUntil(() -> this.<View>view(uf, "st_uf_progress").getVisibility() == View.GONE);
        ListView coupons = view(uf, "st_uf_LV");
        View forOneGame = row(uf, "st_uf_LV", 1);
        // Row 1 is a coupon for one game, so its play button shows.
        assertEquals(View.VISIBLE, forOneGame.findViewById(ResourceUtils.getId(game, "st_coupon_playBtn")).getVisibility());
        View forAll = coupons.getAdapter().getView(0, forOneGame, coupons); // the row's view, scrolled to a coupon of every game
        assertEquals(View.GONE, forAll.findViewById(ResourceUtils.getId(game, "st_coupon_playBtn")).getVisibility());
        clickIn(row(uf, "st_uf_LV", 0), "st_coupon_getBtn");
        GetCouponDialog coupon = shown(GetCouponDialog.class);
        // GetCouponDialog fills its code from a reply, so the test waits for text to appear before
        // checking it.
        waitUntil(() -> this.<TextView>view(coupon, "st_get_coupon_code_tv").length() > 0);
        assertTrue(this.<TextView>view(coupon, "st_get_coupon_code_tv").getText().toString().startsWith("CP1"));
        assertEquals("满100减10", this.<TextView>view(coupon, "st_get_coupon_title_tv").getText().toString());
        click(coupon, "st_get_coupon_close_IV");

        MitaTecSDK.getFloatView().performClick(); // 领取 closed the services; the button reopens them
        UserFacilities again = shown(UserFacilities.class);
        // the gift tab's reply first: it would end the wait below and leave a gift row in the list
        waitUntil(() -> this.<View>view(again, "st_uf_progress").getVisibility() == View.GONE);
        // Switching to the news tab reloads the list, so the progress view is waited on again.
        click(again, "st_uf_news_LL");
        waitUntil(() -> this.<View>view(again, "st_uf_progress").getVisibility() == View.GONE);
        clickIn(row(again, "st_uf_LV", 0), "st_news_item");
        ArticleDialog article = shown(ArticleDialog.class);
        waitUntil(() -> this.<TextView>view(article, "st_article_title").length() > 0);
        assertEquals("停服维护公告", this.<TextView>view(article, "st_article_title").getText().toString());
        assertTrue(this.<TextView>view(article, "st_article_content").getText().toString().contains("停服维护"));
        assertFalse(this.<TextView>view(article, "st_article_content").getText().toString().contains("\uFFFD")); // no character broken at a read's edge

        click(again, "st_uf_kai_fu_LL");
        waitUntil(() -> this.<View>view(again, "st_uf_progress").getVisibility() == View.GONE);
        // Rows come from two lists: the first list holds servers not yet open, the second holds
        // open ones.
        assertEquals("3", text(row(again, "st_uf_first_LV", 0), "st_kaifu_server")); // not yet open
        assertEquals("1", text(row(again, "st_uf_second_LV", 0), "st_kaifu_server")); // open
    }

    @Test
    public void webPagesForLoggedInPlayer() throws Exception {
        loginNewPlayer(426840, "portal");
        // Checked straight after login with no wait, so the portal web dialog must already be
        // showing with its page loaded.
        assertEquals("https://www.sdk-host.example/h/index.asp?miniClient=1",
                loadedUrl(shown(CommonWebViewDialog.class), "st_common_webview"));
        click(shown(CommonWebViewDialog.class), "st_webview_close_IV");
        // After closing, no CommonWebViewDialog is showing, which shown reports as null.
        assertNull(shown(CommonWebViewDialog.class));

        CustomerDialog customer = new CustomerDialog(game);
        customer.show();
        click(customer, "st_my_issue");
        // The customer dialog's my-issue entry reuses the same web dialog class with another page.
        assertEquals("https://www.sdk-host.example/h/msg.asp?action=qa_my",
                loadedUrl(shown(CommonWebViewDialog.class), "st_common_webview"));
    }

    @Test
    public void h5GameOpensAfterLogin() throws Exception {
        // commit writes the flag at once, so it is stored before initialize is called.
        game.getSharedPreferences("isAgree", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
        MitaTecSDK.initialize(game, 5001, "standin-key-5001", true, new InitListener());
        loginNewPlayer(5001, "h5");
        // Login after initialize opens an H5 game dialog for the same id 5001 given to initialize.
        assertEquals("https://www.sdk-host.example/h5/game.asp?gameId=5001",
                loadedUrl(shown(H5GameWebViewDialog.class), "st_h5_game_webview"));
    }
}
