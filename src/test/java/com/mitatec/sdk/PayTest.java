/*
 * Runs payment, guest-binding and role-upload flows of MitaTecSDK against the server that standIn
 * reaches, driving the SDK's dialogs through the SdkTestBase helpers. One shared PayListener turns
 * each callback into a string in heard; a test clears heard to null before it waits for the next
 * callback. stored reads back the server's dump of orders or roles, so a test can check what the
 * SDK actually sent and not only what the listener heard. Each test first sets up the login state
 * it needs: a registered player, a guest, nobody, or a two-letter user name.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.mitatec.sdk.bean.RoleInfo;
import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.PayDialog;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.listener.UploadRoleListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class PayTest extends SdkTestBase {
    private final AtomicReference<String> heard = new AtomicReference<>();
    private final PayListener payListener = new PayListener() {
        @Override
        public void onPaySuccess(String info, int status) {
            heard.set("success " + status + " " + info);
        }

        @Override
        public void onPayFailure(String info, int status) {
            heard.set("failure " + status + " " + info);
        }

        @Override
        public void onPayCancel(String info, int status) {
            // Drops info and status, so asserts compare against the bare word "cancel".
            heard.set("cancel");
        }
    };

    /** The stand-in's stored record (what = orders or roles) whose field has that value, or null. */
    private static JSONObject stored(String what, String field, String value) throws Exception {
        // A null body makes standIn send no output, which gives a plain GET. The scan returns the
        // first matching record. optString gives "" for a missing field, so a record without that
        // field never matches a non-empty value.
        JSONArray all = new JSONObject(standIn("/standin/dump?what=" + what, null)).getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(field))) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void playerPaysTwoOrders() throws Exception {
        loginNewPlayer(5001, "payer");
        // The nanoTime suffix keeps the order id unique, so stored finds this run's order among
        // those left by earlier runs.
        String unpaid = "cp" + System.nanoTime();
        // The amount 600 shows as "¥6.00" in the dialog (600 / 100 with two decimals), as asserted
        // below.
        MitaTecSDK.doPay(unpaid, 600, "60元宝", 600, "60 元宝", "server=s1", "", payListener);
        PayDialog dialog = (PayDialog) latestDialog();
        assertEquals("60元宝", this.<TextView>view(dialog, "st_pay_good_name_tv").getText().toString());
        assertEquals("¥6.00", this.<TextView>view(dialog, "st_pay_good_price_tv").getText().toString());
        // This order was never marked paid, so the pay click ends in a failure callback with
        // status 0. The server still records the chosen payType.
        click(dialog, "st_pay_weixin_rb");
        click(dialog, "st_pay_bt");
        waitUntil(() -> heard.get() != null);
        assertTrue(heard.get(), heard.get().startsWith("failure 0 "));
        JSONObject order = stored("orders", "cpOrderId", unpaid);
        assertEquals("weixin", order.getString("payType"));
        assertEquals("60元宝", order.getString("goodName"));
        // Closing the dialog reports a cancel through the same listener and dismisses the dialog.
        click(dialog, "st_pay_close_IV");
        assertEquals("cancel", heard.get());
        assertFalse(dialog.isShowing());

        String paid = "cp" + System.nanoTime();
        // The order id is marked paid before doPay creates the order, so this time the pay click
        // reports success with status 1.
        standIn("/standin/markPaid", "cpOrderId=" + paid);
        // Without this reset, waitUntil would return at once on the "cancel" left over from the
        // first order.
        heard.set(null);
        MitaTecSDK.doPay(paid, 600, "60元宝", 600, "60 元宝", "server=s1", "", payListener);
        click(latestDialog(), "st_pay_bt");
        waitUntil(() -> heard.get() != null);
        assertTrue(heard.get(), heard.get().startsWith("success 1 "));
        // substring(10) strips the "success 1 " prefix, leaving the JSON info that carries
        // cpOrderId.
        assertEquals(paid, new JSONObject(heard.get().substring(10)).getString("cpOrderId"));
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void guestIsAskedToBind() throws Exception {
        // action=try creates a guest account. Its tokens are written under the preference names
        // that doLogin reads, so login goes through by token without a dialog.
        JSONObject guest = new JSONObject(standIn("/sysdk/account.asp?action=try", "appId=5001")).getJSONObject("data");
        game.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", guest.getString("accessToken")).commit();
        game.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", guest.getString("refreshToken")).commit();
        startSdk(5001);
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> MitaTecSDK.getLogged());
        MitaTecSDK.doPay("cp" + System.nanoTime(), 600, "60元宝", 600, "60 元宝", "server=s1", "", payListener);
        // For a guest, doPay opens BindAccountDialog in place of PayDialog.
        assertTrue(latestDialog() instanceof BindAccountDialog);
    }

    @Test
    public void payBeforeLoginOrWithAShortUserNameOpensPayDialog() throws Exception {
        MitaTecSDK.setStUsername(null); // as at a fresh start: nobody has logged in yet
        startSdk(5001);
        // With no user name set, doPay still opens PayDialog.
        MitaTecSDK.doPay("cp" + System.nanoTime(), 600, "60元宝", 600, "60 元宝", "server=s1", "", payListener);
        assertTrue(latestDialog() instanceof PayDialog);

        // Register may fail because "ab" already exists from an earlier run; any code other than
        // 200 falls back to logging in with the same credentials.
        String account = "userName=ab&password=secret1";
        JSONObject reply = new JSONObject(standIn("/sysdk/account.asp?action=register", account));
        if (reply.getInt("code") != 200) reply = new JSONObject(standIn("/sysdk/account.asp?action=login", account));
        game.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", reply.getJSONObject("data").getString("accessToken")).commit();
        game.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", reply.getJSONObject("data").getString("refreshToken")).commit();
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> loggedIn.get() != null);
        assertEquals("ab", MitaTecSDK.getStUsername());
        MitaTecSDK.doPay("cp" + System.nanoTime(), 600, "60元宝", 600, "60 元宝", "server=s1", "", payListener);
        // A two-letter user name is not taken for a guest, so PayDialog opens again.
        assertTrue(latestDialog() instanceof PayDialog);
    }

    @Test
    public void roleIsUploadedOnlyForLoggedPlayer() throws Exception {
        AtomicReference<String> uploaded = new AtomicReference<>();
        UploadRoleListener listener = new UploadRoleListener() {
            @Override
            public void onUploadRoleSuccess(String info, int status) {
                uploaded.set(info);
            }
        };
        // Three unique role ids: one uploaded before login, one with a null name, and one expected
        // to be stored.
        String early = "early" + System.nanoTime(), empty = "empty" + System.nanoTime(), role = "role" + System.nanoTime();
        startSdk(5001);
        MitaTecSDK.uploadPlayerInfo(role(early, early), listener);
        assertEquals("用户尚未登录", ShadowToast.getTextOfLatestToast());

        loginNewPlayer(5001, "roler");
        MitaTecSDK.uploadPlayerInfo(role(null, empty), listener);
        MitaTecSDK.uploadPlayerInfo(role("剑客 & 侠+1=" + role, role), listener);
        // This waits only for the first success callback, then checks each id on the server.
        waitUntil(() -> uploaded.get() != null);
        // The int level 12 set in role() comes back from the server as the string "12".
        assertEquals("12", stored("roles", "roleId", role).getString("roleLevel"));
        assertEquals("剑客 & 侠+1=" + role, stored("roles", "roleId", role).getString("roleName"));
        assertNull(stored("roles", "roleId", early));
        assertNull(stored("roles", "roleId", empty));
    }

    private static RoleInfo role(String name, String id) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleName(name);
        roleInfo.setRoleId(id);
        roleInfo.setRoleLevel(12);
        roleInfo.setRoleServer("s1");
        roleInfo.setRoleMoney(300);
        roleInfo.setFightValue("9000");
        return roleInfo;
    }
}
