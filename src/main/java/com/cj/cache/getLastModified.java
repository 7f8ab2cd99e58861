/*
 * Reports when one cache entry was last updated, using the same lookup as the hit-count tag: a key
 * given directly or taken from an enclosing forEachKey, the root CacheStore from the chosen scope,
 * and a child chosen by key and request-derived final key. It always produces a Date, falling back
 * in stages when parts of the cache are missing, then stores or prints it and resets its
 * attributes.
 */
package com.cj.cache;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class getLastModified extends TagSupport implements CacheConst {
    PageContext pageContext;
    private String key = null;
    private String varyByParam = null;
    private String varyByHeader = null;
    private String varyByCookie = null;
    private String id = null;
    /**
     * Session scope is the default; only setScope with APPLICATION changes it, and release puts it
     * back.
     */
    private int scope = PageContext.SESSION_SCOPE;

    public getLastModified() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setScope(String scope) {
        if (scope.equalsIgnoreCase("APPLICATION")) {
            this.scope = PageContext.APPLICATION_SCOPE;
        }
    }

    public String getScope() {
	if (scope==PageContext.APPLICATION_SCOPE)return "APPLICATION";
	else return "SESSION";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setVaryByParam(String varyByParam) {
	if (varyByParam.equalsIgnoreCase("NONE")) this.varyByParam=null;
	else this.varyByParam = varyByParam;
    }

    public String getVaryByParam() {
        return varyByParam;
    }

    public void setVaryByHeader(String varyByHeader) {
	if (varyByHeader.equalsIgnoreCase("NONE")) this.varyByHeader=null;
	else this.varyByHeader=varyByHeader;
    }

    public String getVaryByHeader() {
        return varyByHeader;
    }

    public void setVaryByCookie(String varyByCookie) {
	if (varyByCookie.equalsIgnoreCase("NONE")) this.varyByCookie=null;
	else this.varyByCookie = varyByCookie;
    }

    public String getVaryByCookie() {
        return varyByCookie;
    }

    public int doEndTag() throws JspException {
        Date lm = null;
	CacheStore cs=null;

	if (key==null) {
	    // A missing key attribute makes the tag depend on an enclosing forEachKey; outside one it
	    // fails with a JspException.
	    forEachKey fk = (forEachKey) findAncestorWithClass(this, forEachKey.class);
	    if (fk == null) throw new JspException("getLastModified: could not find ancestor forEachKey");
	    key=fk.getCurrentKey();
	}
	cs = (CacheStore)pageContext.getAttribute("cchtglb2002ver2.5", scope);
	// With no store in scope, the current time is reported rather than an error.
	if (cs==null) lm = new Date();
	else {
	    String finalKey=CacheUtil.getFinalKey(
		(HttpServletRequest)pageContext.getRequest(),
		varyByParam, varyByHeader, varyByCookie);
	    CacheStore child=cs.getChild(key, finalKey);
	    // If the child is missing, the root store's own update time is used, so a result is still
	    // produced.
	    if (child==null) {
		lm = new Date(cs.getUpdated());
	    } else {
		// getUpdated is passed to Date(long), so it is read as milliseconds since the epoch.
		lm = new Date(child.getUpdated());
	    }
	}

	if (id!=null) {
	    // With an id, the Date object itself goes into page scope; otherwise its toString form is
	    // written.
	    pageContext.setAttribute(id, lm, PageContext.PAGE_SCOPE);
	} else {
	    try {
		pageContext.getOut().write(lm+"");
	    } catch (Exception ex) {
		throw new JspException("getLastModified: could not write cached data");
	    }
	}
        // Clearing the key here lets each pass inside forEachKey pick up that tag's current key
        // again.
        release();
        return EVAL_PAGE;
    }

    public void setPageContext(PageContext pc) {
        pageContext = pc;
    }

    public void release() {
        scope = PageContext.SESSION_SCOPE;
        key = null;
        id = null;
	varyByParam=null;
	varyByCookie=null;
	varyByHeader=null;
    }
}
