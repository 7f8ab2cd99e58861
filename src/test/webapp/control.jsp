<%@ taglib uri="urn:com.cj.cache" prefix="cc" %><cc:cache key="control" controlFile="${initParam.control}">[${param.v}]</cc:cache>
