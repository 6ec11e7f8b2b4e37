/*
 * Builds the preferences screen from the podcast_preferences XML resource, which is inflated only
 * after super.onCreate has set up the preference manager.
 */
package net.mivorio.dev459376.app636508;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** The app's preferences: the default play mode. */
public class PodcastPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
