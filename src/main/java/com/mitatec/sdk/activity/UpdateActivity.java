/*
 * Shows an app-update screen whose title, HTML notes, download URL and force flag arrive as intent
 * extras, then downloads and installs the APK. The download runs on a worker thread and reports
 * back through a main-looper handler, which updates the progress bar and starts installation. The
 * APK is written to a ".part" file in the first external files directory and renamed only when the
 * stream ends, so a file under the final name marks a finished download. Request codes 4131
 * (storage permission or app settings) and 4130 (unknown-sources settings) send control back into
 * download or install after the user answers.
 */
package com.mitatec.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.OvalImageView;
import com.mitatec.sdk.utils.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends Activity {

    /**
     * Set when the final file is found at startup or when the worker reports completion; it
     * decides whether the update button installs or starts a download.
     */
    private boolean isDownloaded = false;
    private String downloadUrl;
    private Context mContext;
    private TextView mTitle;
    private TextView mContents;
    private OvalImageView updateHeadImage;
    private Button updateBtn;
    private Button closeBtn;
    private ProgressBar progressBar;

    /**
     * A value of 1 means a forced update: the close button is hidden and back-key handling is cut
     * off.
     */
    private int isForce;

    /**
     * Written by the download thread and read on the main thread when message 1 arrives, so the
     * bar shows the latest value computed before that message is handled.
     */
    private int  mProgress;

    /**
     * Bound to the main looper so the worker thread never touches views directly. It handles three
     * message codes: 1 progress, 2 finished, 3 failed.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(mProgress);
                    break;
                case 2:
                    // The flag is set before installAPK runs because installAPK does nothing
                    // unless it is true. The button comes back labelled for install, so the user
                    // can retry if the installer was dismissed.
                    isDownloaded = true;
                    installAPK();
                    updateBtn.setVisibility(View.VISIBLE);
                    updateBtn.setText("安装");
                    break;
                case 3:// 下载失败, 可重试
                    progressBar.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Checked by the download loop on each pass; onDestroy sets it so the worker stops reading
     * once the screen is gone.
     */
    private boolean mIsCancel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(ResourceUtils.getLayoutId(this,"st_update_activity"));
        // All four extras are read from this bundle; a missing update_is_force gives 0, which is
        // treated as not forced.
        Bundle bundle = this.getIntent().getExtras();
        String title = bundle.getString("update_title");
        String contents = bundle.getString("update_contents");
        downloadUrl = bundle.getString("update_url");
        isForce = bundle.getInt("update_is_force");

        progressBar = findViewById(ResourceUtils.getId(this,"st_update_progressBar"));

        mTitle = findViewById(ResourceUtils.getId(this,"st_update_title_tv"));
        mTitle.setText(title);

        updateHeadImage = findViewById(ResourceUtils.getId(this,"st_update_iv"));


        mContents = findViewById(ResourceUtils.getId(this,"st_update_content_tv"));
        // The notes are parsed as HTML, so tags in update_contents are rendered rather than shown
        // as text.
        mContents.setText(Html.fromHtml(contents));

        closeBtn = findViewById(ResourceUtils.getId(this,"st_no_update_bt"));
        // In forced mode no close listener is set, so the only way forward is to update.
        if(isForce==1){
            closeBtn.setVisibility(View.GONE);
        }else{
            closeBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        updateBtn = findViewById(ResourceUtils.getId(this,"st_update_now_bt"));
        // The same directory and file name are used in downloadAPK and installAPK; all three must
        // agree for an earlier download to be found.
        File[] fileDirs = ContextCompat.getExternalFilesDirs(mContext,null);
        File file = new File(fileDirs[0],CommonUtils.getVersionCode(mContext));
        // Only the renamed final file counts here; a leftover ".part" file from an interrupted
        // download does not, so a new download is started.
        if(file.exists()){
            updateBtn.setText("安装");
            isDownloaded = true;
        }

        updateBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v){
                if(isDownloaded){
                    installAPK();
                }else{
                    getPermission();
                }

            }
        });
    }

    /**
     * If read-storage is already held, the download starts at once. Otherwise both permissions are
     * requested with code 4131, and the answer arrives in onRequestPermissionsResult.
     */
    public void getPermission(){
        String sdPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if(CommonUtils.checkPermission(sdPermission,UpdateActivity.this)){
            Log.d("TANG_DEBUG_INFO","已获取权限");
            // The button is hidden while downloading so a second tap cannot start another worker
            // thread; handler message 3 shows it again.
            updateBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadAPK(downloadUrl);

        }else{
            Log.d("TANG_DEBUG_INFO","未获取权限");
            String[] permissions = new String[]{sdPermission,Manifest.permission.INSTALL_PACKAGES};
            ActivityCompat.requestPermissions(this, permissions,4131);
        }

    }

    /**
     * Checks the permission again, so nothing happens if it is missing. Callers switch the UI to
     * progress mode beforehand.
     */
    private void downloadAPK(final String urlStr){
        String sdPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if(CommonUtils.checkPermission(sdPermission,UpdateActivity.this)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If external storage is not mounted, the thread ends without sending any
                        // message.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File[] fileDirs = ContextCompat.getExternalFilesDirs(mContext,null);
                            File file = new File(fileDirs[0],CommonUtils.getVersionCode(mContext));
                            File part = new File(fileDirs[0],CommonUtils.getVersionCode(mContext) + ".part");// 下载完成后才改名为 file
                            URL url = new URL(urlStr);
                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.connect();
                            InputStream is = httpURLConnection.getInputStream();
                            int fileSize = httpURLConnection.getContentLength();
                            FileOutputStream fileOutputStream = new FileOutputStream(part);
                            byte[] buffer = new byte[1024];
                            int readCount = 0;
                            int readNum = 0;
                            // On end of stream, read returns -1. Math.max keeps that from lowering
                            // the byte count, and progress is sent before the end check so the bar
                            // reaches its final value. Example: with a 2048-byte length, after one
                            // full 1024-byte read readNum is 1024 and mProgress becomes 50.
                            while (!mIsCancel) {
                                readCount = is.read(buffer);
                                readNum += Math.max(readCount, 0);
                                mProgress = (int) (((float) readNum / fileSize) * 100);
                                handler.sendEmptyMessage(1);
                                if (readCount < 0) {
                                    // The rename happens only after read reports end of stream, so
                                    // the final name never points to a partial file.
                                    part.renameTo(file);
                                    handler.sendEmptyMessage(2);
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, readCount);
                            }
                            // A cancelled loop also reaches these closes, but sends no message and
                            // leaves the ".part" file in place.
                            fileOutputStream.close();
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while connecting, reading or writing goes to message 3,
                        // which hides the progress bar and shows the button again for a retry.
                        handler.sendEmptyMessage(3);
                    }
                }
            }).start();

        }

    }

    /**
     * Runs only after the flag is set and the final file exists. It builds a view intent for the
     * APK with the right URI scheme for the platform level, and fires it only if some activity can
     * handle it.
     */
    private void installAPK(){
        if(isDownloaded){

            File[] fileDirs = ContextCompat.getExternalFilesDirs(mContext,null);
            File file = new File(fileDirs[0],CommonUtils.getVersionCode(mContext));
            if (!file.exists()) {
                // 下载的文件不存在
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (file != null) {
                try {
                    // From Android N on, file URIs cannot be shared with other apps, so a
                    // FileProvider content URI under the package name plus ".fileProvider" is
                    // used, with read permission granted to the installer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O on, the app must be allowed to install unknown
                            // sources. Without that, a dialog offers the settings screen, and
                            // install is retried from onActivityResult with code 4130.
                            if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                                TextView title = new TextView(this);
                                title.setText("温馨提示");
                                title.setGravity(Gravity.CENTER);
                                new AlertDialog.Builder(this).setCustomTitle(title).setMessage("获取安装应用权限失败,安装应用需要打开安装未知来源应用权限，请去设置中开启权限!")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startInstallPermissionSettingActivity();
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(UpdateActivity.this, "安装权限获取失败", Toast.LENGTH_SHORT).show();
                                    }
                                }).create().show();
                                return;
                            }
                        }

                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        // setFlags replaces any earlier flags; on this path only the new-task flag
                        // is set.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Checking for a handler first avoids the exception startActivity throws when
                    // no activity matches.
                    if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        mContext.startActivity(intent);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }


            }
        }else{
            Log.d("TANG_DEBUG_INFO","尚未下载完成");
        }

    }

    private void startInstallPermissionSettingActivity() {
        Log.d("TANG_DEBUG_INFO","startInstallPermissionSettingActivity");
        // The package URI makes the settings screen open on this app's own unknown-sources switch.
        Uri packageURI = Uri.parse("package:"+mContext.getPackageName());

        Intent intent=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
        startActivityForResult(intent, 4130);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TANG_DEBUG_INFO","onActivityResult:requestCode"+requestCode+" resultCode:"+resultCode);
        // Code 4131 comes back from the app-details settings page opened by the rationale dialog.
        // The permission is checked again because the user may return without granting it.
        if(requestCode==4131 && CommonUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            updateBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadAPK(downloadUrl);
        }else if(requestCode == 4130){
            Log.d("TANG_DEBUG_INFO","onActivityResult:PERMISSION_INSTALL_APK");
            installAPK();
        }
    }


    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:requestCode"+requestCode);

        // Results are read in request order: read-storage first, then install-packages. The loop
        // stops at the first denial, so a denial after a granted storage result comes after the
        // download has started.
        for(int i = 0;i<grantResults.length;i++){
            Log.d("TANG_DEBUG_INFO","permission Name: "+permissions[i]);
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                // The rationale check is true when the user denied without choosing not to be
                // asked again. Only then is the dialog shown, and it leads to the settings page
                // with code 4131 so onActivityResult can resume.
                if (ask) {
                    if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        TextView title = new TextView(this);
                        title.setText("提示");
                        title.setGravity(Gravity.CENTER);
                        new AlertDialog.Builder(this).setCustomTitle(title).setMessage("\r\nAPP更新功能，" +
                                "需要获取SDCARD存储权限,拒绝将导致APP更新功能无法正常使用，需要到设置页面手动授权")
                                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", UpdateActivity.this.getApplicationContext().getPackageName(), null));
                                        startActivityForResult(intent, 4131);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(UpdateActivity.this, "安装包写入权限获取失败", Toast.LENGTH_SHORT).show();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }).show();
                    }

                    return;
                }
                // A denial with no rationale to show ends the loop without any message to the
                // user.
                break;
            }else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:downLoadAPK " + permissions[i]);
                    updateBtn.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    downloadAPK(downloadUrl);
                }else if(permissions[i].equals(Manifest.permission.INSTALL_PACKAGES)){
                    Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:installAPK " + permissions[i]);
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass call so the worker sees it on its next loop pass.
        mIsCancel = true;// 关闭界面时停止下载
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning false without calling the superclass skips Activity's own back-key
            // handling, so the back key does not close a forced update screen.
            if(isForce==1)
                return false;
            else
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
