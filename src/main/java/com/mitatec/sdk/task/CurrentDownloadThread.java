package com.mitatec.sdk.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 每一个线程负责下载自己内部的 block
 */
public class CurrentDownloadThread extends Thread {
    private static final String TAG = "tang";

    private File file;
    private int threadId;
    private int block;

    private Handler handler;
    private String mDownloadUrl;

    /**
     * Each thread gets its slice by index: threadId selects the slice, block is the slice size in
     * bytes, and the handler receives progress messages.
     */
    CurrentDownloadThread(int threadId, int block, File file, Handler handler, String downloadUrl) {
        this.block = block;
        this.file = file;
        this.threadId = threadId;
        this.handler = handler;
        this.mDownloadUrl = downloadUrl;
    }

    @Override
    public void run() {
        Log.d(TAG, "CurrentThread run: " + Thread.currentThread().getName() + "--" + Thread.currentThread().getId());
        try {
            // 开始位置
            int startPosition = threadId * block;
            // 中止位置
            int endPosition = (threadId + 1) * block;

            // The part spans threadId * block up to, not including, (threadId + 1) * block. HTTP
            // ranges are inclusive, so it asks for bytes=start-(end-1): with block 400, thread 2
            // asks for bytes=800-1199, and a server clips an end past the file's last byte.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("range", "bytes=" + startPosition + "-" + (endPosition - 1));

            urlConnection.connect();
            // Only a 206 (partial) response, carrying just this part, is read. Any other code ends
            // the thread without writing to the file or sending a message.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                InputStream is = urlConnection.getInputStream();
                RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                // Each thread writes from its own offset threadId * block into the file that
                // DownLoadThread already sized.
                accessFile.seek(startPosition);
                byte[] b = new byte[1024];
                int len = is.read(b, 0, 1024);
                int total = 0;

                while (len != -1) {
                    accessFile.write(b, 0, len);
                    total += len;
                    len = is.read(b, 0, 1024);
                    // After every chunk, what carries the thread id and arg1 carries this thread's
                    // running total so far, not the chunk size.
                    Message msg = handler.obtainMessage();
                    msg.what = threadId;
                    msg.arg1 = total;
                    handler.sendMessage(msg);
                }
                accessFile.close();
                is.close();
                Log.d(TAG, Thread.currentThread().getName() + "--" + Thread.currentThread().getId() + "下载完成");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(196609);
            e.printStackTrace();
        }

    }
}
