/*
 * Covers the in-app update flow and HttpUtils transfers against the server. App 5002 is offered an
 * update: the test captures the UpdateActivity intent, then sets up mounted storage, a read
 * permission and an activity that accepts APK content URIs, so download and install can run under
 * Robolectric. Downloads and uploads are checked byte for byte against what fetch reads straight
 * from the server. Messages from HttpUtils reach handler on the main looper, which waitUntil
 * drives; handler keeps copies in messages.
 */
package com.mitatec.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mitatec.sdk.activity.UpdateActivity;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UpdateAndFilesTest extends SdkTestBase {
    /**
     * The same URL arrives in the update intent and is fetched directly for the byte comparison.
     */
    private static final String APK = "https://www.sdk-host.example/files/update-5002.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg after handleMessage returns, so a copy from Message.obtain
            // is kept.
            messages.add(Message.obtain(msg));
        }
    };

    @Test
    public void newerVersionOpensUpdateThatDownloadsAndInstalls() throws Exception {
        startSdk(5002);
        // A one-slot array, because the lambda below cannot assign a local variable.
        Intent[] update = new Intent[1];
        // Started activities are drained one by one; any that is not UpdateActivity is skipped.
        waitUntil(() -> {
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null && UpdateActivity.class.getName().equals(next.getComponent().getClassName())) update[0] = next;
            return update[0] != null;
        });
        assertEquals(APK, update[0].getStringExtra("update_url"));
        assertEquals("发现新版本", update[0].getStringExtra("update_title"));
        // The default -1 tells a missing extra apart from 0, which is not forced.
        assertEquals(0, update[0].getIntExtra("update_is_force", -1));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Registers an installer activity that handles ACTION_VIEW for content URIs of the APK
        // type, so the install intent resolves.
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK_MIME);
        pm.addIntentFilterForActivity(installer, filter);
        pm.setCanRequestPackageInstalls(true);

        Activity activity = Robolectric.buildActivity(UpdateActivity.class, update[0]).setup().get();
        // A non-forced update offers the no-update button.
        assertEquals(View.VISIBLE, find(activity, "st_no_update_bt").getVisibility());
        Button now = find(activity, "st_update_now_bt");
        now.performClick();
        // The button text changes to the install label once the download completes.
        waitUntil(() -> "安装".contentEquals(now.getText()));
        assertEquals(100, ((ProgressBar) find(activity, "st_update_progressBar")).getProgress());
        // The file sits in the first external files dir and is named by
        // CommonUtils.getVersionCode.
        File apk = new File(activity.getExternalFilesDirs(null)[0], CommonUtils.getVersionCode(activity));
        assertArrayEquals(fetch(APK), Files.readAllBytes(apk.toPath()));

        // The finished download already handed the file over once; "安装" hands it over again.
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        now.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mitatec.sdk.fileProvider", install.getData().getAuthority());
        assertEquals(APK_MIME, install.getType());

        // With installs disallowed, the click starts no activity and shows an AlertDialog.
        pm.setCanRequestPackageInstalls(false);
        now.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertTrue(back(activity));
        // Copies the original intent with update_is_force set to 1, so the forced update hides the
        // no-update button and back does not finish.
        Intent forced = new Intent(update[0]).putExtra("update_is_force", 1);
        Activity forcedActivity = Robolectric.buildActivity(UpdateActivity.class, forced).setup().get();
        assertEquals(View.GONE, find(forcedActivity, "st_no_update_bt").getVisibility());
        assertFalse(back(forcedActivity));
    }

    @Test
    public void brokenDownloadCanBeRetriedAndLeavesNothingToInstall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built by hand, without startSdk. The cut-update URL serves a broken download, and
        // update_is_force is 1.
        Intent update = new Intent(game, UpdateActivity.class).putExtra("update_title", "发现新版本").putExtra("update_contents", "")
                .putExtra("update_url", "https://www.sdk-host.example/files/cut-update-5002.apk").putExtra("update_is_force", 1);
        Activity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        Button now = find(activity, "st_update_now_bt");
        now.performClick();
        // The button hides while downloading and reappears with its original label once the
        // download fails, with the progress bar hidden.
        assertEquals(View.GONE, now.getVisibility());
        waitUntil(() -> now.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(activity, "st_update_progressBar").getVisibility());
        assertEquals("立即更新", now.getText().toString());
        // A new activity for the same intent still shows the original label, so the failed
        // download left nothing to install.
        Activity again = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals("立即更新", ((Button) find(again, "st_update_now_bt")).getText().toString());
    }

    @Test
    public void upToDateGameOpensNothing() throws Exception {
        // App 5001 is already current: a toast appears, and no UpdateActivity is among the started
        // activities.
        startSdk(5001);
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        for (Intent next; (next = shadowOf(game).getNextStartedActivity()) != null; ) {
            assertFalse(UpdateActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void downloadFileFetchesThreePartsThatMakeTheServedFile() throws Exception {
        byte[] served = fetch(APK);
        File file = File.createTempFile("st-download", ".apk");
        // Indexed by msg.what, holding arg1. The wait ends once slot 4 is positive and equals the
        // sum of slots 0-2; e.g. 1000 + 1000 + 1000 = 3000 in slot 4.
        int[] totals = new int[5];
        HttpUtils.downloadFile(file, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                totals[msg.what] = msg.arg1;
            }
        }, APK);
        waitUntil(() -> totals[4] > 0 && totals[0] + totals[1] + totals[2] == totals[4]);
        // Slot 4 must equal the served size, and the assembled file must match it byte for byte.
        assertEquals(served.length, totals[4]);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void imagesLoadAndUploadImageFile() throws Exception {
        // One message is expected per call. Their what codes are checked in arrival order, and the
        // second carries a 32-pixel-wide Bitmap.
        HttpUtils.getImage(null, "https://www.sdk-host.example/files/icon.png", handler);
        HttpUtils.getImage(null, "", handler);
        waitUntil(() -> messages.size() == 2);
        assertEquals(196617, messages.get(0).what);
        assertEquals(196632, messages.get(1).what);
        assertEquals(32, ((Bitmap) messages.get(1).obj).getWidth());

        File file = File.createTempFile("st-upload", ".png");
        byte[] bytes = new byte[5000];
        // The fixed seed 7 makes the 5000 uploaded bytes the same on every run.
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        HttpUtils.uploadImageFile(file, "https://www.sdk-host.example/sysdk/upload.asp", handler);
        // The server exposes the upload under /uploads/ with the same file name. fetch gives null
        // until it is there, so waitUntil polls.
        String uploaded = "https://www.sdk-host.example/uploads/" + file.getName();
        waitUntil(() -> fetch(uploaded) != null);
        assertArrayEquals(bytes, fetch(uploaded));

        AsyncImageLoader loader = new AsyncImageLoader();
        // The loader's shared cache is cleared first, so loaded state left from earlier in the JVM
        // does not carry over into this check.
        AsyncImageLoader.clearImgCache();
        Drawable[] icon = new Drawable[1];
        loader.loadDrawable("https://www.sdk-host.example/files/icon.png", (drawable, url) -> icon[0] = drawable);
        waitUntil(() -> icon[0] != null);
    }

    private <T extends View> T find(Activity activity, String name) {
        return activity.findViewById(ResourceUtils.getId(activity, name));
    }

    /** Presses and releases back as the system delivers it; true when the activity then finishes. */
    private static boolean back(Activity activity) {
        // Down then up, as the system delivers a back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return activity.isFinishing();
    }

    /** The served bytes, or null when the stand-in has none (404). */
    private static byte[] fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Any non-200 gives null. Exceptions are rethrown unchecked, so the BooleanSupplier
            // passed to waitUntil can call fetch.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
