/*
 * Tells the JSP translator that a tag with an id attribute declares a new java.util.Date scripting
 * variable of that name, visible after the end tag.
 */
package com.cj.cache;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class dateVariable extends TagExtraInfo {
  public VariableInfo[] getVariableInfo(TagData data) {
    String id = data.getAttributeString("id");
    // A missing id, or one given as a request-time expression, declares no variable.
    if (id == null)
      return null;

    VariableInfo vi = new VariableInfo(id, "java.util.Date", true, VariableInfo.AT_END);
    return new VariableInfo[] { vi };
  }
}
