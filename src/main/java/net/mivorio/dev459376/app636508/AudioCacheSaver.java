/*
 * Runs on the IntentService worker thread. It takes the map parcelled into the intent, writes it
 * to a private file with AudioCacheMap.write, and broadcasts the result with the file name so the
 * sender can tell which save finished.
 */
package net.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map of EXTRA_AUDIO_CACHE to the app's file named by EXTRA_FILENAME and
 * answers SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.Keys.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.Keys.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // A missing name or map is reported as ERROR without touching any file.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            result = "ERROR";
        } else {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("net.mivorio.dev459376.app636508.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Keys.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
