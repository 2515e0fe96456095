/*
 * Stand-in for the support library's FragmentTransaction, under the name the app's code uses.
 * It wraps the platform's android.app.FragmentTransaction.
 */
package android.support.v4.b;

import android.app.FragmentTransaction;

public class w {
    private final FragmentTransaction transaction;

    w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Replaces the fragment in the container with this id. */
    public w a(int containerId, m fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    /** Adds the transaction to the back stack under this name. */
    public w a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** Commits the transaction. */
    public int a() {
        return transaction.commit();
    }
}
