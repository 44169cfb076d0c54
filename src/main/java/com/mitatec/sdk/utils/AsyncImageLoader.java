/*
 * Loads Drawables from http(s) URLs on background threads and hands each result back through a
 * Handler made on the calling thread, so callbacks and ImageView updates run on that thread's
 * Looper. loadDrawable checks the shared soft-reference cache first and stores each download
 * there. The loadDrawableFromUrl and showDrawableFromUrl variants skip the cache and retry failed
 * loads instead. Every path goes through loadImageFromUrl, which yields null for non-http URLs or
 * I/O errors.
 */
package com.mitatec.sdk.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

    /**
     * Shared by all loaders and keyed by URL, and synchronized, as loading threads put into it.
     * Soft references let the garbage collector drop images, so an entry's get() may return null.
     */
    public static Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

    /**
     * Builds a new map only when the public static field has been set to null; otherwise every
     * loader shares the existing entries.
     */
    public AsyncImageLoader() {
        if (imageCache == null) {
            imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        }
    }

    /**
     * Passing true swaps in a new empty map for all loaders, so every cached image is dropped;
     * false leaves the cache as it is.
     */
    public AsyncImageLoader(boolean clearCache) {
        if (clearCache) {
            imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        }
    }

    /**
     * On a live cache hit the drawable is returned and also posted to the callback. On a miss or a
     * cleared reference it returns null, and the callback later gets the downloaded drawable,
     * which may be null. The no-argument Handler binds to the caller's Looper, so this must be
     * called on a thread that has one.
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };

        // An entry can exist yet hold null, because the image was collected or a failed load was
        // stored, so a non-null referent is needed before reuse.
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                handler.sendMessage(handler.obtainMessage(0, drawable));
                return drawable;
            }
        }
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(imageUrl);
                // A failed load is cached too, as a reference to null, and the check above treats
                // it as a miss, so the next call tries the download again.
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);

            }
        }.start();
        return null;
    }

    public static Drawable loadImageFromUrl(String url) {
        // The prefix test lets both http and https through. Any other scheme returns null without
        // opening a connection, and a null url throws NullPointerException.
        if (url.startsWith("http")) {
            try {
                // The content is cast to InputStream, and the stream is closed in finally whether
                // decoding succeeds or not.
                InputStream is = (InputStream) new URL(url).openConnection().getContent();
                try {
                    return Drawable.createFromStream(is, "src");
                } finally {
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 加载图片资源,带错误重试机制
     *
     * @param url            图片地址
     * @param maxRetryNumber 最大重试次数
     * @param imageCallback  加载图片回调
     */
    public void loadDrawableFromUrl(final String url, final int maxRetryNumber, final ImageCallback imageCallback) {
        if (!TextUtils.isEmpty(url)) {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    imageCallback.imageLoaded((Drawable) message.obj, url);
                }
            };
            new Thread() {
                public void run() {
                    Drawable drawable = loadImageFromUrl(url);
                    // There is one first attempt plus up to maxRetryNumber retries. With 3, a URL
                    // that keeps failing is fetched four times before null is posted.
                    int retryNumber = 1;
                    while (retryNumber <= maxRetryNumber && drawable == null) {
                        drawable = loadImageFromUrl(url);
                        retryNumber++;
                    }
                    handler.sendMessage(handler.obtainMessage(0, drawable));
                };
            }.start();
        }
    }

    /**
     * 加载图片资源
     *
     * @param url           图片地址
     * @param imageCallback 加载图片回调
     */
    public void loadDrawableFromUrl(String url, ImageCallback imageCallback) {
        loadDrawableFromUrl(url, 3, imageCallback);
    }

    /**
     * 加载图片资源并设置显示 (加载完成后调用此方法setImageDrawable给ImageView设置图片,如果加载出错,则显示默认的图片)
     *
     * @param imageView       要显示图片的ImageView对象
     * @param url             图片地址
     * @param defaultImgResID 默认图片资源ID
     */
    public void showDrawableFromUrl(final ImageView imageView, final String url, final int defaultImgResID) {
        if (!TextUtils.isEmpty(url)) {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    // A null result, left after every retry failed, shows the resource given by
                    // defaultImgResID instead.
                    Drawable drawable = (Drawable) message.obj;
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setImageResource(defaultImgResID);
                    }
                }
            };
            new Thread() {
                public void run() {
                    int maxRetryNumber = 3;
                    Drawable drawable = loadImageFromUrl(url);
                    int retryNumber = 1;
                    while (retryNumber <= maxRetryNumber && drawable == null) {
                        drawable = loadImageFromUrl(url);
                        retryNumber++;
                    }
                    handler.sendMessage(handler.obtainMessage(0, drawable));
                };
            }.start();
        }
    }

    /**
     * Empties the cache; loaders that exist and threads still loading go on using it.
     */
    public static void clearImgCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

}
