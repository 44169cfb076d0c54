package com.mitatec.sdk.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 先获取文件长度并按该长度创建本地文件，再分三个线程下载
 */
public class DownLoadThread extends Thread {
    private static final String TAG = "tang";

    File targetFile;
    Handler handler;
    String url;

    public DownLoadThread(File file, Handler handler, String url) {
        this.targetFile = file;
        this.handler = handler;
        this.url = url;
        Log.d(TAG, "DownLoadThread: " + file);
    }

    @Override
    public void run() {
        try {
            //连接
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            //超时时间
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setRequestMethod("GET");
            //允许输入流
            urlConnection.setDoInput(true);
            //不允许留缓存
            urlConnection.setDefaultUseCaches(false);

            urlConnection.connect();

            Log.d(TAG, "getResponseCode: " + urlConnection.getResponseCode() + "--" + urlConnection.getURL());
            // Only a 200 response sizes the file and starts the workers. Any other status gets the
            // handler no message at all.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 文件内容长度
                int length = urlConnection.getContentLength();
                urlConnection.disconnect();// 只要长度, 内容由各线程分段下载

                RandomAccessFile accessFile = new RandomAccessFile(targetFile, "rwd");
                // The file is set to the full length before any worker starts, so every worker can
                // seek straight to its own offset.
                accessFile.setLength(length);
                accessFile.close();

                // what 4 announces the total length in arg1. Workers report with what 0 to 2, so
                // the handler can tell the two apart.
                Message msg = handler.obtainMessage();
                msg.what = 4;
                msg.arg1 = length;
                handler.sendMessage(msg);

                Log.d(TAG, "run: DownloadTread" + Thread.currentThread().getName() + "--" + Thread.currentThread().getId());

                // 对资源进行分隔
                int threadCount = 3;
                // 用来计算每个线程下载多少字节
                int block = length / threadCount;
                // Rounding block up keeps the three parts covering the whole length. For example,
                // 1000 bytes gives block 334 and the ranges 0-333, 334-667 and 668-1001, the last
                // clipped by the server to 668-999.
                if (length % threadCount > 0) {
                    block += 1;
                }

                for (int i = 0; i < threadCount; i++) {
                    new CurrentDownloadThread(i, block, targetFile, handler, url).start();
                }
            }

        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(196611);
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(196609);
            e.printStackTrace();
        }
    }
}
