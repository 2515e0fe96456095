/*
 * Shows a base bitmap clipped by a mask bitmap, keeping base pixels only where the mask has alpha,
 * with an optional overlay drawn unclipped on top; getBitmap returns the last composite. One
 * finger drags the base and two fingers pinch-zoom and rotate it. Every touch event redraws the
 * untouched originalBitmap through the shared matrix into baseBitmap and then re-applies the mask.
 * Because of this, transforms never compound across events. Images come from the base, mask and
 * overlay XML attributes or from setImages, and setTransformation attaches or removes touch
 * handling.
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

import java.util.Calendar;

public class MaskImageView extends ImageView implements View.OnTouchListener {

    Context context;
    TypedArray attrs;
    /**
     * A resource id of 0 means the attribute was not set.
     */
    int baseResId = 0;
    int maskResId = 0;
    int overlayResId = 0;
    /**
     * originalBitmap is the untransformed source, baseBitmap its transformed copy, and
     * maskedBitmap the last composite shown.
     */
    Bitmap baseBitmap, originalBitmap, maskBitmap, overlayBitmap, maskedBitmap;
    boolean hasOverlay;

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * Touch modes: NONE between gestures, DRAG with one finger, ZOOM once a second finger lands at
     * least 10 px away.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * oldDistance and oldRotation hold the finger spacing and the angle at the moment the second
     * finger touched down; zoom and rotation are measured against them.
     */
    private float oldDistance = 1f;
    private float oldRotation = 0;
    private float rotation = 0;
    /**
     * Holds both fingers' coordinates from the second finger's down until any finger lifts;
     * rotation is applied only while it is non-null.
     */
    private float[] lastPointerCoords = null;
    private boolean moved = false;
    private long lastTapTime;

    long downTime = 0;
    long lastTouchTime = 0;
    int downX, downY,touchSlopX=20,touchSlopY=20;

    /**
     * Sets no images and no touch listener, so nothing is drawn or transformed until setImages
     * runs.
     */
    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.attrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaskImageView, 0, 0);

        // attribute indices: base image, mask image, overlay image
        baseResId = this.attrs.getResourceId(R.styleable.MaskImageView_base, 0);
        maskResId = this.attrs.getResourceId(R.styleable.MaskImageView_mask, 0);
        overlayResId = this.attrs.getResourceId(R.styleable.MaskImageView_overlay, 0);

        // The mask is applied only when both base and mask are given; the overlay is optional.
        if ((baseResId != 0) && (maskResId != 0)) {
            baseBitmap = BitmapFactory.decodeResource(getResources(), baseResId);
            originalBitmap = baseBitmap;
            maskBitmap = BitmapFactory.decodeResource(getResources(), maskResId);

            if (overlayResId != 0) {
                overlayBitmap = BitmapFactory.decodeResource(getResources(), overlayResId);
                hasOverlay = true;
            }
            applyMask();
        }

        setOnTouchListener(this);
        // The attributes are recycled here, so the attrs field must not be read after
        // construction.
        this.attrs.recycle();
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
     * The result has the mask's size. The base is drawn at the origin, then the mask with DST_IN
     * keeps base pixels only as far as the mask's alpha, and base content outside the mask's
     * bounds is dropped. baseBitmap and maskBitmap must be non-null.
     */
    private void applyMask() {
        Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        resultCanvas.drawBitmap(baseBitmap, 0, 0, null);
        resultCanvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);

        if (hasOverlay) {
            resultCanvas.drawBitmap(overlayBitmap, 0, 0, null);
        }

        setImageBitmap(result);
        maskedBitmap = result;

        // CENTER shows the composite unscaled and centred in the view.
        setScaleType(ScaleType.CENTER);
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

        // atan2 gives the finger-to-finger angle in the range -180 to 180 degrees after
        // conversion.
        double radians = Math.atan2(y, x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Always starts from originalBitmap, so each event applies only the current matrix. Content
     * moved beyond the canvas, which keeps baseBitmap's size, is clipped.
     */
    private void applyMatrix() {
        Bitmap matrixResult = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas matrixCanvas = new Canvas(matrixResult);

        matrixCanvas.drawBitmap(originalBitmap, matrix, null);
        baseBitmap = matrixResult;
    }

    /**
     * The overlay may be null only when hasOverlay is false, since applyMask draws it whenever the
     * flag is set.
     */
    public void setImages(Bitmap base, Bitmap mask, Bitmap overlay, boolean hasOverlay) {
        this.baseBitmap = base;
        this.originalBitmap = base;
        this.maskBitmap = mask;
        this.overlayBitmap = overlay;
        this.hasOverlay = hasOverlay;

        applyMask();
    }

    public Bitmap getBitmap() {
        return maskedBitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();
        // ACTION_MASK strips the pointer index, so second-finger events match ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTapTime = Calendar.getInstance().getTimeInMillis();
                // Moves are applied to this snapshot, so each gesture is relative to where the
                // image stood when it began.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                lastPointerCoords = null;

                downTime = System.currentTimeMillis();
                lastTouchTime = System.currentTimeMillis();
                downX = touchX;
                downY = touchY;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // A second finger within 10 px leaves the mode as DRAG, but the angle and
                // coordinates are still recorded.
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
                long cTime = System.currentTimeMillis() - lastTouchTime;
                int xDiff = Math.abs(touchX - downX);
                int yDiff = Math.abs(touchY - downY);

                // A move more than 1000 ms after the down that stays within 20 px on both axes
                // sets moved. For example, 1200 ms later and 5 px off.
                if (cTime > 1000 && xDiff < touchSlopX && yDiff < touchSlopY) {
                    moved = true;
                }

                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // For example, a down at (100,100) and a move to (130,90) translates the saved
                    // matrix by (30,-10).
                    float distX = event.getX() - startPoint.x;
                    float distY = event.getY() - startPoint.y;
                    matrix.postTranslate(distX, distY);
                } else if (mode == ZOOM) {
                    float newDistance = spacing(event);
                    if (newDistance > 10f) {
                        matrix.set(savedMatrix);

                        // For example, a spacing that grows from 200 px to 300 px scales by 1.5
                        // about the midpoint of the two fingers.
                        float scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    if (newDistance > 10f && lastPointerCoords != null && event.getPointerCount() == 2) {
                        rotation = computeAngle(event);
                        // The angle is measured from where it stood at the second finger down. The
                        // pivot is the base bitmap's centre, not the fingers. It is applied only
                        // after matrix was reset above, so it is never added twice.
                        float deltaAngle = rotation - oldRotation;
                        matrix.postRotate(deltaAngle, baseBitmap.getWidth() / 2, baseBitmap.getHeight() / 2);
                    }
                }
                break;
        }
        // Runs after every event, including down and up, so the composite is rebuilt each time.
        applyMatrix();
        applyMask();
        System.gc();
        return true; // indicate event was handled
    }

    /**
     * When disabled, touches are no longer handled here and the current transform stays as it is.
     */
    public void setTransformation(boolean enabled) {
        if (enabled) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }
}
