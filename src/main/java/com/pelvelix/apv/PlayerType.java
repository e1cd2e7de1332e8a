/*
 * Has one value, so STREAM is the only player type callers can ask for.
 */
package com.pelvelix.apv;

/**
 * The kind of player the screens ask AudioService for.
 */
public enum PlayerType {
	STREAM
}
