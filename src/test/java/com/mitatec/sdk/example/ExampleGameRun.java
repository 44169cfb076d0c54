package com.mitatec.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.service.FloatViewService;
import com.mitatec.sdk.utils.ResourceUtils;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs ExampleGameActivity under Robolectric against the stand-in and prints each screen the SDK shows
 * (README: the example command). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        // Polls up to 300 times, 200 ms apart (about 60 s), and then carries on even if nothing
        // ever answered.
        for (int i = 0; i < 300 && !standInUp(); i++) Thread.sleep(200);
        // The host's part: Android hands the bound service's own binder to the SDK's connection.
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FloatViewService.class), service.onBind(null));
        // setup() takes the activity through create, start and resume, so onCreate's initialize
        // call, and the login that follows it, begin here.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        screen("first launch");
        // The boolean press returns is ignored. If no clickable view carries the label, nothing is
        // clicked and the run simply moves on.
        press("同意");
        screen("after agreeing");
        Dialog login = ShadowDialog.getLatestDialog();
        // The suffix is the clock's milliseconds mod 100000 (0 to 99999), so repeated runs are
        // unlikely to register a name that already exists.
        login.<TextView>findViewById(ResourceUtils.getId(game, "st_login_username_et")).setText("hero" + System.currentTimeMillis() % 100000);
        login.<TextView>findViewById(ResourceUtils.getId(game, "st_login_password_et")).setText("secret1");
        press("注册");
        screen("after registering");
        game.enterGame();
        screen("in the game");
        game.buy("example-" + System.currentTimeMillis());
        screen("shop");
        press("立即支付");
        screen("after paying");
        game.onBackPressed();
        screen("back key");
        MitaTecSDK.destroy();
    }

    private static boolean standInUp() {
        // Only checks that a TCP connection to port 443 opens. No TLS handshake or request is
        // made.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void screen(String title) throws InterruptedException {
        // Idles the main looper 100 times with a 20 ms sleep after each (about 2 s). This gives
        // results posted from background threads time to reach the main thread and run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + title + ": " + (dialog == null ? "no dialog" : dialog.getClass().getSimpleName()));
        // Starts from the decor view so that every view in the dialog's window is walked.
        if (dialog != null) print(dialog.getWindow().getDecorView(), "   ");
        System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so text under an
        // invisible or gone parent is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            // Newlines become spaces so each view prints on one line. Text longer than 70 chars
            // keeps its first 70 chars plus an ellipsis.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.length() > 70 ? text.substring(0, 70) + "…" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static boolean press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched. With no dialog, nothing is pressed and the method
        // returns false.
        return dialog != null && press(dialog.getWindow().getDecorView(), text);
    }

    private static boolean press(View view, String text) {
        // The label must match exactly and the view must be clickable. The result is
        // performClick's, which is true when a click listener ran.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isClickable()) {
            System.out.println(">> press " + text);
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first match in depth-first order, so only one view is clicked even
                // when several carry the same label.
                if (press(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
