package com.cj.cache;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/** <p>It is used to clear a cache element. If the cache element is a container, all its
 * nested caches are removed. If used within a "forEachKey" JSP custom tag, no key
 * needs to be supplied and the one currently being processed will be used.
 *
 * @see com.cj.cache.forEachKey */
public class clearCache extends TagSupport implements CacheConst {
  /**
   * The tag reads this field, which the setPageContext override below sets. It hides the inherited
   * field.
   */
  PageContext pageContext;

  private String  key           = null;
  private int     scope         = PageContext.SESSION_SCOPE;
  private boolean cond          = true;


  /** <p>Constructor */
  public clearCache() {
  }

  /**<p>Sets the conditional expression that must be met in order to clear the cache.
   * @param cond true to clear the cache, false to leave it untouched */
  public void setCond(boolean cond) {
    this.cond = cond;
  }

  /**<p>Gets the conditional expression used to clear the cache ("true" if unconditional)
   * @return The condition to clear the cache */
  public boolean getCond() {
    return cond;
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
    // Any value other than APPLICATION keeps the current scope. A null name throws
    // NullPointerException.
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

  /**<p>Body parsing method that actually clears the given cache, removing all nested
   * caches too.
   * @return A constant indicating that the processing must continue
   * @throws JspException In case some exception occurs */
  public int doEndTag() throws JspException {

    if (cond) {
      // If no key specified, search for containing forEachKey to get current key
      if (key == null) {
        // With no key, the enclosing forEachKey's current iteration key is used. A JspException is
        // thrown if there is none.
        forEachKey fe = (forEachKey) findAncestorWithClass(this, forEachKey.class);

        if (fe == null)
          throw new JspException("clearCache: could not find ancestor forEachKey");

        // The looked-up key is kept in the field. dropData clears it, so a reused tag instance
        // looks it up again.
        key = fe.getCurrentKey();
      }

      // This attribute name is shared by every tag of this library that reads the root CacheStore.
      CacheStore cs = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);

      //find right element
      if (cs != null)
        cs.clearCache(key, null);
    }

    // The tag is reset even when cond is false, because containers may reuse tag instances.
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
    key           = null;
    scope         = PageContext.SESSION_SCOPE;
    cond          = true;
  }
}
