<%@ taglib uri="urn:com.cj.cache" prefix="cc" %><cc:clearCache key="${param.key}" cond="${param.cond != 'false'}"/><cc:ifCached key="${param.key}" varyByParam="lang">kept</cc:ifCached>
