package com.cj.cache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**<p>Used to indicate when a value bound to a session is unbound. It is used to remove
 * the directory associated with the session upon exit of the session.
 *
 * @see com.cj.cache.CacheStore */
public class FileHolder implements HttpSessionBindingListener {
  private String           sDir;
  private ServletContext   sc;

  /** <p>Constructor
   * @param sc ServletContext used to resolve the directory path
   * @param sDir Directory to clear when unbound */
  public FileHolder(ServletContext sc, String sDir) {
    this.sc = sc;
    this.sDir = sDir;
  }

  /**
   * Binding needs no action. The directory is not created here.
   */
  public void valueBound(HttpSessionBindingEvent event) {
    // Do nothing
  }

  /**
   * This runs whenever the holder leaves the session, including when the session is invalidated or
   * times out, so the directory goes with the session.
   */
  public void valueUnbound(HttpSessionBindingEvent event) {
    // clear cache on disk
    CacheUtil.clearDirectory(sc, sDir);
  }
}
