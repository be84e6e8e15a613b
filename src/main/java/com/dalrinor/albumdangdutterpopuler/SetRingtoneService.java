/*
 * Runs each request on IntentService's worker thread, one request at a time. onHandleIntent reads
 * the item, folder and type extras, then opens the track's bytes through openTrack. It inserts a
 * media store row whose flags and folder follow the type, streams the bytes into that row and
 * makes the row's uri the type's default. The cache service stays bound from onCreate to
 * onDestroy, so openTrack can ask it for a downloaded copy. Every path ends in exactly one
 * broadcast: RINGTONE_SET on success, or ERROR with a localised message naming the track.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default sound of a RingtoneManager type (RINGTONE_TYPE): adds the
 * AUDIO_ITEM to the media store in the shared folder for that type, copies it there from the
 * assets' AUDIO_FOLDER or from the audio cache, and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and broadcast actions are PREFIX plus a suffix, e.g. PREFIX + "ERROR". Senders
	 * and receivers must use the same full strings.
	 */
	private static final String PREFIX = "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.";

	private final AudioService.CacheConnection cacheConnection = new AudioService.CacheConnection();

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent without a type extra sets the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// try-with-resources accepts a null resource and simply does not close it, so the null
		// check can sit inside the block.
		try (InputStream in = openTrack(item, folder)) {
			if (in == null) {
				broadcastError(getString(R.string.unable_to_set_track_not_downloaded, item.title));
				return;
			}
			// The display name is the url's last path segment, e.g. "a/b/t.wav" gives "t.wav".
			// Before Android 10 it is also the file name.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// At most one of the three flags is true. A type other than these three leaves all
			// three false, while folderFor still picks the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The media store places the file in the type's shared folder; before Android 10 the
			// app names the path itself.
			String folderName = folderFor(type);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folderName);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
			}
			ContentResolver resolver = getContentResolver();
			// insert returns null when the provider refuses the row. That is reported as failing
			// to set the sound, not as a missing download.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				broadcastError(getString(R.string.unable_to_set_track_as_sound, item.title));
				return;
			}
			// Copies in 8192-byte chunks until read returns -1. The output is closed, and so
			// flushed, before its uri becomes the default.
			try (OutputStream to = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					to.write(buffer, 0, n);
				}
			}
			// Storing a default system sound needs the write-settings permission. Without it this
			// throws SecurityException, which the catch below turns into the error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent set = new Intent(PREFIX + "RINGTONE_SET");
			// Every category on an intent must be listed in a receiver's filter, so receivers must
			// declare CATEGORY_DEFAULT to match.
			set.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(set);
		} catch (IOException | SecurityException e) {
			broadcastError(getString(R.string.unable_to_set_track_as_sound, item.title));
		}
	}

	/**
	 * The bundled file, or the downloaded one; null when the cache has none.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// Bundled items are read from assets at folder/url, e.g. folder "f" and url "t.wav" give
		// "f/t.wav".
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + item.url);
		}
		// The cache service's connection arrives on the main thread, so it is waited for here.
		File cached = cacheConnection.cachedFile(item, 5000);
		// A null here is reported by onHandleIntent as "not downloaded".
		return (cached != null) ? new FileInputStream(cached) : null;
	}

	/**
	 * The same name serves as RELATIVE_PATH and, before Android 10, as the public directory.
	 * Anything other than notification or alarm goes to ringtones.
	 */
	private static String folderFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private void broadcastError(String message) {
		Intent error = new Intent(PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// This key is not built from PREFIX, so receivers read it under its own full name.
		error.putExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE", message);
		sendBroadcast(error);
	}
}
