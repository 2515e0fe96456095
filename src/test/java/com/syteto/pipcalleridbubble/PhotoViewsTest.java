/*
 * Checks the photo views by reading pixels back from what they render: MaskImageView shows a base
 * bitmap through a mask with an overlay on top, FrameImageView builds the same from XML
 * attributes, and SetDialpadPhotoActivity positions a picture and saves it as the dialpad
 * background. The helpers build raw MotionEvents and hand them straight to each view's
 * OnTouchListener. The dialpad screen receives its picture through the application object's
 * dialpadPhoto field, read when the activity is built, and its saved output is checked through
 * AppSettings and the keypad background of a freshly launched MainActivity.
 */
package com.syteto.pipcalleridbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syteto.DeviceData;
import com.syteto.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewsTest {
    /**
     * Colour of the single pixels whose movement the tests follow.
     */
    private static final int GREEN = 0xFF00AA00;

    @Before
    public void setUp() {
        DeviceData.setUp();
    }

    private static MotionEvent one(int action, float x, float y) {
        // Down and event times are both 0; only the action and coordinates differ between the
        // events built here.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static MotionEvent two(int action, float x0, float y0, float x1, float y1) {
        // Pointer ids default to 0, so the second is set to 1 to make two distinct pointers.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Long form of obtain: two pointers, then meta state 0, button state 0, x and y precision
        // 1, and device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Drags one finger by (dx, dy) on the view. */
    private static void drag(View.OnTouchListener view, View target, float dx, float dy) {
        // Listener and target are separate because on the dialpad screen the activity listens
        // while the ImageView is the target; every drag starts at (5, 5).
        view.onTouch(target, one(MotionEvent.ACTION_DOWN, 5, 5));
        view.onTouch(target, one(MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy));
        view.onTouch(target, one(MotionEvent.ACTION_UP, 5 + dx, 5 + dy));
    }

    private static MaskImageView maskView(Bitmap base, Bitmap mask, Bitmap overlay) {
        MaskImageView view = new MaskImageView(DeviceData.context(), Robolectric.buildAttributeSet().build());
        // The last argument is true only when an overlay bitmap is given.
        view.setImages(base, mask, overlay, overlay != null);
        return view;
    }

    @Test
    public void maskKeepsBaseWhereOpaqueAndOverlayIsDrawnWhole() {
        // The mask is opaque white in columns 0 to 4 and transparent elsewhere; the overlay is
        // transparent except one blue pixel at (8, 5) in the masked-out half.
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap overlay = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 5; x++) {
                mask.setPixel(x, y, Color.WHITE);
            }
        }
        overlay.setPixel(8, 5, Color.BLUE);
        Bitmap shown = maskView(DeviceData.solid(10, 10, Color.RED), mask, overlay).getBitmap();
        // (2, 5) lies under the opaque mask and shows the base, (7, 5) lies outside it and is
        // fully transparent, and (8, 5) shows the overlay even outside the mask.
        assertEquals(Color.RED, shown.getPixel(2, 5));
        assertEquals(0, Color.alpha(shown.getPixel(7, 5)));
        assertEquals(Color.BLUE, shown.getPixel(8, 5));
    }

    @Test
    public void dragPinchAndRotateMoveThePhotoUnderTheMask() {
        Bitmap base = DeviceData.solid(40, 40, Color.RED);
        // A fully white mask leaves the whole base visible, so the green and blue marker pixels
        // can be followed wherever they move.
        base.setPixel(16, 20, GREEN);
        base.setPixel(20, 2, Color.BLUE);
        MaskImageView view = maskView(base, DeviceData.solid(40, 40, Color.WHITE), null);

        // A 3 px drag moves green from x 16 to 19, and a −3 px drag brings it back to 16, so each
        // drag adds to the previous offset.
        drag(view, view, 3, 0);
        assertEquals(GREEN, view.getBitmap().getPixel(19, 20));
        drag(view, view, -3, 0);
        assertEquals(GREEN, view.getBitmap().getPixel(16, 20));

        view.onTouch(view, one(MotionEvent.ACTION_DOWN, 10, 20));
        // The second finger comes down at index 1, encoded by shifting the index into the action.
        view.onTouch(view, two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 20));
        // Fingers 20 px apart spread to 40 px around the same midpoint x 20, doubling the scale;
        // green at x 16 lies 4 px left of it and moves to 8 px left, x 12.
        view.onTouch(view, two(MotionEvent.ACTION_MOVE, 0, 20, 40, 20));
        assertEquals(GREEN, view.getBitmap().getPixel(12, 20));
        // Both pointers are lifted so the gesture is complete before the view is replaced.
        view.onTouch(view, two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 20, 40, 20));
        view.onTouch(view, one(MotionEvent.ACTION_UP, 0, 20));

        // A fresh view so the rotation starts from an untransformed photo.
        view = maskView(base, DeviceData.solid(40, 40, Color.WHITE), null);
        view.onTouch(view, one(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouch(view, two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 20));
        // The finger pair turns from horizontal to vertical about (20, 20) at the same 20 px
        // spacing, a quarter turn with no scaling, carrying the blue pixel from above the centre
        // to its right on row 20.
        view.onTouch(view, two(MotionEvent.ACTION_MOVE, 20, 10, 20, 30));
        assertEquals(Color.BLUE, view.getBitmap().getPixel(37, 20));
    }

    @Test
    public void frameViewMasksItsFrameUnderTheOverlayAndDragsIt() {
        // The frame, mask and overlay come from drawable attributes; 0xFF8E24AA reappears in the
        // frame-only view below, 0xFFC62828 is a different value, and (1, 90) must be transparent.
        FrameImageView framed = new FrameImageView(DeviceData.context(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.frame, "@drawable/letter_b").addAttribute(R.attr.mask, "@drawable/mask")
                .addAttribute(R.attr.overlay, "@drawable/ic_close").build());
        Bitmap shown = ((BitmapDrawable) framed.getDrawable()).getBitmap();
        assertEquals(0xFF8E24AA, shown.getPixel(48, 90));
        assertEquals(0xFFC62828, shown.getPixel(95, 10));
        assertEquals(0, Color.alpha(shown.getPixel(1, 90)));

        FrameImageView plain = new FrameImageView(DeviceData.context(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.frame, "@drawable/letter_b").addAttribute(R.attr.mask, "@drawable/mask").build());
        // Transformation is switched on before the drag; after moving 10 px, (15, 20) no longer
        // shows the frame colour and is transparent.
        plain.setTransformation(true);
        assertEquals(0xFF8E24AA, ((BitmapDrawable) plain.getDrawable()).getBitmap().getPixel(15, 20));
        drag(plain, plain, 10, 0);
        assertEquals(0, Color.alpha(((BitmapDrawable) plain.getDrawable()).getBitmap().getPixel(15, 20)));
        // With no frame, mask or overlay attributes a drag must still complete without throwing;
        // nothing is asserted after it.
        FrameImageView bare = new FrameImageView(DeviceData.context(), Robolectric.buildAttributeSet().build());
        drag(bare, bare, 10, 0);
    }

    @Test
    public void dialpadPhotoScreenClosesWithoutPhoto() {
        ((PIPCallerIdDialer) DeviceData.context()).dialpadPhoto = null;
        assertTrue(Robolectric.buildActivity(SetDialpadPhotoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void dialpadPhotoMovesAndIsSavedAsTheDialpadBackground() {
        ((PIPCallerIdDialer) DeviceData.context()).dialpadPhoto = DeviceData.solid(2000, 2000, GREEN);
        SetDialpadPhotoActivity activity = Robolectric.buildActivity(SetDialpadPhotoActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.img_selected);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The drag of (30, 12) leaves a matrix translation of exactly (30, 12), so the picture
        // starts with no translation.
        drag(activity, image, 30, 12);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(30f, values[Matrix.MTRANS_X], 0.01);
        assertEquals(12f, values[Matrix.MTRANS_Y], 0.01);

        // Save finishes the screen and stores a background image in AppSettings, which a new
        // MainActivity then uses for the keypad with the ImageView's width.
        activity.findViewById(R.id.img_save).performClick();
        assertTrue(activity.isFinishing());
        String saved = AppSettings.getInstance(activity).getBackgroundImage();
        assertNotNull(saved);
        MainActivity main = DeviceData.launchGranted();
        Bitmap background = ((BitmapDrawable) main.findViewById(R.id.ll_keypad_bg).getBackground()).getBitmap();
        assertEquals(image.getWidth(), background.getWidth());
        // (40, 20) lies inside the shifted picture and is green, while (5, 5) is left of x 30 and
        // above y 12, outside it, so it is transparent.
        assertEquals(GREEN, background.getPixel(40, 20));
        assertEquals(0, Color.alpha(background.getPixel(5, 5)));
    }

    @Test
    public void dialpadPhotoCancelFinishesWithoutSaving() {
        ((PIPCallerIdDialer) DeviceData.context()).dialpadPhoto = DeviceData.solid(20, 20, GREEN);
        SetDialpadPhotoActivity activity = Robolectric.buildActivity(SetDialpadPhotoActivity.class).setup().get();
        // Cancel finishes without storing anything, so the background image stays null.
        activity.findViewById(R.id.img_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, AppSettings.getInstance(activity).getBackgroundImage());
    }
}
