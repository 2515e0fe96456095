/*
 * Stand-in for the design library's Snackbar: the message is shown as a platform Toast from the
 * view's context.
 */
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;

    private final Toast toast;

    private Snackbar(View view, CharSequence text, int duration) {
        // Other durations give a long Toast, so indefinite ones still vanish here.
        toast = Toast.makeText(view.getContext(), text,
                duration == LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, view.getResources().getText(resId), duration);
    }

    /** Shows the message. */
    public void show() {
        toast.show();
    }
}
