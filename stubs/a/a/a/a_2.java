/*
 * Stand-in for the rate-this-app prompt, under the name the app's code uses. It counts launches and
 * keeps the first launch date in SharedPreferences, and shows a platform AlertDialog once the
 * launches and the days since install reach the set numbers.
 */
package a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class a_2 {
    public static final String PREFS = "rate_prompt";
    public static final String INSTALL_DATE = "install_date";
    public static final String LAUNCH_TIMES = "launch_times";
    public static final String REMIND_DATE = "remind_date";
    public static final String DONE = "done";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static a_2 instance;
    private final SharedPreferences prefs;
    private int launchTimes = 10, installDays = 10, remindDays = 1;
    private boolean showLater = true;
    private c listener;

    private a_2(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The prompt's builder. */
    public static a_2 a(Context context) {
        instance = new a_2(context);
        return instance;
    }

    /** Launches needed before the prompt shows. */
    public a_2 a(int launches) {
        launchTimes = launches;
        return this;
    }

    /** Days since install needed before the prompt shows. */
    public a_2 b(int days) {
        installDays = days;
        return this;
    }

    /** Days to wait after "later" before showing again. */
    public a_2 c(int days) {
        remindDays = days;
        return this;
    }

    /** Whether the prompt has a "later" button. */
    public a_2 a(boolean later) {
        showLater = later;
        return this;
    }

    public a_2 a(c listener) {
        this.listener = listener;
        return this;
    }

    /** Counts this launch, keeping the first launch's date. */
    public void a() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    /** Shows the prompt when its conditions are met; returns whether it did. */
    public static boolean a(Activity activity) {
        final a_2 rate = instance;
        if (rate == null || !rate.shouldShow()) {
            return false;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = rate.prefs.edit();
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    editor.putLong(REMIND_DATE, System.currentTimeMillis());
                } else {
                    editor.putBoolean(DONE, true);
                }
                editor.apply();
                if (rate.listener != null) {
                    rate.listener.a(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it.")
                .setPositiveButton("Rate it now", onClick)
                .setNegativeButton("No, thanks", onClick);
        if (rate.showLater) {
            builder.setNeutralButton("Remind me later", onClick);
        }
        builder.show();
        return true;
    }

    private boolean shouldShow() {
        long now = System.currentTimeMillis();
        return !prefs.getBoolean(DONE, false)
                && prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(INSTALL_DATE, now) >= installDays * DAY
                && now - prefs.getLong(REMIND_DATE, 0) >= remindDays * DAY;
    }
}
