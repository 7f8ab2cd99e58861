/*
 * Reads stored cache content from a file under a store directory and either puts it in a page
 * attribute or writes it to the page. doEndTag builds the file path from the store, a fixed
 * directory name, the scope (with the session id for session scope), the prepared key, an optional
 * final key and a trailing data file. CacheUtil reads the file with the chosen encoding. dropData
 * then resets every attribute, including cond and encoding, whether or not anything was read.
 */
package com.cj.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class restoreCache extends TagSupport implements CacheConst {
    PageContext pageContext;
    private String key = null;
    private String store = null;
    private String varyByParam = null;
    private String varyByHeader = null;
    private String varyByCookie = null;
    private String id = null;
    private int scope = PageContext.SESSION_SCOPE;
    /**
     * When false, doEndTag reads and writes nothing and only resets the attributes.
     */
    private boolean cond = true;
    private String encoding = "UTF-8";
    /**
     * The platform's file separator is used for every path segment, for example "/" on Unix-like
     * systems.
     */
    private String separator = System.getProperty("file.separator");

    public restoreCache() {
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setCond(boolean cond) {
        this.cond = cond;
    }

    public boolean getCond() {
        return cond;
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
	if (scope==PageContext.APPLICATION_SCOPE) return "APPLICATION";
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

    public void setStore(String store) {
	// A trailing separator is added only if missing, so "/var/c" and "/var/c/" both become
	// "/var/c/".
	if (store.endsWith(separator)) this.store = store;
	else this.store = store+separator;
    }

    public String getStore() {
        return store;
    }

    public int doEndTag() throws JspException {
        String data = "";
	String path = store+"cchtglb2002ver2.5"+separator;
	HttpSession sess=null;
        if (cond) {
	    // path: store/<version>/(S/<sessionId> | A)/<key>[/<finalKey>]/data
	    if (scope == PageContext.SESSION_SCOPE) {
		sess = pageContext.getSession();
		// Session scope needs a session, because its id is part of the path; without one the tag
		// fails.
		if (sess == null) throw new JspTagException("restoreCache: could get session for cache");
		path = path + "S";
		path = path + separator + sess.getId();
	    } else {
		path = path + "A";
	    }
	    path = path + separator + CacheUtil.prepareKey(key);
	    String finalKey = CacheUtil.getFinalKey(
		(HttpServletRequest)pageContext.getRequest(),
		varyByParam, varyByHeader, varyByCookie);
	    // The final-key segment is added only when it is non-null. For example, store "/var/c/",
	    // session id ABC and a null final key give /var/c/cchtglb2002ver2.5/S/ABC/<prepared
	    // key>/data.
	    if (finalKey!=null) path = path + separator + finalKey;
	    path = path + separator + "data";
	    data = CacheUtil.readFile(pageContext.getServletContext(), path, encoding);
            if (id != null) {
                // The content is stored as a String, matching the variable that strVariable
                // declares; a write failure is rethrown as a JspException without its cause.
                pageContext.setAttribute(id, data, PageContext.PAGE_SCOPE);
	    } else {
		try {
		    pageContext.getOut().write(data);
		} catch (Exception ex) {
		    throw new JspException("restoreCache: Could not write cached data");
		}
	    }
	}
	// This runs even when cond is false, so the next use of the handler starts with defaults.
	dropData();
        return EVAL_PAGE;
    }

    public void setPageContext(PageContext pc) {
        pageContext = pc;
    }

    public void release() {
	dropData();
    }

    private void dropData() {
        scope = PageContext.SESSION_SCOPE;
	key = null;
        id = null;
        store = null;
        varyByParam = null;
        varyByHeader = null;
        varyByCookie = null;
	cond = true;
	encoding="UTF-8";
    }
}
