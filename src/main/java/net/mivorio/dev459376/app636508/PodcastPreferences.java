/*
 * Hosts the podcast settings screen. onCreate inflates the layout, places a
 * PodcastPreferencesFragment in its content container and sets up the toolbar with an up button
 * that finishes the activity. The static getDefaultPlayMode reads the chosen play mode from the
 * default shared preferences for callers elsewhere.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /** Preference key for default play mode */
    private static final String PREF_KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    protected Toolbar toolbar;

    public PodcastPreferences() {
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if( prefs != null )
        {
            // STREAM is used when the key is missing. A stored string that is not a PlayMode name
            // makes valueOf throw IllegalArgumentException.
            playMode = PlayMode.valueOf(prefs.getString(
                PREF_KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));
        }

        return( playMode );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.podcast_preferences_layout);

        // Using replace rather than add means the container holds a single fragment even when the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
            new PodcastPreferencesFragment()).commit();

        // Load the action bar
        toolbar = (Toolbar) findViewById( R.id.toolbar );
        // Without a toolbar in the layout, getSupportActionBar returns whatever action bar the
        // theme provides, or null, which the check below handles.
        if (toolbar != null) {
            setSupportActionBar( toolbar );
        }
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
            actionBar.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The home button closes the screen; the item is still passed to super.
        if( item.getItemId() == android.R.id.home )
        {
            finish();
        }
        return( super.onOptionsItemSelected( item ) );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // AdLoader is told about the stop only after super.onStop has run.
        AdLoader.onActivityStopped( this );
    }
}
