/*
 * Tells apart the three origins of an audio item; only LIVE is live.
 */
package com.pelvelix.apv;

/**
 * Where an audio item comes from: a file bundled in the assets, a remote file, or a live stream.
 */
public enum AudioSource {
	ASSET, REMOTE, LIVE;

	boolean isLive() {
		return this == LIVE;
	}
}
