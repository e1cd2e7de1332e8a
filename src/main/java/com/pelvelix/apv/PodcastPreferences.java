/*
 * getPlayerType returns STREAM whatever context it is given.
 */
package com.pelvelix.apv;

import android.content.Context;

/**
 * Player preferences of the app; there is one player type, the stream player.
 */
public class PodcastPreferences {

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
