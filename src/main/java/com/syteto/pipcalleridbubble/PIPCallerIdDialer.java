/*
 * Application subclass holding bitmaps shared between activities, such as dialpadPhoto.
 */
package com.syteto.pipcalleridbubble;

import android.app.Application;
import android.graphics.Bitmap;

public class PIPCallerIdDialer extends Application {

    Bitmap tempBitmap, dialpadPhoto;

}
