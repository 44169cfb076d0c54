package com.mitatec.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.service.FloatViewService;
import com.mitatec.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A game's Activity, as the host runs it, against the stand-in server that mvn test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Activity game;
    protected final AtomicReference<OpenUserBean> loggedIn = new AtomicReference<>();
    protected final LoginListener loginListener = new LoginListener() {
        @Override
        public void onSuccess(OpenUserBean user) {
            loggedIn.set(user);
        }
    };

    static {
        try {
            // As on Android, URLConnection.getContent() of an image is its stream (the JVM's own handler makes AWT objects).
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM, by the first test class
        }
    }

    @Before
    public void startGame() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's part: Android hands the bound service's own binder to the connection.
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, FloatViewService.class), service.onBind(null));
    }

    @After
    public void stopSdk() {
        MitaTecSDK.destroy();
        ShadowDialog.reset();
        // FileProvider keeps the first test's file roots in a static cache; each test has its own folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Initialises the SDK for a player who agreed to the terms before. */
    protected void startSdk(int appId) throws InterruptedException {
        game.getSharedPreferences("isAgree", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
        MitaTecSDK.initialize(game, appId, "standin-key-" + appId, new InitListener());
        waitUntil(() -> MitaTecSDK.getFloatView() != null);
    }

    /** Registers a new player (name prefix plus a number) at the stand-in and logs in with its tokens, as doLogin does with stored ones. */
    protected OpenUserBean loginNewPlayer(int appId, String prefix) throws Exception {
        String userName = prefix + System.nanoTime() % 1000000;
        JSONObject user = new JSONObject(standIn("/sysdk/account.asp?action=register",
                "userName=" + userName + "&password=secret1")).getJSONObject("data");
        game.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE).edit().putString("stAccessToken", user.getString("accessToken")).commit();
        game.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE).edit().putString("stRefreshToken", user.getString("refreshToken")).commit();
        startSdk(appId);
        MitaTecSDK.doLogin(loginListener);
        waitUntil(() -> loggedIn.get() != null && MitaTecSDK.getLogged());
        return loggedIn.get();
    }

    /** Calls the stand-in directly, as only a test does (e.g. its test-only addresses). */
    protected static String standIn(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.sdk-host.example" + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtils.getId(game, name));
    }

    protected void click(Dialog dialog, String name) {
        view(dialog, name).performClick();
    }

    protected void type(Dialog dialog, String name, String text) {
        this.<TextView>view(dialog, name).setText(text);
    }
}
