/*
 * Stand-in for the support library's permission helpers (ContextCompat / ActivityCompat), under the
 * name the app's code uses. It hands on to the platform's permission calls.
 */
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class a_2 {

    /** Whether the permission is granted to this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Asks for the permissions; the result reaches the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
