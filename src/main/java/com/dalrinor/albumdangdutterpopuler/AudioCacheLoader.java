/*
 * A background service that loads the saved audio cache map for a given file name and announces
 * the result by broadcast. Intents are handled one at a time on the IntentService worker thread.
 * The receiver tells success from failure by the action's LOADED or ERROR suffix and matches the
 * request by the FILENAME extra.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file named in FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR when the file can't be read, with the FILENAME. A file not yet saved
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
        AudioCacheMap map;
        // try-with-resources closes the stream whether reading succeeds or fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // A missing file counts as success, giving an empty map.
            map = new AudioCacheMap();
        } catch (IOException e) {
            // Null marks failure: it selects ERROR below, and it is what the AUDIO_CACHE extra
            // then carries.
            map = null;
        }
        Intent broadcast = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        // Receivers whose intent filters list the default category match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
        broadcast.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
