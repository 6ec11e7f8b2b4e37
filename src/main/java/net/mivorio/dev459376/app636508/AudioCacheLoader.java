/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the private file,
 * decodes it with AudioCacheMap.read and broadcasts the outcome. The file name goes with the
 * answer so receivers can match it to their request.
 */
package net.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's file named by EXTRA_FILENAME and answers LOADED with
 * it in EXTRA_AUDIO_CACHE, or ERROR. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name skips reading, which leaves cache null and produces ERROR.
        if (fileName != null && fileName.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The action suffix follows from cache alone: any non-null map, even an empty one, means
        // LOADED.
        Intent broadcast = new Intent("net.mivorio.dev459376.app636508.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.Keys.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
