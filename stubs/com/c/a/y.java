/*
 * Stand-in for the image loader's target, under the name the app's code uses: it receives a loaded
 * bitmap, or hears that the load failed.
 */
package com.c.a;

import android.graphics.Bitmap;

public interface y {
    /** The bitmap was loaded. */
    void a(Bitmap bitmap, r.d source);

    /** The load failed. */
    void a();
}
