/*
 * The work runs on the IntentService worker thread, one intent at a time. copyTrack writes the
 * file first. The media store then records it with exactly one of the ringtone, notification or
 * alarm flags set, and its new row URI becomes the system default for that type. Any IOException
 * along the way, including a refused insert, swaps the success broadcast for BROADCAST_ERROR. Only
 * one of the two broadcasts is ever sent per intent.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound: copies it to the
 * matching folder of external storage, adds it to the media store and makes it the default, then
 * reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is built on this prefix, and callers rely on the full
     * strings, as the screen test shows.
     */
    private static final String PREFIX = "com.pelvelix.apv.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as success and is replaced only inside the catch. Only IOException is
        // turned into BROADCAST_ERROR.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            File file = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags matches a known type. An unknown type gives all three
            // false, and copyTrack then puts the file in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider takes no row. Raising an IOException here
            // sends that case down the same error broadcast as a failed copy.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // This writes a system setting, which is why the screen gets write-settings access
            // before it starts this service.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        // A receiver's IntentFilter matches only if it lists every category of the intent, so
        // receivers must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies a bundled asset from the playlist's asset folder, or downloads a remote track, into
     * the public Ringtones, Notifications or Alarms folder.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // For example, TYPE_ALARM gives Alarms, TYPE_NOTIFICATION gives Notifications, and any
        // other value gives Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked. If the folder is missing, FileOutputStream throws
        // FileNotFoundException, which is an IOException and ends in BROADCAST_ERROR.
        dir.mkdirs();
        // The name is the URL's last segment: a remote ".../audio/morning-walk.ogg" becomes
        // "morning-walk.ogg", and an asset url such as "chime.ogg" stays as it is. A file with
        // that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // An asset is read from folder + "/" + url, for example "Audio528593/chime.ogg". The input
        // is opened before the output file, so a failed open creates no file.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
        try {
            // The nested finally blocks close the output first, then the input, and the input is
            // closed even when the output file cannot be created.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, and only the count bytes just read are
                // written, so a short last chunk is copied exactly.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
