package com.cj.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/** <p>Used to store fragments cached by the cache JSP custom tag library.
 * <p>This nested cache system consists of a hierarchical list
 * of CacheStore elements, the children being added using the <tt>addChild</tt> method.
 *
 * @see com.cj.cache.clearCache
 * @see com.cj.cache.getCache */
public class CacheStore implements CacheConst {
  /**
   * The three varyBy tables stay null until the matching setParams, setHeaders or setCookies call
   * gets a non-null list. setCacheData writes a p, h or c file only for the tables that are
   * non-null.
   */
  private Hashtable varyByParam   = null;
  private Hashtable varyByHeader  = null;
  private Hashtable varyByCookie  = null;
  private Hashtable subCaches     = new Hashtable();
  /**
   * This is the monitor held by updateCache, getCache, clearCache and the synchronized getters.
   * getLock exposes it so outside code can hold the same monitor.
   */
  private Object    lock          = new Object(); // used for synchronization
  private String    store;
  private String    cacheData;
  private String    key;
  private String    controlFile;
  private long      refresh;
  /**
   * This counts every lookup through getCache, including misses and expired entries.
   */
  private long      hits;
  /**
   * updateCache raises this once for each recalculation.
   */
  private long      calculations;
  /**
   * This holds the time in milliseconds since the epoch of the last setCacheData call, and is the
   * start of the timeout window.
   */
  private long      updated;
  /**
   * This holds the control file's timestamp as it was when the data was last stored. Any
   * difference from the current value invalidates the data.
   */
  private long      lastModified;
  private ServletContext    sc;              // used to resolve relative paths against the web app root
  private String    encoding;

  /** <p>Constructor
   * @param key String with the key used to locate this cache store. */
  public CacheStore(String key) {
    this.key  = key;

    store             = null;
    cacheData         = null;
    controlFile       = null;
    // Because the value is negative, any elapsed time exceeds it. Until setRefresh is called, a
    // store without a control file therefore always reads as expired.
    refresh           = -1963L;
    hits              = 0L;
    calculations      = 0L;
    updated           = 0L;
    lastModified      = 0L;
    sc                = null;
    // The same encoding is used for the data file and for the p, h and c files.
    encoding          = "UTF-8"; //by default is UTF-8
  }

  /** <p>Sets the encoding
   * @param encoding the encoding */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /** <p>Gets the encoding
   * @return the encoding */
  public String getEncoding() {
    return encoding;
  }

  /** <p>Sets the servlet context
   * @param sc ServletContext used to resolve the paths of stored files */
  public void setServletContext(ServletContext sc) {
    this.sc = sc;
  }

  /** <p>Gets the servlet context
   * @return ServletContext used to resolve the paths of stored files */
  public ServletContext getServletContext() {
    return sc;
  }

  /** <p>Sets the path of the directory used to store cached data. If null the data is
   * only kept in memory.
   * @param store String with the name of the directory used to store cached data */
  public void setStore(String store) {
    this.store        = store;
  }

  /** <p>Gets the path of the directory used to store cached data
   * @return String with the name of the directory used to store cached data */
  public String getStore() {
    return store;
  }

  /** <p>Gets the object used for synchronization of accesses to this cache.
   * @return Object used for synchronization */
  public Object getLock() {
    return lock;
  }

  /** <p>Sets the name of the file whose last modification date is compared to the date of storing this
   * cache element when recalling it. If the file has been modified then the cache element is
   * recalculated.
   * <p>Use this method to refresh the cache based on complex events not tracked with a timeout.
   * @param controlFile String with the name of the control file */
  public void setControlFile(String controlFile) {
    this.controlFile  = controlFile;
    // The timestamp is read at once, through sc. Call setServletContext first if the path is
    // relative to the web app root, or it resolves against the working directory instead. A
    // missing file gives 0L.
    lastModified      = lookupFile(sc, controlFile).lastModified();
  }

  /** <p>Gets the name of the file whose last modified date is used for validating the cache
   * element
   * @return The name of the file used as control for this cache */
  public String getControlFile() {
    return controlFile;
  }

  /** <p>Sets the timeout after which the cache element is recalculated.
   * @param refresh Timeout in milliseconds */
  public void setRefresh(long refresh) {
    this.refresh = refresh;
  }

  /** <p>Gets the timeout to refresh this cache
   * @return Timeout in milliseconds */
  public long getRefresh() {
    return refresh;
  }

  /** <p>Gets the hashtable containing the elements of the parameters used as keys for this cache
   * element
   * @return The hashtable with the elements of the cache element varyBy parameter */
  public Hashtable getVaryByParam() {
    return varyByParam;
  }

  /** <p>Gets the timestamp at which the cached element was last calculated
   * @return The timestamp at which the cached element was last calculated */
  public long getUpdated() {
    synchronized (lock) {
      return updated;
    }
  }

  /** <p>Gets the timestamp of the control file used to validate this cache element
   * @return Last modified timestamp of the control file */
  public long getLastModified() {
    synchronized (lock) {
      return lastModified;
    }
  }

  /** <p>Gets the hashtable containing the elements of the header parameters used as keys for this cache
   * element
   * @return The hashtable with the elements of the cache element varyBy parameter */
  public Hashtable getVaryByHeader() {
    return varyByHeader;
  }

  /** <p>Gets the hashtable containing the elements of the cookies used as keys for this cache
   * element
   * @return The hashtable with the elements of the cache element varyBy parameter */
  public Hashtable getVaryByCookie() {
    return varyByCookie;
  }

  /** <p>Sets the data of this cache element and updates the timestamp
   * @param cacheData String with the data cached */
  public void setCacheData(String cacheData) {
    // This method is not synchronized itself. updateCache calls it while holding the lock, so the
    // data, the timestamps and the counter change together.
    this.cacheData  = cacheData;
    updated         = System.currentTimeMillis();

    // The timestamp is refreshed together with the data, so getCache compares against the file's
    // state as it was when this data was calculated.
    if (controlFile != null)
      lastModified = lookupFile(sc, controlFile).lastModified();

    //store data on file
    if (this.store != null) {
      try {
        String s = this.store;

        //add file separator if not present at the end
        String separator = System.getProperty("file.separator");

        // The platform separator is appended unless the path already ends with it or with '/'. For
        // example, "cache/a" becomes "cache/a/data" on Unix.
        if (!s.endsWith(separator) && !s.endsWith("/"))
          s += separator;

        // Every call overwrites the files "data", "p", "h" and "c" inside the store directory.
        try (FileOutputStream fos = new FileOutputStream(lookupFile(sc, s + "data"));
             OutputStreamWriter writer = new OutputStreamWriter(fos, this.encoding)) {
          writer.write(cacheData);
        }

        if (varyByParam != null) {
          try (FileOutputStream fos = new FileOutputStream(lookupFile(sc, s + "p"));
               OutputStreamWriter writer = new OutputStreamWriter(fos, encoding)) {
            writer.write(CacheUtil.hashTableToString(varyByParam));
          }
        }

        if (varyByHeader != null) {
          try (FileOutputStream fos = new FileOutputStream(lookupFile(sc, s + "h"));
               OutputStreamWriter writer = new OutputStreamWriter(fos, encoding)) {
            writer.write(CacheUtil.hashTableToString(varyByHeader));
          }
        }

        if (varyByCookie != null) {
          try (FileOutputStream fos = new FileOutputStream(lookupFile(sc, s + "c"));
               OutputStreamWriter writer = new OutputStreamWriter(fos, encoding)) {
            writer.write(CacheUtil.hashTableToString(varyByCookie));
          }
        }
      } catch (Exception e) {
        System.out.println(e.toString());
      }
    }
  }

  /** <p>Gets the data stored in this cache element
   * @return String with the data stored in this cache element */
  public String getCacheData() {
    return cacheData;
  }

  /** <p>increments by one the number of times the cached data has been referenced */
  public void setHits() {
    // The increment is not synchronized here. getCache calls it while it holds the element's lock.
    hits++;
  }

  /** <p>Gets the number of times the cached data has been referenced
   * @return The number of times the cached data has been referenced */
  public long getHits() {
    synchronized (lock) {
      return hits;
    }
  }

  /** <p>increments by one the number of times the cached data has been calculated */
  public void setCalculations() {
    calculations++;
  }

  /** <p>gets the number of times the cached data has been calculated
   * @return The number of times the cached data has been calculated */
  public long getCalculations() {
    synchronized (lock) {
      return calculations;
    }
  }

  /** <p>Sets up the elements of the headers used as key for this cache
   * @param request HttpServletRequest used to set the elements of the cache
   * @param varyByHeader Semicolon separated list of header names */
  public void setHeaders(HttpServletRequest request, String varyByHeader) {
    // A null list leaves any earlier table in place, while a non-null list replaces it. An empty
    // list gives an empty table.
    if (varyByHeader != null) {
      StringTokenizer st = new StringTokenizer(varyByHeader, ";");
      String hdrName;
      String hdrData;

      this.varyByHeader = new Hashtable();

      while (st.hasMoreTokens()) {
        // StringTokenizer skips empty tokens and does not trim. So "a;;b" yields "a" and "b", and
        // " a" is looked up with the leading space.
        hdrName = st.nextToken();
        hdrData = request.getHeader(hdrName);

        if (hdrData == null)    // special case to put a default value for null header data to indicate that this was the validation it was tested
          hdrData = "null";     // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByHeader.put(hdrName, hdrData);
      }
    }
  }

  /** <p>Sets up the elements of the headers used as key for this cache
   * @param qry String with the query string to get the headers from
   * @param varyByHeader Semicolon separated list of header names */
  public void setHeaders(String qry, String varyByHeader) {
    // Unlike the other setters, a null query string also leaves the earlier table untouched.
    if (varyByHeader != null && qry != null) {
      StringTokenizer st = new StringTokenizer(varyByHeader, ";");
      String hdrName;
      String hdrData;

      this.varyByHeader = new Hashtable();

      while (st.hasMoreTokens()) {
        hdrName = st.nextToken();
        // The name is looked up with "=" appended, so "lang" is searched as "lang=".
        hdrData = CacheUtil.getFromQuery(qry,  hdrName + "=");

        if (hdrData == null)    // special case to put a default value for null parameter data to indicate that this was the validation it was tested
          hdrData = "null";     // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByHeader.put(hdrName, hdrData);
      }
    }
  }

  /** <p>Sets up the elements of the parameter used as key for this cache
   * @param request HttpServletRequest used to set the elements of the cache
   * @param varyByParam Semicolon separated list of elements of the parameter */
  public void setParams(HttpServletRequest request, String varyByParam) {
    // The tokenizing and "null" placeholder rules are the same as in setHeaders.
    if (varyByParam != null) {
      StringTokenizer st = new StringTokenizer(varyByParam, ";");
      String paramName;
      String paramData;

      this.varyByParam = new Hashtable();

      while (st.hasMoreTokens()) {
        paramName = st.nextToken();
        paramData = request.getParameter(paramName);

        if (paramData == null)    // special case to put a default value for null parameter data to indicate that this was the validation it was tested
          paramData = "null";     // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByParam.put(paramName, paramData);
      }
    }
  }

  /** <p>Sets up the elements of the parameter used as key for this cache
   * @param qry String with the query string to get the parameters from
   * @param varyByParam Semicolon separated list of elements of the parameter */
  public void setParams(String qry, String varyByParam) {
    if (varyByParam != null) {
      StringTokenizer st = new StringTokenizer(varyByParam, ";");
      String paramName;
      String paramData;

      this.varyByParam = new Hashtable();

      while (st.hasMoreTokens()) {
        paramName = st.nextToken();
        paramData = CacheUtil.getFromQuery(qry,  paramName + "=");

        if (paramData == null)    // special case to put a default value for null parameter data to indicate that this was the validation it was tested
          paramData = "null";     // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByParam.put(paramName, paramData);
      }
    }
  }

  /** <p>Sets up the elements of the Cookie used as key for this cache
   * @param request HttpServletRequest used to set the elements of the cache
   * @param varyByCookie Semicolon separated list of elements of the parameter */
  public void setCookies(HttpServletRequest request, String varyByCookie) {
    // Cookie values come through CacheUtil.getCookie. The rest follows the setHeaders rules.
    if (varyByCookie != null) {
      StringTokenizer st = new StringTokenizer(varyByCookie, ";");
      String cookieName;
      String cookieData;

      this.varyByCookie = new Hashtable();

      while (st.hasMoreTokens()) {
        cookieName = st.nextToken();
        cookieData = CacheUtil.getCookie(request, cookieName);

        if (cookieData == null)   // special case to put a default value for null Cookie data to indicate that this was the validation it was tested
          cookieData = "null";    // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByCookie.put(cookieName, cookieData);
      }
    }
  }

  /** <p>Sets up the elements of the Cookie used as key for this cache
   * @param qry String with the query string to get the parameters from emulating Cookies
   * @param varyByCookie Semicolon separated list of elements of the parameter */
  public void setCookies(String qry, String varyByCookie) {
    // The query string stands in for real cookies and is searched as "name=".
    if (varyByCookie != null) {
      StringTokenizer st = new StringTokenizer(varyByCookie, ";");
      String cookieName;
      String cookieData;

      this.varyByCookie = new Hashtable();

      while (st.hasMoreTokens()) {
        cookieName = st.nextToken();
        cookieData = CacheUtil.getFromQuery(qry,  cookieName + "=");

        if (cookieData == null)   // special case to put a default value for null Cookie data to indicate that this was the validation it was tested
          cookieData = "null";    // with. This way during a cache validation, a check is made to check for nulls.

        this.varyByCookie.put(cookieName, cookieData);
      }
    }
  }

  /** <p>Gets a cache for the given root key and subcache
   * @param keyMain The root key of the cache to get
   * @param keySecond The key of the subcache to get
   * @param timeout Timeout in milliseconds used to refresh the cache
   * @return The cached data if still in validity time. The passed timeout replaces the
   * one stored in the cache element. */
  public String validCache(String keyMain, String keySecond, long timeout) {
    // The lookup goes down two levels: keyMain among this store's children, then keySecond among
    // that child's children. A null keySecond selects the keyMain element itself.
    CacheStore csMain;

    if ((csMain = getChild(keyMain)) == null)
      return null;

    if (keySecond == null)
      return getCache(csMain, timeout);

    CacheStore csSecond;

    // Only the direct children of the keyMain element are searched.
    if ((csSecond = (CacheStore) csMain.getSubCaches().get(keySecond)) == null)
      return null;

    return getCache(csSecond, timeout);
  }

  /** <p>Gets a cache for the given root key and subcache
   * @param keyMain The root key of the cache to get
   * @param keySecond The key of the subcache to get
   * @return The cached data if still in validity time. */
  public String validCache(String keyMain, String keySecond) {
    CacheStore csMain;

    if ((csMain = getChild(keyMain)) == null)
      return null;

    if (keySecond == null)
      return getCache(csMain);

    CacheStore csSecond;

    if ((csSecond = (CacheStore) csMain.getSubCaches().get(keySecond)) == null)
      return null;

    return getCache(csSecond);
  }

  /** <p>Gets the hashtable containing child CacheStore defining the varyBy levels
   * @return The Hashtable containing elements of this element. */
  public Hashtable getSubCaches() {
    return subCaches;
  }

  /** <p>Returns a leaf of the CacheStore tree after finding it with the given key
   * @param key The key of the CacheStore subelement to return
   * @return The CacheStore or null if not found */
  public CacheStore getChild(String key) {
    // Hashtable rejects null keys, so a null key throws NullPointerException here.
    return (CacheStore) subCaches.get(key);
  }

  /** <p>Returns a leaf of the CacheStore tree after finding it with the given key
   * @param key The key of the CacheStore subelement to return
   * @param key2 The key of the second branch of the matching CacheStore
   * @return The CacheStore or null if not found */
  public CacheStore getChild(String key, String key2) {
    // A null key2 returns the first-level element, which matches validCache.
    CacheStore cs = getChild(key);

    if (cs == null)
      return null;

    if (key2 == null)
      return cs;

    return cs.getChild(key2);
  }

  /** <p>Adds a subelement to this CacheStore
   * @param key The key to the CacheStore
   * @param cs The CacheStore to be added with the passed key */
  public void addChild(String key, CacheStore cs) {
    // An existing child under the same key is replaced together with its subtree.
    subCaches.put(key, cs);
  }

  /** <p>Refreshes a cached element with the data passed as parameter, synchronized on the
   * lock of this cache.
   * @param cacheData The new data for the cached element */
  public void updateCache(String cacheData) {
    synchronized (lock) {
      setCacheData(cacheData);
      calculations++;
    }
  }

  /** <p>Clears the cache pointed by the two parameters. It is not synchronized itself.
   * @param keyMain The keyMain of the cache
   * @param keySecond The keySecond of the cache */
  public void clearCache(String keyMain, String keySecond) {
    // This method does not lock this store. Only the disk clearing of the removed element runs
    // under that element's lock.
    CacheStore csMain;

    if ((csMain = getChild(keyMain)) == null)
      return;

    if (keySecond == null) {
      // Disk clearing covers only the main element's own store path. The in-memory removal below
      // drops all its nested caches too.
      clearCache(csMain);
      subCaches.remove(keyMain); // remove the entire main cache from the list of subelements
      return;
    }

    if (csMain != null) {      // here is where the actual work happens. First test if
      CacheStore csSecond;     // not null to access and then retrieve the sub cache.

      if ((csSecond = csMain.getChild(keySecond)) == null)
        return;

      clearCache(csSecond);
      // This removes the variant and everything nested under it from the main element.
      csMain.subCaches.remove(keySecond);    // remove the sub cache and all its subcaches
    }
  }

  /**<p>Deletes the cached data stored on disk for the given element if it has a store
   * path associated. It is called by clearCache(String, String), which removes the element
   * from the list of subelements of its parent after this call. */
  private void clearCache(CacheStore cs) {
    // Holding the element's lock makes a concurrent getCache or updateCache on it wait until the
    // directory is cleared.
    synchronized (cs.getLock()) {
      if (cs.getStore() == null)
        return;

      // clear cache on disk
      CacheUtil.clearDirectory(cs.getServletContext(), cs.getStore());
    }
  }

  /** <p>Returns the content of a cache entry after checking for the several
   * possible cache invalidation causes.
   * @param cs The CacheStore search for a valid data content
   * @return String with the cache entry if valid or null if not */
  private String getCache(CacheStore cs) {
    synchronized (cs.getLock()) {
      String cacheData = cs.getCacheData();

      // The hit is counted before the validity check, so misses and expired reads are counted too.
      cs.setHits();                   // increment number of hits on cache

      // If cache is there, check whether it has been invalidated
      if (cacheData != null) {
        // When a control file is set, it replaces the timeout check entirely.
        if (cs.getControlFile() == null) {
          // The comparison is strict. With refresh 60000 and updated 10000, the data is still
          // valid at 70000 and expired at 70001.
          if (System.currentTimeMillis() - cs.getUpdated() > cs.getRefresh())
            return null;
        } else {
          // Any change of the timestamp, earlier or later, invalidates the data. The path resolves
          // with this store's servlet context, not with cs's context.
          if (cs.getLastModified() != lookupFile(sc, cs.getControlFile()).lastModified())
            return null;
        }

        return cacheData;
      }
    }

    // Data that was never calculated reads as null.
    return null;
  }

  /** <p>Returns the content of a cache entry after checking for the several
   * possible cache invalidation causes.
   * @param cs The CacheStore search for a valid data content
   * @param timeout The timeout in milliseconds replacing the one stored in the cache
   * @return String with the cache entry if valid or null if not */
  private String getCache(CacheStore cs, long timeout) {
    synchronized (cs.getLock()) {
      String cacheData = cs.getCacheData();

      // The timeout is stored before the check, so it takes effect even on a miss. Later calls to
      // validCache(String, String) then use it.
      cs.setRefresh(timeout);       // Change timeout to the new one set in this tag definition
      cs.setHits();                 // increment number of hits on cache

      // If cache is there, check whether it has been invalidated
      if (cacheData != null) {
        if (cs.getControlFile() == null) {
          if (System.currentTimeMillis() - cs.getUpdated() > cs.getRefresh())
            return null;
        } else {
          if (cs.getLastModified() != lookupFile(sc, cs.getControlFile()).lastModified())
            return null;
        }

        return cacheData;
      }
    }

    return null;
  }

  /** <p>Creates a File object with the given path. If a servlet context is given and the
   * path is relative, it is made relative to the root of the context of the Web App.
   *
   * @param path String with the complete path to the file or relative to the root of the web app
   * @return File object for the given path */
  static File lookupFile(ServletContext sc, String path) {
    // Without a servlet context, the path is used as given, and relative paths resolve against the
    // JVM working directory.
    File f = new File(path);

    if (sc == null)
      return f;

    if (f.isAbsolute())
      return f;

    // For example, "cache/x" becomes "cache/x" under the web app root. If getRealPath returns
    // null, File treats the path as plain relative.
    f = new File(sc.getRealPath("/"), path);
    return f;
  }
}
