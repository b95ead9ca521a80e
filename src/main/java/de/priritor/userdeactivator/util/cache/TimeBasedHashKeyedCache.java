/*
 * Caches values under the hash of a key object in a concurrent map and stamps each entry with its
 * creation time. get and put work on the entry at the key's hash. Expiry is applied only when
 * removeExpiredEntries runs, which drops entries older than the configured period, and purge
 * empties the map.
 */
package de.priritor.userdeactivator.util.cache;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entries are slotted by the key's hashCode, so two different keys with the same hash share one
 * slot; a lookup only returns a value that was stored under an equal key.
 */
public class TimeBasedHashKeyedCache<K, T> {

	private static final Logger log = LoggerFactory.getLogger(TimeBasedHashKeyedCache.class);

	private final long keepInCachePeriodMs;
	private final ConcurrentMap<Integer, TimestampAndTarget> hashToTargetMap = new ConcurrentHashMap<>();

	public TimeBasedHashKeyedCache(long keepInCachePeriodMs) {
		this.keepInCachePeriodMs = keepInCachePeriodMs;
	}

	/**
	 * A miss, or a slot held by a non-equal key with the same hash, yields empty; the entry's age
	 * is not checked here.
	 */
	public Optional<T> get(K keyObject) {
		return Optional.ofNullable(hashToTargetMap.get(keyObject.hashCode()))
				.filter(timestampAndTarget -> keyObject.equals(timestampAndTarget.getKey()))
				.map(TimestampAndTarget::getTarget);
	}

	public void put(K keyObject, T target) {
		// Replaces any entry at the same hash, even one for a non-equal key, and restarts the age
		// because the timestamp is taken when the entry is created.
		hashToTargetMap.put(keyObject.hashCode(), new TimestampAndTarget(keyObject, target));
	}

	public void removeExpiredEntries() {
		log.debug("Removing expired entries process started, initial cache size: {}", hashToTargetMap.size());

		// removeIf on the values view removes the matching map entries, and ConcurrentHashMap lets
		// get and put run during the sweep.
		hashToTargetMap.values().removeIf(
				timestampAndTarget -> {
					boolean remove = timestampAndTarget.isExpired();
					if (remove) {
						log.debug("Removed from the {}: {}", this.getClass().getSimpleName(), timestampAndTarget.getTarget());
					}

					return remove;
				}
		);

		log.debug("Removing expired entries process completed, cache size: {}", hashToTargetMap.size());
	}

	public void purge() {
		log.debug("Purge process started, initial cache size: {}", hashToTargetMap.size());

		hashToTargetMap.clear();

		log.debug("Purge process completed");
	}

	private class TimestampAndTarget {

		private final long timestamp = System.currentTimeMillis();
		private final K key;
		private final T target;

		public TimestampAndTarget(K key, T target) {
			this.key = key;
			this.target = target;
		}

		public K getKey() {
			return key;
		}

		public boolean isExpired() {
			// With a 600000 ms period, an entry stamped at 1000 is not expired at exactly 601000
			// and is expired from 601001 on.
			return timestamp < System.currentTimeMillis() - keepInCachePeriodMs;
		}

		public T getTarget() {
			return target;
		}

	}

}
