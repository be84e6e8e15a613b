/*
 * Runs downloads one at a time on the IntentService worker thread, streaming each HTTP response
 * into its file and reporting through broadcasts. A cancel passes through two places.
 * onStartCommand, on the main thread, marks the URI in a shared set as soon as the CANCEL arrives,
 * and the copy loop checks that set between buffers. The CANCEL intent itself is queued behind
 * earlier requests, so when its turn comes in onHandleIntent it only clears the mark, after any
 * download it was aimed at has stopped.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request after another, sending ACCEPT_HEADER
 * as the Accept header. It broadcasts DOWNLOADING with PROGRESS (percent, or 0 when the length is
 * unknown), then DOWNLOADED, CANCELLED, or ERROR with ERROR_MESSAGE; each broadcast carries the
 * request's extras. A file already at TO_PATH is kept, and counts as downloaded, unless OVERWRITE
 * is set. A response whose type is in UNACCEPTABLE_MIME_TYPES is an error. A CANCEL for FROM_URI
 * stops that URI's download, running or waiting; no partial file is left.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.dalrinor.albumdangdutterpopuler.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.dalrinor.albumdangdutterpopuler.extra.";

    /**
     * Holds the URIs with a cancel pending; it is written on the main thread and read on the
     * worker, hence synchronized, and as a set, repeated cancels for one URI leave a single mark.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, for the running download to see; it is cleared in its own turn,
     * once the downloads queued before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uriString = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uriString);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file is reported as done at 100 without any network access.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", 100, null);
            return;
        }
        OutputStream out = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uriString).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                // Failing here, before the output file is opened, leaves out null, so the catch
                // does not delete whatever is already at TO_PATH.
                if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the part before any parameters is compared: a type of "text/html;
                // charset=UTF-8" is matched as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and then only the opening 0 is
                // broadcast.
                long length = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                out = new FileOutputStream(file);
                broadcast(intent, "DOWNLOADING", 0, null);
                byte[] buffer = new byte[8192];
                long done = 0;
                int progress = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a stalled read delays the cancel, and a
                    // read that hits the end skips the check and the download completes.
                    if (cancelled.contains(uriString)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED", progress, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Broadcasts only when the whole percent changes: with a length of 1,000,000
                    // and full buffers, 8192 bytes give 0 and send nothing, and 16,384 bytes give
                    // 1, so there is at most one broadcast per percent.
                    if (length > 0 && done * 100 / length != progress) {
                        progress = (int) (done * 100 / length);
                        broadcast(intent, "DOWNLOADING", progress, null);
                    }
                }
                out.close();
            } finally {
                // Runs on success, cancel and error alike, releasing the connection.
                connection.disconnect();
            }
            broadcast(intent, "DOWNLOADED", 100, null);
        } catch (IOException e) {
            // out is non-null only once the file was opened, so a partial file is removed, while
            // an older file is left when the failure came earlier.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
            broadcast(intent, "ERROR", 0, e.toString());
        }
    }

    private void broadcast(Intent request, String status, int progress, String error) {
        // The action ends with the status, so a receiver can filter for DOWNLOADED, CANCELLED,
        // ERROR or DOWNLOADING alone.
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FROM_URI and TO_PATH included, so a receiver can tell which
        // download this is.
        intent.putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS", progress);
        if (error != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
