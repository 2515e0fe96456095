/*
 * Stand-in for the support library's Fragment, under the name the app's code uses.
 * It is a platform android.app.Fragment whose callbacks reach the app's short-named methods.
 */
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class m extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        o();
    }

    /** The fragment's view (onCreateView). */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called when the fragment resumes (onResume). */
    public void o() {
    }

    /** The hosting activity. */
    public Activity g() {
        return getActivity();
    }

    /** The fragment's resources. */
    public Resources h() {
        return getResources();
    }

    /** Sets the fragment's arguments. */
    public void g(Bundle arguments) {
        setArguments(arguments);
    }

    /** Starts an activity from the fragment. */
    public void a(Intent intent) {
        startActivity(intent);
    }
}
