/*
 * Runs one status-page request off the main thread. doInBackground resolves and downloads the
 * page, parses its seven comma-separated fields and records an error code on failure.
 * onPostExecute reports that code first, then delivers the metadata.
 */
package com.pelvelix.apv;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's SHOUTcast server and hands the parsed
 * TrackMetadata to its listener. A failed fetch is reported as -1 and a page without status data
 * as -3, each with the URL the task was run with; then the listener always gets onMetadataLoaded,
 * with TrackMetadata.empty() after an error. A cancelled task reports nothing.
 */
class HtmlFetchTask extends MetadataTask<String, TrackMetadata> {

	interface Listener {
		void onMetadataLoaded(TrackMetadata metadata);
		void onError(String url, int errorCode);
	}

	private static final int ERROR_FETCH = -1;
	private static final int ERROR_NO_STATUS = -3;
	private static final int TIMEOUT_MILLISECS = 15000;

	private final Listener listener;
	private String url;
	private int errorCode;

	HtmlFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		// Kept in a field because onPostExecute reports it with any error.
		url = urls[0];
		String page;
		try {
			page = fetch(new URL(new URL(url), "/7.html"));
		}
		catch (IOException e) {
			errorCode = ERROR_FETCH;
			return null;
		}
		TrackMetadata metadata = parse(page);
		if (metadata == null) errorCode = ERROR_NO_STATUS;
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// errorCode stays 0 on success, and onError always comes before onMetadataLoaded on the
		// same task.
		if (errorCode != 0) listener.onError(url, errorCode);
		listener.onMetadataLoaded(metadata != null ? metadata : TrackMetadata.empty());
	}

	private static String fetch(URL pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
		// The server sends the stream itself, not the page, to a client that isn't a browser
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
			in.close();
			// The bytes are decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * The page's text is "current,status,peak,max,unique,bitrate,song" (the song may hold commas);
	 * null when it isn't.
	 */
	private static TrackMetadata parse(String page) {
		// fromHtml drops the page's tags. The limit of 7 leaves later commas in the song, so
		// "12,1,40,100,30,128,Artist, Song" gives the song "Artist, Song".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// Fewer than seven fields, or a non-numeric count caught below, give null, which
		// doInBackground turns into ERROR_NO_STATUS.
		if (fields.length < 7) return null;
		try {
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
