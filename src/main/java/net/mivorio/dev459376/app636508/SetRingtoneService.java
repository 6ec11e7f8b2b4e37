/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the item, folder
 * and sound type from the extras, inserts a media row flagged for that type, copies the audio into
 * it and sets it as the default. The outcome always comes back as a broadcast, so a caller listens
 * for both RINGTONE_SET and ERROR. The input stream is closed whichever way the request ends.
 */
package net.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an episode's audio (the asset in the playlist's folder, the cached download or the local
 * file) into the device's media as a ringtone, notification or alarm sound, and makes it that
 * type's default. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev459376.app636508.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone, and any type that is neither alarm nor
        // notification is named a ringtone in the messages.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

        Intent result;
        InputStream in = null;
        try {
            in = openAudio(item, folder);
            // A missing file is turned into an IOException, so it ends in the same ERROR broadcast
            // as a failed copy, with a message that names the sound type.
            if (in == null) {
                throw new IOException(getString(R.string.unable_to_set_audio_not_found, typeName));
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The display name is the last path segment of the item's URI, so
            // .../audio/episode1.mp3 gives episode1.mp3.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(Uri.parse(item.uri).getPath()).getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The row is inserted before any bytes are written, because the insert supplies the
            // content URI that the copy writes into and that then becomes the default.
            Uri media = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(media);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, media);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.setData(media);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("net.mivorio.dev459376.app636508.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category on a
        // broadcast intent has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** The item's audio, or null where it can't be found. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item == null || item.uri == null) {
            return null;
        }
        if (item.isAsset()) {
            // With folder pod and uri a.mp3, the asset pod/a.mp3 is opened; a null or empty folder
            // opens a.mp3 from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A local file is read from its URI's path, and any other item from the path the audio
        // cache map builds from its URI.
        File file = item.isLocalFile() ? new File(Uri.parse(item.uri).getPath())
                : new File(new AudioCacheMap().createItemPath(item.uri));
        return file.exists() ? new FileInputStream(file) : null;
    }
}
