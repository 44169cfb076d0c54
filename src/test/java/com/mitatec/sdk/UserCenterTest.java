/*
 * Checks the user-center dialog with a player obtained from loginNewPlayer. It opens the dialog
 * from UserFacilities and checks that it shows the player's nickname, username, avatar and zero
 * coin balances. It then adds a sub-account and switches to that sub-account. The switch is
 * checked in three places: the SwitchAccountListener callback, the username and tokens the SDK now
 * holds in SharedPreferences, and the account info the server returns for those stored tokens.
 * Several views fill in after a delay, so the test waits for each one with waitUntil before it
 * asserts.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.dialog.UserCenterDialog;
import com.mitatec.sdk.dialog.UserFacilities;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class UserCenterTest extends SdkTestBase {

    /**
     * Reads the current text of the dialog's TextView with this resource id name as a String, so
     * it can be compared with assertEquals.
     */
    private String text(Dialog dialog, String id) {
        return this.<TextView>view(dialog, id).getText().toString();
    }

    @Test
    public void showsPlayerAndCoins_addsSubAccount_switchesToIt() throws Exception {
        OpenUserBean player = loginNewPlayer(5001, "boss");
        // The token is read before the switch, so the test can later show that the switch replaced
        // it.
        String oldToken = MitaTecSDK.getAccessToken();
        // An AtomicReference is used because a local captured by the anonymous listener must be
        // effectively final, yet the callback has to store the user later.
        AtomicReference<OpenUserBean> switched = new AtomicReference<>();
        MitaTecSDK.SetSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSwitchSuccess(OpenUserBean user) {
                switched.set(user);
            }
        });

        // The facilities view is built for the game activity with a null second argument. Clicking
        // its st_uf_IV view must open a UserCenterDialog, which the next lines assert.
        UserFacilities facilities = new UserFacilities(game, null);
        facilities.show();
        click(facilities, "st_uf_IV");
        Dialog center = latestDialog();
        assertTrue(center instanceof UserCenterDialog);
        assertEquals(player.getNickname(), text(center, "st_uc_nickname_TV"));
        assertEquals(player.getUserName(), text(center, "st_uc_username_TV"));
        ImageView avatar = view(center, "st_uc_avatar_IV");
        // This is the drawable shown before the avatar loads. The wait below passes once any other
        // drawable replaces it.
        Drawable placeholder = avatar.getDrawable();
        waitUntil(() -> avatar.getDrawable() != placeholder); // the player's avatar, loaded
        // The balances arrive after the dialog opens, so the test waits for the btangcoin text to
        // be non-empty before it checks both balances are "0".
        waitUntil(() -> !text(center, "st_uc_btangcoin_TV").isEmpty());
        assertEquals("0", text(center, "st_uc_tangcoin_TV"));
        assertEquals("0", text(center, "st_uc_btangcoin_TV"));

        ListView list = view(center, "st_uc_xh_LV");
        // The adapter is null until the account list is set, so the test waits for it before
        // reading the row count.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount()); // the player's own account
        click(center, "st_uc_add_xh_BT");
        // Adding one sub-account grows the list from 1 row to 2. Row 1 is expected to be the
        // player's username with "_xh1" appended.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        Map<String, String> sub = (Map<String, String>) list.getAdapter().getItem(1);
        assertEquals(player.getUserName() + "_xh1", sub.get("username"));

        // Builds row 1's view through the adapter and clicks its switch button, which should
        // switch to the sub-account in that row.
        list.getAdapter().getView(1, null, list).findViewById(ResourceUtils.getId(game, "st_uc_xh_switch_BT")).performClick();
        waitUntil(() -> switched.get() != null);
        assertEquals(sub.get("username"), switched.get().getUserName());
        assertEquals(sub.get("openId"), switched.get().getOpenId());
        assertEquals(sub.get("username"), MitaTecSDK.getStUsername());
        // Each token is kept in its own SharedPreferences file, under a key of the same name. An
        // absent token reads as an empty string.
        String access = game.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).getString("stAccessToken", "");
        String refresh = game.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).getString("stRefreshToken", "");
        // The switch must have issued a new access token, and the SDK must now report that same
        // stored token.
        assertNotEquals(oldToken, access);
        assertEquals(access, MitaTecSDK.getAccessToken());
        // the stored tokens are the sub-account's at the server
        JSONObject me = new JSONObject(standIn("/sysdk/account.asp?action=info",
                "accessToken=" + access + "&refreshToken=" + refresh)).getJSONObject("data");
        assertEquals(sub.get("username"), me.getString("userName"));
    }
}
