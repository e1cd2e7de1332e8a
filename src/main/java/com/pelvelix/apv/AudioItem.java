/*
 * Describes a playlist entry by URL, title, description and AudioSource; the source decides
 * whether the entry is an asset, can be cached or shows its URL. Only url, title, description and
 * source go through a Parcel, in that order. An item rebuilt from a Parcel therefore has null
 * artist, album and year.
 */
package com.pelvelix.apv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a playlist. An asset's url is its file name under the playlist folder;
 * two items are the same track when their urls are equal.
 */
public class AudioItem implements Parcelable {
	String title;
	String description;
	String url;
	/** Read by the screens' track info and share text; no track data sets them. */
	String artist;
	String album;
	String year;
	AudioSource source;

	AudioItem(String url, String title, String description, AudioSource source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty() {
		return new AudioItem("", "", "", AudioSource.ASSET);
	}

	boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	/** Only remote files can be downloaded to the cache. */
	boolean isCacheable() {
		return source == AudioSource.REMOTE;
	}

	/** Remote files and streams have a URL worth showing; assets do not. */
	boolean showsUrl() {
		return source != AudioSource.ASSET;
	}

	boolean isSameTrack(AudioItem other) {
		// A null url never matches, so two items without a url are not the same track.
		return other != null && url != null && url.equals(other.url);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// source must not be null here. Its name is written and read back with valueOf.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes, which matches the constructor's
			// url, title, description, source.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioSource.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
