package com.cj.cache;

import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**<p>It is used as a wrapper to iterate the tags that requires access to nested
 * cache elements. Tags such as <tt>clearCache</tt>, <tt>getExecutions</tt> and
 * <tt>getCache</tt> may need to access a nested cache element. To access
 * this element without a key they must be nested within the <tt>forEachKey</tt> tag.
 *
 * @see com.cj.cache.clearCache
 * @see com.cj.cache.getExecutions
 * @see com.cj.cache.getCache */
public class forEachKey extends BodyTagSupport implements CacheConst {
  /**
   * This enumerates the root's child keys, taken at doStartTag. Hashtable gives them in no fixed
   * order.
   */
  private Enumeration enm = null;
  private String      id  = "cacheKey";
  private int         scope         = PageContext.SESSION_SCOPE;
  private String      currentKey    = null;

  /** <p>Constructor*/
  public forEachKey() {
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

  /**<p>Sets the name of the mangled variable used to access the actual key of each nested
   * cache element
   * @param id Mangled name of variable hosting the current key of each nested cache element */
  public void setId(String id) {
    this.id = id;
  }

  /**<p>Gets the name of the mangled variable hosting each key of the nested cache elements
   * @return Mangled name of variable where the current key is stored */
  public String getId() {
    return id;
  }

  /**<p>Body parsing method that initially gets the cache and then iterates the nested caches
   * creating a mangled variable accesible through a scripting expression for each key
   * @return A constant indicating whether the body must be processed
   * @throws JspException In case some exception occurs */
  public int doStartTag() throws JspException {

    // This is the same attribute name the other tags use for the root CacheStore.
    CacheStore cs = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);

    if (cs == null)
      return SKIP_BODY;

    if (id == null) id = "cacheKey";

    // Hashtable key enumerations do not throw on modification, so a nested clearCache removing the
    // current key does not abort the loop.
    enm = cs.getSubCaches().keys();

    // With no keys the body is skipped, so doInitBody never calls nextElement on an empty
    // enumeration.
    if (!enm.hasMoreElements())
      return SKIP_BODY;

    // The body is buffered, and the output of all passes is written once when the loop ends.
    return EVAL_BODY_TAG;
  }

  /** <p>This method is called at the beginning of the iteration. It sets the first key
   * of the iteration. A mangled variable with the name passed by the id attribute is
   * used to store each key in the iteration */
  public void doInitBody() throws JspException {
    // doStartTag already checked that at least one key exists.
    currentKey = (String) enm.nextElement();
    // The page-scope attribute named by id is overwritten on each pass and still holds the last
    // key after the loop.
    pageContext.setAttribute(id, currentKey, PageContext.PAGE_SCOPE);
  }

  /** <p>Body parsing method that actually iterates the nested caches creating a mangled
   * variable accesible through a scripting expression for each key
   * @return A constant to indicate whether to continue the iteration processing the body
   * content or write out the content and finish the iteration of the tag
   * @throws JspException In case some exception occurs */
  public int doAfterBody() throws JspException {

    if (enm.hasMoreElements()) {
      currentKey = (String) enm.nextElement();
      pageContext.setAttribute(id, currentKey, PageContext.PAGE_SCOPE);
      return EVAL_BODY_TAG;
    }

    try {
      // done, end iteration by writing bodyContent to previous output
      getBodyContent().writeOut(getPreviousOut());
    } catch (Exception e) {
      throw new JspException("forEachKey: " + e.toString());
    }

    return SKIP_BODY;
  }

  /**<p>Tag processing method
   * @return A constant to indicate whether continue with the JSP page or skip evaluation
   * @throws JspException In case some error occurs */
  public int doEndTag() throws JspException {
    dropData();
    return EVAL_PAGE;
  }

  /**<p>Gets the current value of the key that has just changed in the iteration
   * @return String with the current key in the iteration */
  public String getCurrentKey() {
    return currentKey;
  }

  /** <p>Initializes all cached values of this tag class */
  public void release() {
    dropData();
  }

  /**
   * This resets the attributes so a pooled instance starts again from the defaults.
   */
  private void dropData() {
    id            = "cacheKey";
    scope         = PageContext.SESSION_SCOPE;
    enm = null;
  }
}
