/*
 * Declares, at translation time, a java.lang.Long scripting variable named by the tag's id
 * attribute, visible after the end tag; no variable is declared without an id.
 */
package com.cj.cache;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class longVariable extends TagExtraInfo {
    public VariableInfo[] getVariableInfo(TagData data) {
	String id=data.getAttributeString("id");
	VariableInfo vi;
	// With no id attribute, no variable is declared.
	if (id==null) return null;
	vi=new VariableInfo(id, "java.lang.Long", true, VariableInfo.AT_END); 
	return new VariableInfo[] {vi};
    }

}
