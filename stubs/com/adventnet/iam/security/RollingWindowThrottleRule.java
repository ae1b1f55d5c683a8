// Stands in for the maker's security framework (com.adventnet.iam.security): at most `limit`
// requests per key in any rolling window; a key that goes over is blocked for the block duration.
package com.adventnet.iam.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RollingWindowThrottleRule extends ThrottleRule {

	// Shared by all rule objects: providers build new rules on each request.
	private static final Map<String, Deque<Long>> HITS = new ConcurrentHashMap<String, Deque<Long>>();
	private static final Map<String, Long> BLOCKED_UNTIL = new ConcurrentHashMap<String, Long>();

	private final long windowMillis;
	private final int limit;
	private final long blockMillis;

	/** Durations as a number and a unit: s, m, h (e.g. "1m", "5m"). */
	public RollingWindowThrottleRule(String window, int limit, String blockDuration) {
		this.windowMillis = toMillis(window);
		this.limit = limit;
		this.blockMillis = toMillis(blockDuration);
	}

	@Override
	boolean hit(String key, long now) {
		String counter = key + "|" + windowMillis + "|" + limit;
		Long blockedUntil = BLOCKED_UNTIL.get(counter);
		if (blockedUntil != null && blockedUntil > now) {
			return false;
		}
		Deque<Long> hits = HITS.computeIfAbsent(counter, k -> new ArrayDeque<Long>());
		synchronized (hits) {
			while (!hits.isEmpty() && hits.peekFirst() <= now - windowMillis) {
				hits.pollFirst();
			}
			if (hits.size() >= limit) {
				BLOCKED_UNTIL.put(counter, now + blockMillis);
				return false;
			}
			hits.addLast(now);
			return true;
		}
	}

	private static long toMillis(String duration) {
		long n = Long.parseLong(duration.substring(0, duration.length() - 1));
		switch (duration.charAt(duration.length() - 1)) {
			case 's': return n * 1000L;
			case 'm': return n * 60000L;
			case 'h': return n * 3600000L;
			default: throw new IllegalArgumentException("Unknown duration " + duration);
		}
	}
}
