/*
 * Applies the user-selected theme. setActivityTheme maps the "theme" preference to a style
 * resource. regenerateActivityStack relaunches the current activity on top of a fresh
 * NodeListActivity. The register and unregister helpers attach a SettingsActivity, as its own
 * listener, to changes in the default shared preferences. Themes set with setTheme only affect
 * views inflated afterwards, so setActivityTheme belongs before the activity builds its layout.
 */
package pl.ixmevan.remote.view;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.ixmevan.remote.NodeListActivity;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.SettingsActivity;

public class ThemeUtils {

    public static void setActivityTheme(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference is stored as a string and defaults to "0". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String themeIdentifier = prefs.getString("theme", "0");
        int theme = Integer.valueOf(themeIdentifier);
        switch (theme) {
            case 1:
                activity.setTheme(R.style.Theme_DarkBlue);
                break;
            case 2:
                activity.setTheme(R.style.Theme_DarkGray);
                break;
            case 3:
                activity.setTheme(R.style.Theme_Blues);
                break;
            case 4:
                activity.setTheme(R.style.Theme_BlackWhite);
                break;

            case 5:
                activity.setTheme(R.style.Theme_Pink);
                break;
            case 6:
                activity.setTheme(R.style.Theme_Mint);
                break;
            case 7:
                activity.setTheme(R.style.Theme_DarkViolet);
                break;
            case 8:
                activity.setTheme(R.style.Theme_Lightgray);
                break;
            case 9:
                activity.setTheme(R.style.Theme_MidGray);
                break;
            case 10:
                activity.setTheme(R.style.Theme_BlackCyan);
                break;
            // Value 0 and any number outside 1 to 10 use the default theme.
            default:
                activity.setTheme(R.style.Theme_Default);
                break;
        }
    }

    public static void regenerateActivityStack(Activity activity) {
        // Builds a back stack of NodeListActivity under a new launch of this activity's own
        // intent, so the relaunched screen is inflated with the current theme and Back leads to
        // the node list.
        TaskStackBuilder.create(activity)
                .addNextIntent(new Intent(activity, NodeListActivity.class))
                .addNextIntent(activity.getIntent())
                .startActivities();
    }

    /**
     * Pair each call with unregisterThemeChanges on the same activity so it stops receiving
     * changes.
     */
    public static void registerThemeChanges(SettingsActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .registerOnSharedPreferenceChangeListener(activity);
    }

    public static void unregisterThemeChanges(SettingsActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(activity);
    }

}
