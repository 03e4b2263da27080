/*
 * Tests a cache's map-like calls and its removal of entries left unused. The first test relies on
 * put returning the previous value (null for a new key) and on toString listing only the keys. The
 * second test polls size until the cleanup has emptied the cache.
 */
package oracle.cluster.jwc.tomcat.utl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * JWCCache: its map operations and the cleanup of the items left unused.
 */
class JWCCacheTest {

    @Test
    void cacheHoldsItemsUntilRemoved() {
        JWCCache<String, Integer> cache = new JWCCache<>(null, 0);
        assertNull(cache.put("one", 1));
        assertEquals(1, cache.put("one", 11));
        cache.put("two", 2);
        assertEquals(11, cache.get("one"));
        assertEquals(2, cache.size());
        cache.remove("one");
        assertNull(cache.get("one"));
        // After removing "one", only the key "two" remains, so the expected text is just that key
        // in brackets.
        assertEquals("[two]", cache.toString());
    }

    @Test
    void unusedItemIsDroppedAfterTheInvalidationTime() throws InterruptedException {
        JWCCache<String, Integer> cache = new JWCCache<>("cache-cleanup", 1);
        cache.put("one", 1);
        // The loop stops as soon as the cache is empty and waits at most 300 × 100 ms = 30 s, so a
        // slow cleanup does not fail the test early.
        for (int wait = 0; wait < 300 && cache.size() > 0; wait++) {
            Thread.sleep(100);
        }
        assertEquals(0, cache.size());
    }
}
