/*
 * A process-wide atomic counter, so calls from any thread get distinct codes; the first is 1.
 */
package com.pelvelix.apv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
