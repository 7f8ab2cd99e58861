/*
 * Includes its body only when a valid cached entry exists for the given key and the
 * request-derived final key in the chosen scope. doStartTag makes the whole decision: it skips the
 * body if there is no root store in scope or if validCache returns null. doEndTag only resets the
 * attributes for the handler's next use.
 */
package com.cj.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ifCached extends TagSupport implements CacheConst {
    PageContext pageContext;
    private String key = null;
    private String varyByParam = null;
    private String varyByCookie = null;
    private String varyByHeader = null;
    private int scope = PageContext.SESSION_SCOPE;

    public ifCached() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setScope(String scope) {
        // Any value other than APPLICATION, ignoring case, keeps the current scope.
        if (scope.equalsIgnoreCase("APPLICATION")) {
            this.scope = PageContext.APPLICATION_SCOPE;
        }
    }

    public String getScope() {
	if (scope==PageContext.APPLICATION_SCOPE) return "APPLICATION";
	else return "SESSION";
    }

    public void setVaryByParam(String varyByParam) {
	// NONE, ignoring case, becomes null, as if the attribute were never set.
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

    public int doStartTag() throws JspException {
        CacheStore cs = (CacheStore) pageContext.getAttribute("cchtglb2002ver2.5", scope);
        // With no store in this scope nothing can be cached, so the body is skipped.
        if (cs == null) return SKIP_BODY;

	String finalKey=CacheUtil.getFinalKey(
		(HttpServletRequest)pageContext.getRequest(),
		varyByParam, varyByHeader, varyByCookie);
	// A null from validCache counts as "no usable entry"; the key is passed as given, with no
	// fallback to forEachKey.
	if (cs.validCache(key, finalKey)==null) return SKIP_BODY;

        // The body is written straight to the current output, without being buffered.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        // Attributes are reset at the end tag so a pooled handler does not keep this use's key or
        // scope.
        release();
        return EVAL_PAGE;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void release() {
	key=null;
	scope = PageContext.SESSION_SCOPE;
	varyByParam=null;
	varyByCookie=null;
	varyByHeader=null;
    }
}
