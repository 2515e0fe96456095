/*
 * Stand-in for the image loader, under the name the app's code uses: it fetches a URL off the main
 * thread, decodes it with the platform's BitmapFactory and delivers the result on the main thread.
 */
package com.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class r {

    /** Where a bitmap came from. */
    public enum d {
        NETWORK
    }

    private static r instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The loader. */
    public static synchronized r a(Context context) {
        if (instance == null) {
            instance = new r();
        }
        return instance;
    }

    /** A request for this URL. */
    public Request a(String url) {
        return new Request(url);
    }

    public class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        /** Loads the URL into the target. */
        public void a(final y target) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        bitmap = null;
                    }
                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                target.a(result, d.NETWORK);
                            } else {
                                target.a();
                            }
                        }
                    });
                }
            });
        }
    }
}
