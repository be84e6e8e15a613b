/*
 * A background service that saves an audio cache map, received as a parcelable extra, to a private
 * app file and reports the outcome by broadcast. Requests run one at a time on the IntentService
 * worker thread, so saves to the same file never interleave. The SAVED or ERROR suffix on the
 * action gives the outcome, and FILENAME names the request.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map handed in AUDIO_CACHE to the app's file named in FILENAME, then broadcasts
 * SAVED, or ERROR when the file can't be written, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.dalrinor.albumdangdutterpopuler.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier contents of the file, and try-with-resources closes
        // the stream afterwards.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.writeTo(out);
        } catch (IOException e) {
            // Only the result string changes; the broadcast is sent either way.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
