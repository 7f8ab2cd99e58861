package com.cj.cache;

/** <p>Marks the classes of the cache JSP custom tag library: every tag and CacheStore
 * implement it.
 *
 * @see com.cj.cache.CacheStore */
public interface CacheConst {
}
