/*
 * Stand-in for the support library's FragmentActivity, under the name the app's code uses.
 * It hands on to the platform's own android.app fragments.
 */
package android.support.v4.b;

import android.app.Activity;

public class n extends Activity {

    /** The activity's fragment manager. */
    public r e() {
        return new r(getFragmentManager());
    }
}
