package oracle.cluster.jwc.tomcat.utl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Cache utility for JWC componets.
 * 
 * All the cache items will be removed in a fixed time if it is not used.
 *
 * @param <K> Key type
 * @param <V> Value type 
 *
 */
public class JWCCache<K, V> {
    
    private static final Log s_log  = LogFactory.getLog(JWCCache.class);
    
    // default thread name used to costruct the cache. 
    private final static String THREAD_NAME    = JWCCache.class.getSimpleName();
    
    // thread name 
    private String              m_name;
    
    // invalidation time in milliseconds. 
    private long                m_invTime;
    private Map<K, JWCCacheItem> m_cache;

    /**
     * Internal wrapper of cache items.
     */
    private class JWCCacheItem {
        // last access time in milliseconds
        private AtomicLong m_lastAccess;
        private V          m_item;

        public JWCCacheItem(final V item) {
            m_lastAccess = new AtomicLong(System.currentTimeMillis());
            m_item = item;
        }
        
        /**
         * Get the underlying object and set the last access to current time.
         * @return the object.
         */
        public V getItem(){
            // Reads refresh the timestamp. AtomicLong makes the new value visible to the cleanup
            // thread.
            m_lastAccess.set(System.currentTimeMillis());
            return m_item;
        }
        
        public long getLastAccess(){
            return m_lastAccess.get();
        }

    }

    /**
     * Constructor
     * @param name Name used for the cache inner thread. If null, the class name is used.
     * @param invalidationTime Empty timeout for the cache elements in seconds. If zero or less, invalidation
     *                          of elements won't be used.
     */
    public JWCCache(final String name, final int invalidationTime){
        // Seconds are converted to milliseconds, so 30 becomes 30000. With zero or less, no
        // cleanup runs and entries stay until removed.
        m_invTime = invalidationTime * 1000;
        m_name = name == null ? THREAD_NAME : name;
        m_cache = new ConcurrentHashMap<K, JWCCacheItem>();
        s_log.info(String.format("Attempting to create a JWCCache with the next arguments: name : %s, " +
        		                                           "invalidation time : %d", name, invalidationTime ));
        // Only start thread to remove objects if needed.
        if (m_invTime > 0){
            s_log.info("Creating thread to remove old items in the JWC cache");
	        Runnable task = new Runnable() {
				@Override
				public void run() {
					removeOldItems();
				}
			};
			
            // The thread will run each 10 seconds.
			ScheduledExecutorService scheduledExecutorService = 
					Executors.newSingleThreadScheduledExecutor();
	        // The first run has no delay and later runs come every 10 seconds. An unused item
	        // therefore disappears between m_invTime and about m_invTime plus 10 seconds after its
	        // last access.
	        scheduledExecutorService.scheduleAtFixedRate(task, 0, 10, TimeUnit.SECONDS);
            s_log.info("JWC Cache cleanup thread was started.");
        }
    }
    
    /**
     * Put an object in the cache. The object is wrapped by an internal wrapper to trace the 
     * last access.
     * @param key Key for the object.
     * @param value Object to put in the cache. 
     * @return If previously the passed key had an object, the old object is returned, null otherwise. 
     */
    public V put(K key, V value){
        // A new wrapper always starts its access time at now. A null key throws
        // NullPointerException.
        JWCCacheItem old = m_cache.put(key, new JWCCacheItem(value));
        s_log.debug(key.toString() + " was added");
        return old != null ? old.getItem() : null;
        
    }
    
    /**
     * Return the object from the cache. The object last access is set to current time.
     * @param key Key for the object.
     * @return Object or null, is no found for the passed key.
     */
    public V get(K key){
        JWCCacheItem item = m_cache.get(key);
        // A stored null value also returns null, the same as an absent key.
        return item != null ? item.getItem() : null;
       
    }

    /**
     * Remove from the cache the object which has the passed key.
     * @param key Key for the element.
     */
    public void remove(K key){
        m_cache.remove(key);
        s_log.debug(key.toString() + " was removed");
    }

    /**
     * Get the number of elements in the cache.
     * @return number of elements in the cache.
     */
    public int size(){
        return m_cache.size();
    }

    @Override
    public String toString(){
        return m_cache.keySet().toString();
    }

    
    private void removeOldItems(){
        // The pool thread is renamed on every run so that log lines show the cache name.
        Thread.currentThread().setName(m_name);
        long currentTimeMillis = System.currentTimeMillis();
        List<Object> removeKeys = new ArrayList<Object>();
        JWCCacheItem item;
        // ConcurrentHashMap iteration is weakly consistent and never throws
        // ConcurrentModificationException. Removal is done in a second pass after the scan.
        for (Object key : m_cache.keySet()){
            item = m_cache.get(key);
            // the item may have been removed concurrently
            if (item != null && currentTimeMillis > m_invTime + item.getLastAccess()){
                removeKeys.add(key);
            }
        }
        
        for(Object key : removeKeys){
            m_cache.remove(key);
            s_log.debug(key.toString() + " was removed");
        }
        
    }
}
