<%@ taglib uri="urn:com.cj.cache" prefix="cc" %><cc:getCache/>
