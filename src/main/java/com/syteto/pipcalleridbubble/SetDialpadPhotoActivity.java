/*
 * Lets the user place a photo as the dialpad background. The photo is handed over through the
 * Application's dialpadPhoto field, and the screen closes at once when that field is null. One
 * finger drags, and two fingers pinch-zoom and rotate through a matrix set on the ImageView, while
 * the bitmap itself is not changed. Save captures what the view shows, encodes it with AppUtils
 * and stores it through AppSettings.setBackgroundImage before closing; cancel just closes.
 */
package com.syteto.pipcalleridbubble;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.syteto.util.AppSettings;
import com.syteto.util.AppUtils;

public class SetDialpadPhotoActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    ImageView selectedImage;
    AppSettings appSettingsStore;
    Bitmap sourcePhoto;
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Touch modes as in MaskImageView: NONE between gestures, DRAG with one finger, ZOOM once a
     * second finger lands at least 10 px away.
     */
    private int mode = NONE;

    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1f;
    private float oldRotation = 0;
    private float rotation = 0;
    private float[] lastPointerCoords = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_dialpad_photo);

        appSettingsStore = AppSettings.getInstance(SetDialpadPhotoActivity.this);

        selectedImage = findViewById(R.id.img_selected);
        selectedImage.setOnTouchListener(this);

        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.img_cancel).setOnClickListener(this);

        // The photo is passed through the Application object instead of the intent, so it has to
        // be set before this activity starts.
        sourcePhoto = ((PIPCallerIdDialer) getApplication()).dialpadPhoto;

        if (sourcePhoto != null) {
            selectedImage.setImageBitmap(scaleToScreen(sourcePhoto));
        } else {
            finish();
        }

    }

    /**
     * Determine the spacing between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculates the midpoint between the first two fingers
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculates the rotation angle between the first two fingers
     */
    private float computeAngle(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(y, x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast holds because this listener is attached only to selectedImage.
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Moves are applied to this snapshot, so each gesture is relative to where the
                // image stood when it began.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                lastPointerCoords = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // A second finger within 10 px keeps DRAG mode, but the angle is still recorded
                // for rotation.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidpoint(midPoint, event);
                    mode = ZOOM;
                }
                lastPointerCoords = new float[4];
                lastPointerCoords[0] = event.getX(0);
                lastPointerCoords[1] = event.getX(1);
                lastPointerCoords[2] = event.getY(0);
                lastPointerCoords[3] = event.getY(1);
                oldRotation = computeAngle(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastPointerCoords = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    float distX = event.getX() - startPoint.x;
                    float distY = event.getY() - startPoint.y;
                    matrix.postTranslate(distX, distY);
                } else if (mode == ZOOM) {
                    float newDistance = spacing(event);
                    if (newDistance > 10f) {
                        matrix.set(savedMatrix);

                        // For example, a spacing that grows from 100 px to 150 px scales the saved
                        // matrix by 1.5 about the fingers' midpoint.
                        float scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    // Unlike the zoom step, rotation does not check the spacing. It pivots on the
                    // view's centre by the change in angle since the second finger went down.
                    if (lastPointerCoords != null && event.getPointerCount() == 2) {
                        rotation = computeAngle(event);
                        float deltaAngle = rotation - oldRotation;
                        matrix.postRotate(deltaAngle, view.getWidth() / 2, view.getHeight() / 2);
                    }
                }
                break;
        }
        // Runs on every event, so the view always draws with the latest matrix.
        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Scales down only when the bitmap is larger than the screen in both width and height, fitting
     * it to the screen width with its aspect kept. For example, 2160x3000 on a 1080x1920 screen
     * gives a ratio of 0.5 and a size of 1080x1500. Otherwise the bitmap is returned unchanged.
     */
    public Bitmap scaleToScreen(Bitmap bitmap) {
        Bitmap new_bitmap = bitmap;
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int screen_width = outSize.x;
        int screen_height = outSize.y;

        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();

        if (bitmap_height > screen_height && bitmap_width > screen_width) {
            float ratio = (float) screen_width / bitmap_width;

            int scaled_width = (int) (ratio * bitmap_width);
            int scaled_height = (int) (ratio * bitmap_height);

            new_bitmap = Bitmap.createScaledBitmap(bitmap, scaled_width, scaled_height, true);
        }

        return new_bitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_save:
                // The drawing cache holds the view as drawn, at view size, so the saved image
                // includes the user's drag, zoom and rotation.
                selectedImage.setDrawingCacheEnabled(true);
                Bitmap bitmap = selectedImage.getDrawingCache();
                appSettingsStore.setBackgroundImage(AppUtils.encodeBitmap(bitmap));
                Toast.makeText(SetDialpadPhotoActivity.this, "Dialpag Background saved.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case R.id.img_cancel:
                finish();
                break;
        }
    }


}
