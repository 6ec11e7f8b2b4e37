/*
 * Checks the track-info dialog that the list screen opens from a context item. A stream row and a
 * file row are added to the playlist, and a synthetic item carrying the row position is handed to
 * onContextItemSelected. The test then reads the latest dialog's text views, treating hidden ones
 * as null. Stream figures come from PodcastHost's 7.html and file tags from
 * ShadowMediaMetadataRetriever.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTest {
    /**
     * PodcastHost's /7.html reply, 12,1,30,100,8,128,Live Song, is where the expected 12
     * listeners, 30 peak, 8 unique, 128 kbps and Live Song come from.
     */
    private static final String STREAM = "http://radio23871.example.com:8000/stream";
    private static final String FILE = "/sdcard/Music/clip.mp3";

    /** The list screen with a stream row (3) and a file row (4) after the feed's episodes. */
    private Podcast23871 openListWithRows() {
        Podcast23871 list = openList();
        // Both rows go into the static current playlist after the three feed episodes that
        // openList loaded, hence positions 3 and 4.
        for (String uri : new String[] {STREAM, FILE}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.title = uri.equals(STREAM) ? "Radio" : "Clip";
            item.description = "About " + item.title;
            item.type = uri.equals(STREAM) ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
            Podcast23871_PlaylistManager.getCurrentPlaylist().items.add(item.build());
        }
        return list;
    }

    /** Chooses the GET_TRACK_INFO context item for a row, and returns the dialog it ends in. */
    private Dialog chooseTrackInfo(Podcast23871 list, int position) {
        // Row 0 only supplies a real ContextMenu to add to. The item's group is 6 and the position
        // travels as its item id, so the row used here does not pick the track.
        list.onContextItemSelected(contextMenu(row(list, 0)).add(6, position, 0, "Track info"));
        // Runs what the selection posted to the main thread, so the dialog exists before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamRowShowsTheShoutcastFigures() {
        Dialog dialog = chooseTrackInfo(openListWithRows(), 3);
        // The dialog's lines are joined with the platform separator, so the expected text uses it
        // too.
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Live Song", text(dialog, R.id.title_text));
        String figures = text(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Server is online" + eol + "12 listeners (8 unique)"));
        assertTrue(figures, figures.contains("Peak listeners: 30") && figures.endsWith("Bitrate: 128 kbps"));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void fileRowShowsItsTags() {
        // Metadata is keyed by this exact path, so the tags reach the dialog only when the
        // retriever is given the same string.
        DataSource source = DataSource.toDataSource(FILE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = chooseTrackInfo(openListWithRows(), 4);
        assertEquals("Clip", text(dialog, R.id.title_text));
        assertEquals("Ann Host", text(dialog, R.id.artist_text));
        assertEquals("Clips", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("About Clip", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void failedShoutcastFetchShowsBasicInfoAndIsNotTriedAgain() throws Exception {
        Podcast23871 list = openListWithRows();
        // stop() clears the proxy settings; they are then pointed at local port 9, where the test
        // expects nothing to listen, so the fetch is refused.
        web.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Dialog dialog = chooseTrackInfo(list, 3);
        assertEquals(STREAM, list.lastBadUrl);
        assertTrue(list.trackInfoError.contains("Connection refused"));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        // The server and proxy are back, so a fetch would now succeed. Still seeing no figures
        // shows STREAM was not fetched a second time.
        web.start();
        dialog = chooseTrackInfo(list, 3);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
