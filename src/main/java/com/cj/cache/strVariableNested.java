/*
 * Declares a java.lang.String scripting variable that is visible only inside the tag body; it
 * takes its name from id and falls back to cacheKey.
 */
package com.cj.cache;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariableNested extends TagExtraInfo {
    public VariableInfo[] getVariableInfo(TagData data) {
	String id=data.getAttributeString("id");
	VariableInfo vi;
	// Unlike the other variable declarations, a missing id still yields a variable, named
	// cacheKey.
	if (id==null) id="cacheKey";
	vi=new VariableInfo(id, "java.lang.String", true, VariableInfo.NESTED); 
	return new VariableInfo[] {vi};
    }

}
