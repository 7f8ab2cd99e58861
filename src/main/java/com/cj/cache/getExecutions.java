package com.cj.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/** <p>It is used to get the count of the number of times a cached element has been
 * processed. This tag uses a key name and optionally a varyBy mechanism using
 * http request parameters, headers and cookies.
 *
 * @see com.cj.cache.forEachKey */
public class getExecutions extends TagSupport implements CacheConst {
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
  public getExecutions() {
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

  /** <p>This optional parameter is used to return the cache calculation count instead of
   * writing it out directly.
   * @param id Mangled variable used to return the calculation count of the cached element  */
  public void setId(String id) {
    this.id = id;
  }

  /** <p>Returns the mangled variable used to return the calculation count
   * @return String with the name of the mangled variable used to return the calculation count */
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
   * names actually used in building this cache part.  */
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
    long count;

    // if no key specified, find containing tag with key to get cache element monitored
    if (key == null) {
      // Inside forEachKey, the key comes from the current iteration. A JspException is thrown
      // outside one.
      forEachKey fe = (forEachKey) findAncestorWithClass(this, forEachKey.class);

      if (fe == null)
        throw new JspException("getExecutions: could not find ancestor forEachKey");

      key = fe.getCurrentKey(); // this key is obtained while looping in this forEachKey tag

    }

    // This is the same attribute name the other tags of this library use for the root CacheStore.
    CacheStore cs = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);

    if (cs == null)
      count = 0L;
    else {
      // The second-level key must be built from the same varyBy lists the stored variant used, or
      // getChild finds nothing and the count is 0.
      String finalKey = CacheUtil.getFinalKey((HttpServletRequest) pageContext.getRequest(), varyByParam, varyByHeader, varyByCookie);
      CacheStore csTemp;
      // Unlike getCache, this performs no validity check and counts no hit. Expired elements still
      // report their count, and a null finalKey reports the first-level element.
      if ((csTemp = cs.getChild(key, finalKey)) == null)
        count = 0;
      else
        // get count of cache calculations
        count = csTemp.getCalculations();
    }

    // With an id, the count is stored as a Long in page scope. Otherwise it is written as decimal
    // text.
    if (id != null)
      pageContext.setAttribute(id, new Long(count), PageContext.PAGE_SCOPE);
    else {
      try {
        pageContext.getOut().write("" + count);
      } catch (Exception e) {
        throw new JspException("getExecutions: could not write cached data");
      }
    }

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

  /**
   * This resets the attributes so a pooled tag instance starts from the defaults.
   */
  private void dropData() {
    scope         = PageContext.SESSION_SCOPE;
    key           = null;
    id            = null;
    varyByParam   = null;
    varyByCookie  = null;
    varyByHeader  = null;
  }
}
