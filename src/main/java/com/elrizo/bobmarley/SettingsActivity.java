/*
 * Shows a SettingsFragment filling the activity's content view; the fragment inflates its
 * preference screen from R.xml.preferences.
 */
package com.elrizo.bobmarley;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: whether a downloaded track plays as soon as its download has finished.
 */
public class SettingsActivity extends AppCompatActivity {
    /** The preference key, read by the player when it starts a download. */
    static final String AUTOPLAY = "autoplay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is passed through, so a non-null key shows only that sub-screen of the XML.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
