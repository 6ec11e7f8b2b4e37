/*
 * Opens PodcastPreferences from the list screen's preferences item and checks its toolbar and the
 * DEFAULT_PLAY_MODE list preference. Choosing the preference's second entry value must switch
 * getDefaultPlayMode to DOWNLOAD, so an episode's play button then starts a download with autoplay
 * instead of a PLAY. The last test checks that home closes the screen.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest extends ScreenTest {

    /**
     * The activity is built from the intent the list screen actually started, so it receives
     * whatever that menu item sends.
     */
    private PodcastPreferences openPreferences() {
        Podcast23871 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
    }

    @Test
    public void downloadModeChosenHereMakesTheEpisodeDownload() {
        PodcastPreferences preferences = openPreferences();
        assertEquals("Preferences", ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // STREAM is the value before any choice is made.
        assertEquals("STREAM", playMode.getValue());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        // The second entry value is the one getDefaultPlayMode must read back as DOWNLOAD.
        playMode.setValue(playMode.getEntryValues()[1].toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        Podcast23871_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        // In download mode, play must start a FileDownloader for track 2's URI with AUTOPLAY true.
        Intent download = nextStart("FileDownloader");
        assertEquals(Podcast23871_PlaylistManager.getCurrentPlaylist().getUri(2),
                download.getStringExtra("net.mivorio.dev459376.app636508.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("net.mivorio.dev459376.app636508.extra.AUTOPLAY", false));
    }

    @Test
    public void homeClosesTheScreen() {
        PodcastPreferences preferences = openPreferences();
        // The toolbar must show a navigation icon and the action bar must have DISPLAY_HOME_AS_UP
        // set before home can be clicked.
        assertNotNull(((Toolbar) preferences.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue((preferences.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }
}
