/*
 * An ImageView that clips a picture to a mask shape, with an optional overlay on top, and lets
 * touches drag, pinch-zoom and twist that picture. The constructor decodes the frame, mask and
 * overlay from XML attributes and renders them once. On each touch event the matrix is updated,
 * applyTransform redraws the source through it into displayBitmap, and applyMask combines
 * displayBitmap with the mask and overlay into the shown image. The picture moves inside the mask
 * while the mask and overlay stay fixed.
 */
package com.syteto.pipcalleridbubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class FrameImageView extends ImageView implements View.OnTouchListener {
    TypedArray attributes;
    int frameResId = 0, maskResId = 0, overlayResId = 0;
    /**
     * sourceBitmap is the untouched picture, and displayBitmap is its transformed copy, which
     * applyMask reads.
     */
    Bitmap sourceBitmap, displayBitmap, maskBitmap, overlayBitmap;
    boolean hasOverlay;

    // these matrices will be used to move and zoom image
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // we can be in one of these 3 states
    private int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * The finger spacing at second-finger touch-down, used as the base of the zoom ratio.
     */
    private float oldDistance = 1f;
    private float startAngle = 0f;
    private float currentAngle = 0f;
    /**
     * Set when a second finger goes down and cleared on any up, so rotation runs only during a
     * two-finger gesture.
     */
    private float[] pointerCoords = null;

    /**
     * Starts false, so the matrix is tracked but the source is drawn unmoved until
     * setTransformation(true).
     */
    boolean transformable = false;

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.FrameImageView, 0, 0);
        // The frame, mask and overlay resource ids are read, where 0 means unset. Masking is set up
        // only when both frame and mask are given.
        frameResId = this.attributes.getResourceId(R.styleable.FrameImageView_frame, 0);
        maskResId = this.attributes.getResourceId(R.styleable.FrameImageView_mask, 0);
        overlayResId = this.attributes.getResourceId(R.styleable.FrameImageView_overlay, 0);

        if (frameResId != 0 && maskResId != 0) {
            displayBitmap = BitmapFactory.decodeResource(getResources(),
                    frameResId);
            sourceBitmap = displayBitmap;
            maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);
            if (overlayResId != 0) {
                overlayBitmap = BitmapFactory.decodeResource(getResources(),
                        overlayResId);
                hasOverlay = true;
            }
            applyMask();
        }
        // The touch listener is set even when nothing was decoded; onTouch then returns at once.
        setOnTouchListener(this);
        this.attributes.recycle();
    }

    /**
     * Distance between the first two pointers; points (0,0) and (30,40) give 50. The event must
     * hold at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The result takes the mask's size. DST_IN keeps the picture's pixels only where the mask is
     * opaque, scaled by the mask's alpha, so the mask's shape cuts out the picture. The overlay is
     * drawn afterwards with normal blending, so it is not clipped. CENTER shows the result at its
     * own pixel size.
     */
    private void applyMask() {
        Bitmap resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(),
                maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(resultBitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(displayBitmap, 0, 0, null);
        mCanvas.drawBitmap(maskBitmap, 0, 0, mPaint);
        mPaint.setXfermode(null);
        if (hasOverlay) {
            mCanvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
        setImageBitmap(resultBitmap);
        setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the degree to be rotated by.
     *
     * @param event touch event with two pointers
     * @return Degrees
     */
    private float calculateAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 gives the direction from pointer 1 to pointer 0 in the range -180 to 180 degrees;
        // dx 10 and dy 10 give 45.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Redraws from sourceBitmap every time, so transforms never build on an already transformed
     * image. The new bitmap keeps displayBitmap's size, which starts as the frame's size.
     */
    private void applyTransform() {
        Bitmap modifiedBitmap = Bitmap.createBitmap(displayBitmap.getWidth(),
                displayBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(modifiedBitmap);
        if (transformable) {
            mCanvas.drawBitmap(sourceBitmap, matrix, null);
        } else {
            mCanvas.drawBitmap(sourceBitmap, new Matrix(), null);
        }
        displayBitmap = modifiedBitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A view declared without frame and mask has nothing to move.
        if (displayBitmap == null) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The touch-down matrix is saved so each move applies its total offset from the
                // start point, not a step from the previous event.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                pointerCoords = null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                pointerCoords = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Zoom starts only when the fingers are more than 10 pixels apart, so the ratio
                // below never divides by a tiny base.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidpoint(midPoint, event);
                    touchMode = 2;
                }
                pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);
                startAngle = calculateAngle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    matrix.set(savedMatrix);
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.postTranslate(dx, dy);
                } else if (touchMode == 2) {
                    float newdist = spacing(event);
                    if (newdist > 10f) {
                        matrix.set(savedMatrix);
                        // The scale is relative to the touch-down spacing: fingers that start 100
                        // apart and move to 150 give 1.5, about the midpoint fixed at touch-down.
                        float scale = newdist / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    if (newdist > 10f && pointerCoords != null && event.getPointerCount() == 2) {
                        currentAngle = calculateAngle(event);
                        // The angle is measured from the second finger's touch-down. It pivots on
                        // the bitmap's centre, not on the fingers. It is applied only after matrix
                        // was reset above, so it is never added twice.
                        float angleDiff = currentAngle - startAngle;
                        float[] values = new float[9];
                        matrix.getValues(values);
                        matrix.postRotate(angleDiff, displayBitmap.getWidth() / 2, displayBitmap.getHeight() / 2);
                    }
                }
                break;
        }
        // Every handled event, including down and up, renders both steps in this order, because
        // applyMask reads the displayBitmap that applyTransform has just written.
        applyTransform();
        applyMask();
        System.gc();
        return true;
    }

    /**
     * Turning it off also removes the touch listener, so touches stop changing the matrix; turning
     * it on restores the listener.
     */
    public void setTransformation(boolean enable) {
        transformable = enable;
        if (enable) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }
}
