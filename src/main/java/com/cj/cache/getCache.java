package com.cj.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/** <p>It is used to get a cache element. The element is written out or, if an id is
 * given, stored in a page scope variable. An empty string is used when no valid
 * element is found.
 *
 * @see com.cj.cache.forEachKey */
public class getCache extends TagSupport implements CacheConst {
  /**
   * The tag reads this field, which the setPageContext override sets. It hides the inherited
   * field.
   */
  PageContext pageContext;

  private String  key           = null;
  private int     scope         = PageContext.SESSION_SCOPE;
  private String  varyByParam   = null;
  private String  varyByHeader  = null;
  private String  varyByCookie  = null;
  private String  id            = null;

  /** <p>Constructor */
  public getCache() {
  }

  /** <p>It is used to set the key name to reference the cache element.
   * @param key String with the name of the first part of a nested cache or a cache with
   * no nesting at all */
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

  /** <p>This optional parameter is used to return the cached element content instead of
   * writing it out directly.
   * @param id Mangled variable used to return the content of the cached element  */
  public void setId(String id) {
    this.id = id;
  }

  /** <p>Returns the mangled variable used to write out the cached element
   * @return String with the name of the mangled variable used to return the cached element */
  public String getId() {
    return id;
  }

  /** <p>It is used to set the query parameters of the set cache element that will be fetched
   * @param varyByParam String containing a semicolon separated list of HttpServletRequest
   * parameters that when having different values they will cause the cache to create a
   * different variant of the cache */
  public void setVaryByParam(String varyByParam) {
    // "NONE", in any case, means no variation by parameters. A null argument throws
    // NullPointerException.
    if (varyByParam.equalsIgnoreCase("NONE"))
      this.varyByParam = null;
    else
      this.varyByParam = varyByParam;
  }

  /** <p>It is used to get the query parameters used to fetch the cache element
   * @return A semicolon separated list of HTTP parameters that when having different values
   * they will cause the cache to store different cache variants */
  public String getVaryByParam() {
    return varyByParam;
  }

  /** <p>It is used to make the cache depend on the passed header parameters.
   * This means that if specific values of these parameters request the cached
   * element, it MUST be calculated again properly using those values.
   * @param varyByHeader String containing a semicolon separated list of parameter
   * names actually used in this cache part.  */
  public void setVaryByHeader(String varyByHeader) {
    // "NONE", in any case, disables variation by headers.
    if (varyByHeader.equalsIgnoreCase("NONE"))
      this.varyByHeader = null;
    else
      this.varyByHeader = varyByHeader;
  }

  /** <p>It is used to get the header parameters used to fetch the cache element
   * @return A semicolon separated list of HTTP Header parameters names being used to fetch a cache
   * when having different values they will cause the cache to store different cache variants */
  public String getVaryByHeader() {
    return varyByHeader;
  }

  /** <p>It is used to make the cache depend on the passed cookies whose names are
   * passed as parameter. This means that if specific values of these cookies request
   * the cached element, it MUST be calculated again properly using those values.
   * @param varyByCookie String containing a semicolon separated list of parameter
   * names actually used in building this cache part.  */
  public void setVaryByCookie(String varyByCookie) {
    // "NONE", in any case, disables variation by cookies.
    if (varyByCookie.equalsIgnoreCase("NONE"))
      this.varyByCookie = null;
    else
      this.varyByCookie = varyByCookie;
  }

  /** <p>It is used to get the parameters of the cookies used to fetch the cache element
   * @return A semicolon separated list of HTTP parameters of the cookies being used to fetch a cache
   * when having different values they will cause the cache to store different cache variants */
  public String getVaryByCookie() {
    return varyByCookie;
  }

  /**<p>Tag processing method
   * @return A constant to indicate whether continue with the JSP page or skip evaluation
   * @throws JspException In case some error occurs */
  public int doEndTag() throws JspException {
    // If no key specified, search for containing forEachKey to get current key
    if (key == null) {
      // With no key, the current key of the enclosing forEachKey is used. A JspException is thrown
      // outside one.
      forEachKey fe = (forEachKey) findAncestorWithClass(this, forEachKey.class);

      if (fe == null)
        throw new JspException("getCache: could not find ancestor forEachKey");

      // The key is stored in the field. dropData clears it so a reused instance looks it up again.
      key = fe.getCurrentKey();
    }

    // This is the same attribute name the other tags of this library use for the root CacheStore.
    CacheStore cs = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);

    String data;
    if (cs == null)
      data = "";  // non-existent cache
    else {
      // The request's values for the varyBy lists form the second-level key under key. With no
      // lists set, that key is whatever getFinalKey returns for three nulls.
      String finalKey = CacheUtil.getFinalKey((HttpServletRequest) pageContext.getRequest(), varyByParam, varyByHeader, varyByCookie);
      // This uses the element's stored timeout and counts a hit. Misses and expired data both
      // become "".
      if ((data = cs.validCache(key, finalKey)) == null)
        data = "";
    }

    // With an id, the text goes to a page-scope String and nothing is written to the page.
    if (id != null)
      pageContext.setAttribute(id, data, PageContext.PAGE_SCOPE);
    else {
      try {
        pageContext.getOut().write(data);
      } catch (Exception e) {
        throw new JspException("getCache: Could not write cached data");
      }
    }

    // This resets the attributes so a pooled tag instance starts from the defaults.
    dropData();
    return EVAL_PAGE;
  }

  /** <p>Sets the PageContext for this tag
   * @param pageContext PageContext to store it */
  public void setPageContext(PageContext pageContext) {
    this.pageContext = pageContext;
  }

  /** <p>Initializes all cached values of this tag class */
  public void release() {
    dropData();
  }

  private void dropData() {
    scope   = PageContext.SESSION_SCOPE;
    key           = null;
    id            = null;
    varyByParam   = null;
    varyByCookie  = null;
    varyByHeader  = null;
  }
}
