/*
 * Drives sign-in, agreement, real-name certification, logout and exit flows by typing into and
 * clicking the SDK's dialogs. login fills LoginDialog after clearing toasts and loggedIn, so each
 * check sees only that attempt; loginAs adds a wait for the login listener and returns the name it
 * heard. User names and phone numbers get nanoTime suffixes, so repeated runs against the same
 * server register fresh accounts. Most tests log out between steps, and the LoginDialog shown
 * after logout becomes the dialog that the next login call fills.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CustomerDialog;
import com.mitatec.sdk.dialog.ExitAppDialog;
import com.mitatec.sdk.dialog.FindByMobileDialog;
import com.mitatec.sdk.dialog.GuideDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.MsgDialog;
import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.PayListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

public class SignInTest extends SdkTestBase {
    /**
     * Records which InitListener callback fired, for tests that call initialize directly.
     */
    private final AtomicReference<String> init = new AtomicReference<>();
    private final InitListener initListener = new InitListener() {
        @Override public void onSuccess(String msg) { init.set("success"); }
        @Override public void onFail(String msg) { init.set("fail"); }
    };

    /**
     * Each preference file has a single key with the same name as the file. The "" default lets
     * the logout test assert that the tokens were cleared.
     */
    private String stored(String name) {
        return game.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
    }

    /** Fills LoginDialog (null leaves a field empty) and clicks. */
    private void login(String button, String userName, String mobile, String password) {
        Dialog d = latestDialog();
        assertTrue(d instanceof LoginDialog);
        ShadowToast.reset();
        loggedIn.set(null);
        if (userName != null) type(d, "st_login_username_et", userName);
        if (mobile != null) type(d, "st_login_mobile_et", mobile);
        if (password != null) type(d, "st_login_password_et", password);
        click(d, button);
    }

    /** As login, then waits for the listener and gives the user name it heard. */
    private String loginAs(String button, String userName, String mobile, String password) throws Exception {
        login(button, userName, mobile, password);
        waitUntil(() -> loggedIn.get() != null);
        return loggedIn.get().getUserName();
    }

    @Test
    public void firstLaunchShowsAgreementAndAgreeingInitialises() {
        // No isAgree flag is stored here, so initialize shows the agreement dialog first. Agreeing
        // calls onSuccess before the assert with no wait, and it also persists isAgree.
        MitaTecSDK.initialize(game, 5001, "standin-key-5001", initListener);
        click(latestDialog(), "st_guide_agree_bt");
        assertEquals("success", init.get());
        assertTrue(MitaTecSDK.getAgree());
        assertTrue(game.getSharedPreferences("isAgree", Context.MODE_PRIVATE).getBoolean("isAgree", false));
    }

    @Test
    public void decliningFailsAndLoginBeforeAgreementAsksAgainThenShowsLogin() {
        MitaTecSDK.initialize(game, 5001, "standin-key-5001", initListener);
        // After declining, doLogin shows the agreement dialog again, and agreeing this time goes
        // straight on to LoginDialog.
        click(latestDialog(), "st_guide_disagree_bt");
        assertEquals("fail", init.get());
        MitaTecSDK.doLogin(loginListener);
        assertTrue(latestDialog() instanceof GuideDialog);
        click(latestDialog(), "st_guide_agree_bt");
        assertTrue(latestDialog() instanceof LoginDialog);
    }

    @Test
    public void accountLoginRegisterAndRefusals() throws Exception {
        startSdk(5001);
        MitaTecSDK.doLogin(loginListener);
        // The % 100000 keeps each suffix to at most five digits, so "alice"/"bob" names stay
        // short.
        String a = "alice" + System.nanoTime() % 100000, b = "bob" + System.nanoTime() % 100000;
        // The empty user name is refused locally with a toast, so the assert needs no wait.
        login("st_login_bt", "", null, "secret1");
        assertTrue(ShadowToast.showedToast("请输入4-17位用户名"));
        // Registering also logs the player in; the listener hears the new name.
        assertEquals(a, loginAs("st_register_bt", a, null, "secret1"));
        assertTrue(MitaTecSDK.getLogged());
        // The in-memory access token and the persisted one must match, so a later start can log in
        // by token.
        assertEquals(MitaTecSDK.getAccessToken(), stored("stAccessToken"));
        // After the first registration the certification dialog opens and the float view is
        // attached to the window.
        assertTrue(latestDialog() instanceof CertificationDialog);
        assertTrue(MitaTecSDK.getFloatView().isAttachedToWindow());
        // Logging out brings back LoginDialog, which the next loginAs fills.
        MitaTecSDK.doLogout(new LogoutListener());
        assertEquals(b, loginAs("st_register_bt", b, null, "secret2"));
        MitaTecSDK.doLogout(new LogoutListener());
        // A wrong password yields a toast from the server reply; loggedIn stays null because login
        // cleared it.
        login("st_login_bt", a, null, "wrong99");
        waitUntil(() -> ShadowToast.showedToast("用户名或密码错误"));
        assertNull(loggedIn.get());
        assertEquals(a, loginAs("st_login_bt", a, null, "secret1"));
    }

    @Test
    public void phoneLoginGuestForgotPasswordAndCustomerService() throws Exception {
        startSdk(5001);
        MitaTecSDK.doLogin(loginListener);
        // 10000000 + x % 90000000 lies in 10000000..99999999, so the mobile is always "139" plus 8
        // digits, e.g. 13912345678.
        String name = "carol" + System.nanoTime() % 100000, mobile = "139" + (10000000 + System.nanoTime() % 90000000);
        loginAs("st_register_bt", name, mobile, "secret3");
        MitaTecSDK.doLogout(new LogoutListener());
        // Phone login with the registered mobile returns the account's user name, not the number.
        assertEquals(name, loginAs("st_phone_login_bt", null, mobile, "secret3"));
        MitaTecSDK.doLogout(new LogoutListener());
        // Guest accounts get user names ending in "@st".
        assertTrue(loginAs("st_try_bt", null, null, null).endsWith("@st"));
        MitaTecSDK.doLogout(new LogoutListener());
        // From LoginDialog, the forgot-password link opens FindByMobileDialog. After that is
        // closed, the customer-service link opens CustomerDialog.
        click(latestDialog(), "st_forget_pwd_tv");
        assertTrue(latestDialog() instanceof FindByMobileDialog);
        click(latestDialog(), "st_find_mobile_close_IV");
        click(latestDialog(), "st_customer_tv");
        assertTrue(latestDialog() instanceof CustomerDialog);
    }

    @Test
    public void tokenLoginAndUnknownTokensBringLogin() throws Exception {
        OpenUserBean user = loginNewPlayer(5001, "tok");
        assertTrue(user.getUserName().startsWith("tok"));
        // destroy drops the logged state; the unknown "nobody" tokens then fail token login, which
        // leads to LoginDialog.
        MitaTecSDK.destroy();
        game.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", "nobody").commit();
        game.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", "nobody").commit();
        startSdk(5001);
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> latestDialog() instanceof LoginDialog);
    }

    @Test
    public void certificationOfAMinorThenLoginShowsAntiAddictionMessageOrSetsItsAlarm() throws Exception {
        // Clearing the stored certification info makes the new player see CertificationDialog.
        MitaTecSDK.setPi(null);
        String kid = loginNewPlayer(5001, "kid").getUserName();
        Dialog cert = latestDialog();
        assertTrue(cert instanceof CertificationDialog);
        type(cert, "st_cert_realname_et", "张小明");
        // A 5-digit card number is refused locally with a toast, and the dialog stays open.
        type(cert, "st_cert_cardid_et", "12345");
        click(cert, "st_cert_submit_bt");
        assertEquals("请输入正确身份证号", ShadowToast.getTextOfLatestToast());
        // A valid number for a 10-year-old, so the certified player counts as a minor.
        type(cert, "st_cert_cardid_et", cardId(LocalDate.now().minusYears(10)));
        click(cert, "st_cert_submit_bt");
        waitUntil(() -> !cert.isShowing());
        assertNotNull(MitaTecSDK.getPi());
        // Logging the minor in again, with no play-time record, ends in MsgDialog.
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> latestDialog() instanceof MsgDialog);

        // a play time left on record (user name|end): no message before its end, an alarm for it
        long end = System.currentTimeMillis() + 3600000;
        // The record has the form "<user name>|<end millis>"; here the end is one hour (3600000
        // ms) ahead.
        game.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE).edit().putString("stChildTimeRecord", kid + "|" + end).commit();
        // Resetting ShadowDialog keeps latestDialog from returning the earlier MsgDialog.
        ShadowDialog.reset();
        loggedIn.set(null);
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> loggedIn.get() != null);
        assertFalse(latestDialog() instanceof MsgDialog);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at exactly the recorded end time.
        assertEquals(end, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // Sending the timeout action by hand runs the same path as the alarm and brings up
        // MsgDialog.
        game.sendBroadcast(new Intent("MitaTecChildPlayTimeOut"));
        waitUntil(() -> latestDialog() instanceof MsgDialog);
    }

    @Test
    public void guestBindsAccountWhenPaying() throws Exception {
        startSdk(5001);
        MitaTecSDK.doLogin(loginListener);
        loginAs("st_try_bt", null, null, null);
        // A guest's doPay opens BindAccountDialog; binding turns the guest into the named account.
        MitaTecSDK.doPay("cp-1", 100, "金币", 100, "100金币", "", "", new PayListener());
        Dialog bind = latestDialog();
        assertTrue(bind instanceof BindAccountDialog);
        String name = "dave" + System.nanoTime() % 100000;
        type(bind, "st_bind_username_et", name);
        type(bind, "st_bind_password_et", "secret4");
        // The guest login already set loggedIn, so it is cleared to wait for the bind's own login
        // callback.
        loggedIn.set(null);
        click(bind, "st_bind_bt");
        waitUntil(() -> loggedIn.get() != null);
        assertEquals(name, loggedIn.get().getUserName());
        assertEquals(name, MitaTecSDK.getStUsername());
        assertFalse(bind.isShowing());
    }

    @Test
    public void logoutClearsTokensAndShowsLogin() throws Exception {
        OpenUserBean user = loginNewPlayer(5001, "out");
        AtomicReference<String> out = new AtomicReference<>();
        MitaTecSDK.doLogout(new LogoutListener() {
            @Override public void onLogout(String openId, long time, String userName) { out.set(openId + "/" + userName); }
        });
        assertEquals(user.getOpenId() + "/" + user.getUserName(), out.get());
        assertEquals("", stored("stAccessToken"));
        assertEquals("", stored("stRefreshToken"));
        // Detaching the float view happens later on the main looper, hence the wait.
        waitUntil(() -> !MitaTecSDK.getFloatView().isAttachedToWindow());
        assertTrue(latestDialog() instanceof LoginDialog);
    }

    @Test
    public void exitDialogContinueAndMoreGames() throws Exception {
        loginNewPlayer(5001, "exit");
        MitaTecSDK.doExit(game);
        Dialog exit = latestDialog();
        assertTrue(exit instanceof ExitAppDialog);
        // "More games" opens UserFacilities while the exit dialog stays open; "continue" then
        // dismisses only the exit dialog.
        click(exit, "st_more_game_IV");
        assertTrue(latestDialog() instanceof UserFacilities);
        click(exit, "st_continue_bt");
        assertFalse(exit.isShowing());
    }

    /** An 18-digit ID card number with this birth date and its check digit. */
    private static String cardId(LocalDate birth) {
        // Fixed 6-digit prefix + yyyyMMdd + "001" gives 17 digits. Each digit is weighted, and sum
        // % 11 indexes "10X98765432": remainder 0 gives '1' and remainder 2 gives 'X'.
        String s = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "001";
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * w[i];
        return s + "10X98765432".charAt(sum % 11);
    }
}
