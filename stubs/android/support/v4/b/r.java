/*
 * Stand-in for the support library's FragmentManager, under the name the app's code uses.
 * It wraps the platform's android.app.FragmentManager.
 */
package android.support.v4.b;

import android.app.FragmentManager;

public class r {
    private final FragmentManager manager;

    r(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public w a() {
        return new w(manager.beginTransaction());
    }
}
