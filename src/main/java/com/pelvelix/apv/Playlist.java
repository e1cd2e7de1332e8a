/*
 * Keeps the items in one list with an index that starts at -1 for an empty list and 0 otherwise,
 * and moves the index with wraparound in both directions. PlaylistBuilder turns parallel resource
 * arrays into items. PlaylistExpander does the same but fetches each feed entry's RSS and adds its
 * enclosures, and it can be cancelled from another thread between entries and XML events.
 * PlaylistLoader writes the fields, index and items as JSON with a save time and restores them;
 * load must come before readPlaylist, which reads the JSON that load kept.
 */
package com.pelvelix.apv;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of audio items with a current position and the user's play modes. It is built
 * from a screen's track arrays (PlaylistBuilder), expanded with podcast feeds (PlaylistExpander)
 * or read back from a saved file (PlaylistLoader). Its folder, the name up to the first '/',
 * names the assets folder of its asset items.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AddReason { MANUAL }

	public enum PlaylistSource { AUTOMATIC }

	/** Track type of a podcast feed entry in the track arrays. */
	private static final String TYPE_FEED = "feed";

	String id;
	String name;
	String folder;
	PlaylistSource source;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	String title;
	String description;
	String author;
	String options;
	private final List<AudioItem> items;
	/**
	 * Stays within the items of a non-empty list, because setCurrentIndex ignores out-of-range
	 * values and the moves wrap.
	 */
	private int index;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		this.index = items.isEmpty() ? -1 : 0;
	}

	/** True if the track arrays name a podcast feed, so the playlist is expanded by a manager. */
	static boolean matchesResources(Context context, int typesRes, int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		// Pairs up the two arrays only as far as the shorter one, so a feed type beyond the end of
		// the files array is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FEED.equals(types[i])) return true;
		}
		return false;
	}

	static void ensureLoaded() {
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	String getItemUrl(int i) {
		return isValidIndex(i) ? items.get(i).url : null;
	}

	int currentIndex() {
		return index;
	}

	AudioItem currentItem() {
		return getItem(index);
	}

	void setCurrentIndex(int i) {
		if (isValidIndex(i)) index = i;
	}

	boolean isCurrentIndex(int i) {
		// -1 is never current, so a caller passing -1 for "not found" gets false even when the
		// empty playlist's index is -1.
		return i != -1 && i == index;
	}

	void previous() {
		// Wraps backward: on 3 items, index 0 goes to 2, and so does any index below 0.
		if (!items.isEmpty()) index = (index <= 0 ? items.size() : index) - 1;
	}

	void advance(AddReason reason) {
		// Wraps forward: on 3 items, index 2 goes to 0.
		if (!items.isEmpty()) index = (index + 1) % items.size();
	}

	/** Shuffles the order; the current item stays the current one. */
	void shuffle() {
		final AudioItem current = currentItem();
		Collections.shuffle(items);
		// indexOf finds the remembered item in its new place; on an empty list current is null and
		// the index stays -1.
		if (current != null) index = items.indexOf(current);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url never matches, not even an item whose url is null.
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	/** The same logical playlist: same id. */
	boolean isSameAs(Playlist other) {
		// Two playlists without ids are never the same, not even a playlist and itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance. */
	boolean matches(Playlist other) {
		return this == other;
	}

	private static AudioItem newItem(String type, String file, String title, String description) {
		// The type is upper-cased to an AudioSource name, so "remote" gives REMOTE; any other
		// type, "feed" included, makes valueOf throw IllegalArgumentException.
		return new AudioItem(file, title, description, AudioSource.valueOf(type.toUpperCase(Locale.US)));
	}

	/** Builds a playlist with one item per entry of a screen's track arrays. */
	public static class PlaylistBuilder {
		String name;
		String id;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
			final Resources res = context.getResources();
			final String[] fileArray = res.getStringArray(files);
			final String[] titleArray = res.getStringArray(titles);
			final String[] descriptionArray = res.getStringArray(descriptions);
			final String[] typeArray = res.getStringArray(types);
			// The titles, descriptions and types arrays must be at least as long as the files
			// array, or the loop throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < fileArray.length; i++) {
				items.add(newItem(typeArray[i], fileArray[i], titleArray[i], descriptionArray[i]));
			}
			return this;
		}

		Playlist build() {
			// The list is copied, so adding to this builder after build leaves the built playlist
			// unchanged.
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			// folder is the name up to the first '/': "music/rock" gives "music", and "music"
			// gives itself.
			playlist.folder = name == null ? null : name.split("/", 2)[0];
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the track arrays, replacing each podcast feed entry by the feed's
	 * episodes, fetched over HTTP. A feed that cannot be fetched adds no items.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		String title;
		String description;
		String author;
		String options;
		/**
		 * volatile so that a cancel from another thread is seen by the loops in expand and addFeed
		 * at their next check.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		PlaylistExpander(String id, String name) {
			super(null);
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before expansion starts adds nothing and keeps the state CANCELLED.
			if (state == PlaylistLoader.LoadState.CANCELLED) return this;
			state = PlaylistLoader.LoadState.RUNNING;
			// Non-feed entries become items directly, while each feed entry is fetched in turn on
			// the calling thread, so this call blocks for network I/O.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (TYPE_FEED.equals(types[i])) {
					addFeed(files[i]);
				} else {
					items.add(newItem(types[i], files[i], titles[i], descriptions[i]));
				}
			}
			// A cancel during the loop keeps CANCELLED instead of DONE, and the items added so far
			// stay in the builder.
			if (!isCancelled()) state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		/** Adds one remote item per feed item with an enclosure. */
		private void addFeed(String feedUrl) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				final InputStream in = connection.getInputStream();
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				// text holds the latest text event and is cleared at each start tag, so an end tag
				// sees only the last text since the most recent start tag.
				String text = null, itemTitle = null, itemDescription = null, itemUrl = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						text = null;
						if ("item".equals(parser.getName())) {
							inItem = true;
							// Cleared for each item so that a title or url cannot carry over from
							// the previous item.
							itemTitle = itemDescription = itemUrl = null;
						} else if (inItem && "enclosure".equals(parser.getName())) {
							// If an item has several enclosures, the last one's url is kept.
							itemUrl = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText().trim();
					} else if (event == XmlPullParser.END_TAG && inItem) {
						if ("title".equals(parser.getName())) {
							itemTitle = text;
						} else if ("description".equals(parser.getName())) {
							itemDescription = text;
						} else if ("item".equals(parser.getName())) {
							inItem = false;
							// An item without an enclosure url adds nothing.
							if (itemUrl != null) items.add(new AudioItem(itemUrl, itemTitle, itemDescription, AudioSource.REMOTE));
						}
					}
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) connection.disconnect();
			}
		}

		@Override
		Playlist build() {
			// The builder's fields are set first, then the feed-level title, description, author
			// and options, which stay null unless set on the expander.
			final Playlist playlist = super.build();
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.options = options;
			return playlist;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to a file in the app's files folder, stamped with the save time, and
	 * loads it back: load reads the file and its time stamp, readPlaylist makes the playlist.
	 */
	public static class PlaylistLoader {

		enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoadState loadState = LoadState.PENDING;
		/**
		 * Milliseconds since the epoch of the last save, taken from the saved file on load.
		 */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the whole file into memory, then parses it. The parsed JSON is kept for
		 * readPlaylist, which fails with NullPointerException if load never succeeded.
		 */
		void load(Context context, String filename) throws IOException {
			loadState = LoadState.RUNNING;
			try {
				final StringBuilder text = new StringBuilder();
				final char[] buffer = new char[4096];
				try (FileInputStream in = context.openFileInput(filename);
						Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
				}
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException e) {
				fail();
				// JSON errors are wrapped so callers handle a single exception type; the state
				// becomes FAILED first.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			done();
		}

		Playlist readPlaylist(Context context) throws IOException {
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				final JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					// Absent fields come back as null through optString's fallback, while a
					// missing or unknown source throws and is rethrown as IOException.
					items.add(new AudioItem(o.optString("url", null), o.optString("title", null),
							o.optString("description", null), AudioSource.valueOf(o.getString("source"))));
				}
				playlist = new Playlist(items);
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.folder = json.optString("folder", null);
				// The key is absent when the source was null at save time, since JSONObject.put
				// with a null value removes the key.
				playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// An out-of-range saved index is ignored, leaving -1 for an empty list or 0
				// otherwise.
				playlist.setCurrentIndex(json.getInt("index"));
				return playlist;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		void save(Context context, String filename) throws IOException {
			// playlist must already be set, by PlaylistLoader(Playlist) or an earlier
			// readPlaylist; otherwise a NullPointerException escapes the catch below.
			loadState = LoadState.RUNNING;
			try {
				final JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("source", playlist.source == null ? null : playlist.source.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("index", playlist.index);
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("source", item.source.name()));
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
						Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
					writer.write(o.toString());
				}
				// Read back from the object so the field equals the stamp written to the file.
				timestamp = o.getLong("timestamp");
			} catch (IOException | JSONException e) {
				fail();
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			done();
		}

		private void fail() {
			// A CANCELLED state set by a caller stays, whatever the outcome of load or save.
			if (loadState != LoadState.CANCELLED) loadState = LoadState.FAILED;
		}

		private void done() {
			if (loadState != LoadState.CANCELLED) loadState = LoadState.DONE;
		}

		boolean isPending() {
			return loadState == LoadState.PENDING;
		}

		boolean isRunning() {
			return loadState == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}
	}
}
