/*
 * Hosts one preference fragment that fills the window's content area. The activity adds the
 * fragment, and the fragment builds the preference screens when the support preference library
 * asks for them.
 */
package com.norlerex.charles.cphexcalc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

// SettingsActivity
//
// Shows the calculator's preferences from R.xml.settings. MainActivity reads them back in
// settingsChanged when this activity returns.
//

public class SettingsActivity extends AppCompatActivity {

    /**
     * Values changed here go to the default shared preferences, the same store that
     * MainActivityTest writes before it starts the calculator.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey, as on a first show, makes the top screen of the resource the root.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added once; a recreated activity gets it back from the fragment manager
        if( savedInstanceState == null )
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
