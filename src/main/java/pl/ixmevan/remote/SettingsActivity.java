package pl.ixmevan.remote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.ixmevan.remote.view.ThemeUtils;

/**
 * Edits the default preferences: theme, only_menu and keep_screen_on. A theme change rebuilds the
 * activities so they take the new theme.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which builds the list's views.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeUtils.registerThemeChanges(this);
    }

    @Override
    protected void onPause() {
        ThemeUtils.unregisterThemeChanges(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("theme".equals(key)) {
            ThemeUtils.regenerateActivityStack(this);
        }
    }
}
