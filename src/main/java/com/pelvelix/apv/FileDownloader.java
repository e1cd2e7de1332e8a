/*
 * Serves download and cancel intents. A request's URI and timestamp are first checked against the
 * cancel map. The body is then streamed to a .part file with throttled progress broadcasts and
 * renamed into place, and the request ends with a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel
 * intents are recorded in onStartCommand, before the queued requests are handled, so a download
 * loop that is already running sees them. Every broadcast carries the request's URI and cache
 * filename so receivers can match it to their request.
 */
package com.pelvelix.apv;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP one at a time on the IntentService worker thread and reports each step
 * as a local broadcast. A file is written next to its target path and moved there once complete.
 * A cancel action, caught on the main thread, stops the earlier requests for its URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pelvelix.apv.FileDownloader.action.CANCEL";
    static final String BCAST_DOWNLOADING = "com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADING";
    static final String BCAST_PROGRESS = "com.pelvelix.apv.FileDownloader.broadcast.PROGRESS";
    static final String BCAST_DOWNLOADED = "com.pelvelix.apv.FileDownloader.broadcast.DOWNLOADED";
    static final String BCAST_CANCELLED = "com.pelvelix.apv.FileDownloader.broadcast.CANCELLED";
    static final String BCAST_ERROR = "com.pelvelix.apv.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.pelvelix.apv.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.pelvelix.apv.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.pelvelix.apv.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.pelvelix.apv.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.pelvelix.apv.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pelvelix.apv.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.pelvelix.apv.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.pelvelix.apv.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvelix.apv.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.pelvelix.apv.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.pelvelix.apv.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.pelvelix.apv.extra.ERROR_MESSAGE";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * Time of the latest cancel per URI. Requests for the URI made at or before it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay within the app's process, and the manager must exist before
        // onHandleIntent sends anything, which onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
        // download, so recording the cancel here lets that running loop stop. With no timestamp
        // extra, the cancel covers every request made up to now.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // cancels are handled in onStartCommand
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any recorded cancel for its URI cancels
        // it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final File file = new File(path);
        if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(newBroadcast(BCAST_CANCELLED, intent));
            return;
        }
        // An existing target file is reported as downloaded with no network access unless
        // overwrite is asked for.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastDownloaded(intent, path);
            return;
        }
        Intent downloading = newBroadcast(BCAST_DOWNLOADING, intent);
        downloading.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(downloading);
        // Data goes to path + ".part", so the target path receives data only through the final
        // rename.
        final File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an IOException, handled below as an error.
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            // Parameters and case are dropped before the check: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing type becomes "".
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as the
            // total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast, since now - 0
            // is far above 500.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            int count;
            try {
                byte[] buffer = new byte[16384];
                // The cancel check comes after a read, so on cancel the loop exits holding a chunk
                // that is never written, and count is not -1.
                while ((count = in.read(buffer)) != -1 && !isCancelled(uri, timestamp)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        Intent progress = newBroadcast(BCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_TO_PATH, path);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                // Both streams close on every exit, including a write failure that goes on to the
                // catch.
                out.close();
                in.close();
            }
            if (count != -1) { // cancelled before the end
                partFile.delete();
                broadcastManager.sendBroadcast(newBroadcast(BCAST_CANCELLED, intent));
                return;
            }
            // renameTo returns false rather than throwing, so its failure is turned into an
            // IOException to reach the error path.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to move the download to " + path);
            }
            broadcastDownloaded(intent, path);
        } catch (IOException e) {
            partFile.delete();
            Intent error = newBroadcast(BCAST_ERROR, intent);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel stamped at or after the request wins. A cancel at 1000 stops requests stamped
        // 900 or 1000 but not 1100, so a request made after a cancel still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastDownloaded(Intent request, String path) {
        Intent result = newBroadcast(BCAST_DOWNLOADED, request);
        result.putExtra(EXTRA_TO_PATH, path);
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast picks the Parcelable overload of putExtra, since getParcelableExtra is generic;
        // a missing extra is passed on as null.
        result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcastManager.sendBroadcast(result);
    }

    /**
     * A broadcast of the action carrying the request's URI and cache filename.
     */
    private static Intent newBroadcast(String action, Intent request) {
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        bcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return bcast;
    }
}
