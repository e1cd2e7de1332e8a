/*
 * Repeats a task on the main looper every 500 ms. start posts tick, tick runs the task and reposts
 * itself, and stop clears the flag and removes the pending tick.
 */
package com.pelvelix.apv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts blinking; a second start while running changes nothing.
	 */
	public void start() {
		if (running) return;
		running = true;
		// The first run comes one interval after start, not at once.
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
