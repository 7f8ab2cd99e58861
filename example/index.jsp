<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:com.cj.cache" prefix="cc" %>
<html>
<body>
<h1>com.cj.cache example</h1>
<p>Cached for 30 seconds, one copy per value of the parameter lang
(try <a href="?lang=en">?lang=en</a> and <a href="?lang=de">?lang=de</a>):</p>
<cc:cache key="clock" varyByParam="lang" refresh="30">
<p>Calculated at <%= new java.util.Date() %> for lang=${param.lang}</p>
</cc:cache>
<p>Last calculated: <cc:getLastModified key="clock" varyByParam="lang"/>,
calculations: <cc:getExecutions key="clock" varyByParam="lang"/>,
hits: <cc:getHits key="clock" varyByParam="lang"/></p>
<p>Keys in this session:</p>
<ul><cc:forEachKey><li><%= cacheKey %></li></cc:forEachKey></ul>
<p><a href="?lang=${param.lang}&amp;clear=yes">Clear the cache</a></p>
<cc:clearCache key="clock" cond="${param.clear == 'yes'}"/>
</body>
</html>
