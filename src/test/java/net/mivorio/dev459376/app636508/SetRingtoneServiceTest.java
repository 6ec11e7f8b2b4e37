/*
 * Runs SetRingtoneService on hand-built intents and checks the last broadcast it sends. An asset
 * item becomes the default notification sound through a new media row, while a missing file with
 * no folder gives an error broadcast and sets no default. The list screen, given a granted
 * permission answer with no item chosen, must show an error toast and start no ringtone service.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest extends ScreenTest {
    /**
     * Extras and broadcast actions are named by the service's class name plus a dot and a suffix.
     */
    private static final String PREFIX = "net.mivorio.dev459376.app636508.SetRingtoneService.";

    private Intent setAsNotification(AudioItem.Type type, String uri, String folder) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Chime";
        item.type = type;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item.build());
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Built without AndroidHost, handleIntent runs on the test thread, so its broadcasts are
        // already recorded when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; if none was sent, get(-1) throws and the test fails.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void assetBecomesTheNotificationSound() {
        Intent set = setAsNotification(AudioItem.Type.ASSET, "chime.mp3", "sounds");
        assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
        Uri media = set.getData();
        assertTrue(media.toString().startsWith("content://media/external/audio/media/"));
        assertEquals(media, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The test's first insert is the service's media row, which must carry is_notification
        // true.
        assertEquals(Boolean.TRUE, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean("is_notification"));
    }

    @Test
    public void missingAudioOrItemSetsNothing() {
        Intent error = setAsNotification(AudioItem.Type.FILE, "/sdcard/none.mp3", null);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        Podcast23871 list = openList();
        // No item was chosen on this fresh screen before the permission answer, so the list has
        // nothing to pass on to the service.
        list.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(list.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // openList's settle already ran the earlier starts, so whatever is queued here came after
        // it.
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            assertTrue(!start.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }
}
