/*
 * Stand-in for the rate-this-app prompt's button listener, under the name the app's code uses.
 */
package a.a.a;

public interface c {
    /** The pressed button, one of DialogInterface.BUTTON_POSITIVE, NEGATIVE or NEUTRAL. */
    void a(int which);
}
