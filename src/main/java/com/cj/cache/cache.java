package com.cj.cache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** <p>It is used to cache the fragment in its body. While a valid copy is stored under the
 * key and the request's values of the varyBy lists, the copy is written out and the body
 * is skipped; otherwise the body is evaluated, stored and written out.
 *
 * @see com.cj.cache.getCache
 * @see com.cj.cache.clearCache */
public class cache extends BodyTagSupport implements CacheConst {
  private String  key           = null;
  /**
   * Session scope is the default; dropData restores it after each use.
   */
  private int     scope         = PageContext.SESSION_SCOPE;
  private String  varyByParam   = null;
  private String  varyByHeader  = null;
  private String  varyByCookie  = null;
  private long    refresh       = -1L;    // negative when not given: CacheStore's default stands
  private String  controlFile   = null;
  private String  store         = null;
  private String  encoding      = "UTF-8";
  /**
   * Used for every store path, so the paths match the platform's directories.
   */
  private String  separator     = System.getProperty("file.separator");
  /**
   * Computed in doStartTag and reused in doEndTag, so both use the same variant.
   */
  private String  finalKey      = null;
  /**
   * True once doStartTag has written the stored copy, so doEndTag stores nothing.
   */
  private boolean cached        = false;

  /** <p>Constructor */
  public cache() {
  }

  /** <p>It is used to set the key name to reference the cache element.
   * @param key String with the name of the cache element */
  public void setKey(String key) {
    this.key = key;
  }

  /** <p>It is used to get the key name to reference the cache element
   * @return String with the key name to reference the cache element */
  public String getKey() {
    return key;
  }

  /** <p>Sets the scope in which the cache is stored.
   * @param scopeName The scope of the cache. Values can be session (default) and application. */
  public void setScope(String scopeName) {
    // Any name other than application, in any case, leaves the current scope.
    if (scopeName.equalsIgnoreCase("APPLICATION"))
      scope = PageContext.APPLICATION_SCOPE;
  }

  /** <p>Gets the scope in which the cache is stored
   * @return The scope of the cache. Can be SESSION or APPLICATION */
  public String getScope() {
    if (scope == PageContext.APPLICATION_SCOPE)
      return "APPLICATION";

    return "SESSION";
  }

  /** <p>It is used to keep one copy per value of the given request parameters
   * @param varyByParam String containing a semicolon separated list of HttpServletRequest
   * parameters, or "NONE" */
  public void setVaryByParam(String varyByParam) {
    // "NONE", in any case, drops the list, so the key gets no part for it.
    if (varyByParam.equalsIgnoreCase("NONE"))
      this.varyByParam = null;
    else
      this.varyByParam = varyByParam;
  }

  /** <p>It is used to get the request parameters the copies vary by
   * @return A semicolon separated list of HTTP parameters */
  public String getVaryByParam() {
    return varyByParam;
  }

  /** <p>It is used to keep one copy per value of the given request headers
   * @param varyByHeader String containing a semicolon separated list of header names, or "NONE" */
  public void setVaryByHeader(String varyByHeader) {
    if (varyByHeader.equalsIgnoreCase("NONE"))
      this.varyByHeader = null;
    else
      this.varyByHeader = varyByHeader;
  }

  /** <p>It is used to get the request headers the copies vary by
   * @return A semicolon separated list of HTTP header names */
  public String getVaryByHeader() {
    return varyByHeader;
  }

  /** <p>It is used to keep one copy per value of the given cookies
   * @param varyByCookie String containing a semicolon separated list of cookie names, or "NONE" */
  public void setVaryByCookie(String varyByCookie) {
    if (varyByCookie.equalsIgnoreCase("NONE"))
      this.varyByCookie = null;
    else
      this.varyByCookie = varyByCookie;
  }

  /** <p>It is used to get the cookies the copies vary by
   * @return A semicolon separated list of cookie names */
  public String getVaryByCookie() {
    return varyByCookie;
  }

  /** <p>Sets the time the stored copy stays valid
   * @param refresh Timeout in seconds */
  public void setRefresh(long refresh) {
    this.refresh = refresh;
  }

  /** <p>Gets the time the stored copy stays valid
   * @return Timeout in seconds, negative when not given */
  public long getRefresh() {
    return refresh;
  }

  /** <p>Sets the file whose change of modification time invalidates the stored copy
   * @param controlFile String with the path of the file, absolute or relative to the web app root */
  public void setControlFile(String controlFile) {
    this.controlFile = controlFile;
  }

  /** <p>Gets the file whose change of modification time invalidates the stored copy
   * @return String with the path of the control file */
  public String getControlFile() {
    return controlFile;
  }

  /** <p>Sets the directory that keeps a copy on disk
   * @param store String with the path of the directory, absolute or relative to the web app root */
  public void setStore(String store) {
    // Ends with a separator, so that later code can append directly: "/data/c" becomes "/data/c/".
    if (store.endsWith(separator))
      this.store = store;
    else
      this.store = store + separator;
  }

  /** <p>Gets the directory that keeps a copy on disk
   * @return String with the path of the directory */
  public String getStore() {
    return store;
  }

  /** <p>Sets the charset of the copy on disk
   * @param encoding String with the charset, UTF-8 by default */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /** <p>Gets the charset of the copy on disk
   * @return String with the charset */
  public String getEncoding() {
    return encoding;
  }

  /**<p>Writes out a valid stored copy, or has the body evaluated
   * @return A constant indicating whether the body must be processed
   * @throws JspException In case the copy can't be written */
  public int doStartTag() throws JspException {
    // There is one root per scope: each session has its own, and the application one is shared.
    CacheStore root = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);

    if (root == null) {
      root = new CacheStore("cchtglb2002ver2.5");
      // getCache resolves control files with the root's context
      root.setServletContext(pageContext.getServletContext());
      pageContext.setAttribute("cchtglb2002ver2.5", root, scope);
    }

    finalKey = CacheUtil.getFinalKey((HttpServletRequest) pageContext.getRequest(), varyByParam, varyByHeader, varyByCookie);
    // Refresh is given in seconds, and CacheStore takes milliseconds: refresh=1 becomes 1000.
    String data = (refresh < 0) ? root.validCache(key, finalKey) : root.validCache(key, finalKey, refresh * 1000L);

    // There is no valid copy, so the body is buffered for doEndTag to store.
    if (data == null)
      return EVAL_BODY_BUFFERED;

    try {
      pageContext.getOut().write(data);
    } catch (Exception e) {
      throw new JspException("cache: Could not write cached data");
    }

    // Keeps doEndTag from storing over the copy that was just written.
    cached = true;
    return SKIP_BODY;
  }

  /**<p>Stores the evaluated body and writes it out
   * @return A constant to indicate whether continue with the JSP page or skip evaluation
   * @throws JspException In case the body can't be written */
  public int doEndTag() throws JspException {
    if (!cached) {
      // bodyContent is cleared by dropData, so an empty body stores "" and not a body from an
      // earlier use.
      String data = (bodyContent == null) ? "" : bodyContent.getString();
      ServletContext sc = pageContext.getServletContext();
      // doStartTag always put the root in this scope, so it is present here.
      CacheStore root = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);
      // The key's element holds one child per variant.
      CacheStore main = child(root, key);
      CacheStore cs = (finalKey == null) ? main : child(main, finalKey);
      String dir = null;

      // The copy on disk lies where restoreCache reads it back
      if (store != null) {
        // Layout: store/<root name>/S/<session id>/<key>/<variant>, or .../A/<key>/<variant> in
        // application scope.
        dir = store + "cchtglb2002ver2.5" + separator;

        if (scope == PageContext.SESSION_SCOPE) {
          HttpSession sess = pageContext.getSession();
          dir = dir + "S" + separator + sess.getId();

          // The session's directory goes when the session ends
          if (sess.getAttribute("cchtglb2002ver2.5files") == null)
            sess.setAttribute("cchtglb2002ver2.5files", new FileHolder(sc, dir));
        } else
          dir = dir + "A";

        // prepareKey keeps a key such as "../x" one directory below the scope's directory.
        dir = dir + separator + CacheUtil.prepareKey(key);
        // clearCache clears the key's directory, with its variants
        main.setServletContext(sc);
        main.setStore(dir);

        // finalKey already comes from prepareKey, so it is one directory name.
        if (finalKey != null)
          dir = dir + separator + finalKey;

        // mkdirs creates every missing directory of the chain.
        CacheStore.lookupFile(sc, dir).mkdirs();
      }

      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      cs.setServletContext(sc);
      // Seconds become milliseconds, as in doStartTag.
      if (refresh >= 0)
        cs.setRefresh(refresh * 1000L);
      cs.setParams(request, varyByParam);
      cs.setHeaders(request, varyByHeader);
      cs.setCookies(request, varyByCookie);
      if (controlFile != null)
        cs.setControlFile(controlFile);
      cs.setEncoding(encoding);
      cs.setStore(dir);
      // updateCache comes last, once the element has all its settings.
      cs.updateCache(data);

      try {
        // A buffered body is not sent on its own, so the tag writes it out.
        pageContext.getOut().write(data);
      } catch (Exception e) {
        throw new JspException("cache: Could not write cached data");
      }
    }

    // Tag handlers may be pooled and reused, so attributes not set on the next use must fall back
    // to their defaults.
    dropData();
    return EVAL_PAGE;
  }

  /** <p>Gets the child of a cache element, adding it when absent */
  private CacheStore child(CacheStore parent, String childKey) {
    CacheStore cs = parent.getChild(childKey);

    if (cs == null) {
      cs = new CacheStore(childKey);
      parent.addChild(childKey, cs);
    }

    return cs;
  }

  /** <p>Initializes all cached values of this tag class */
  public void release() {
    dropData();
    super.release();
  }

  private void dropData() {
    key           = null;
    scope         = PageContext.SESSION_SCOPE;
    varyByParam   = null;
    varyByHeader  = null;
    varyByCookie  = null;
    refresh       = -1L;
    controlFile   = null;
    store         = null;
    encoding      = "UTF-8";
    finalKey      = null;
    cached        = false;
    // When a body is empty, it gets no new bodyContent, so the old one must not remain.
    bodyContent   = null;
  }
}
