/*
 * Stores marketing state in the SharedPreferences file "marketing": the first start time, a start
 * count and a rated flag. reportRetantion writes the first start once, and isTrialPeriod stays
 * true for a day after it. updateRateCondition counts starts, and showRate compares that count
 * with a threshold. The dialog's Rate button sets the flag and opens rateUrlPrefix + packageName.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import best.kids.puzzles.R;

/** Counts the gallery's starts for the rate prompt and keeps the first start for the trial. */
public class MarketingHelper {

    /**
     * 86,400,000 ms, which is also the whole trial length.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    public static final long TRIAL_PERIOD_MS = DAY_MS;

    private static final String FIRST_START = "first_start";
    private static final String STARTS = "starts";
    private static final String RATED = "rated";

    private final Activity activity;

    public MarketingHelper(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("marketing", Context.MODE_PRIVATE);
    }

    /** Records the first start, once, and logs how many days have passed since. */
    public static void reportRetantion(Context context, String source) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        if (!prefs.contains(FIRST_START)) {
            prefs.edit().putLong(FIRST_START, now).apply();
        }
        // Integer division counts whole days only, so 36 hours logs day 1.
        long days = (now - prefs.getLong(FIRST_START, now)) / DAY_MS;
        Log.i("MarketingHelper", "retention day " + days + (source != null ? " from " + source : ""));
    }

    public static boolean isTrialPeriod(Context context) {
        // Before reportRetantion has run, the default is now, so the trial counts as active.
        long firstStart = prefs(context).getLong(FIRST_START, System.currentTimeMillis());
        return System.currentTimeMillis() - firstStart < TRIAL_PERIOD_MS;
    }

    public void updateRateCondition() {
        SharedPreferences prefs = prefs(activity);
        // Adds one to the stored count each time it is called.
        prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1).apply();
    }

    /** True from the given start on, until the user has rated. */
    public boolean showRate(int starts) {
        SharedPreferences prefs = prefs(activity);
        // For example, showRate(3) is false after two starts and true from the third until Rate is
        // pressed.
        return !prefs.getBoolean(RATED, false) && prefs.getInt(STARTS, 0) >= starts;
    }

    public Dialog createRateDialog(String title, final String packageName) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Rate sets the flag. Later and dismissing leave it unset, so
                        // showRate keeps returning true.
                        prefs(activity).edit().putBoolean(RATED, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.rateUrlPrefix) + packageName)));
                    }
                })
                .setNegativeButton("Later", null)
                .create();
    }
}
