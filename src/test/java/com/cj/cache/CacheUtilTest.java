/*
 * Checks CacheUtil's static helpers without a container, using a dynamic proxy for the request and
 * files under target. The tests trace keys through getFinalKey and prepareKey, round-trip a
 * hashtable through hashTableToString and getFromQuery, and read or clear paths that do not exist.
 */
package com.cj.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class CacheUtilTest {
  /** A request whose only parameter is lang. */
  static HttpServletRequest request(String lang) {
    // The handler returns lang only for getParameter("lang"); every other call returns null, so
    // headers and cookies are absent.
    return (HttpServletRequest) Proxy.newProxyInstance(CacheUtilTest.class.getClassLoader(),
        new Class[] { HttpServletRequest.class },
        (proxy, method, args) -> "getParameter".equals(method.getName()) && "lang".equals(args[0]) ? lang : null);
  }

  @Test
  void finalKeyIsNullWithoutListsAndOneDirectoryPerValue() {
    assertNull(CacheUtil.getFinalKey(request("en"), null, null, null));
    String en = CacheUtil.getFinalKey(request("en"), "lang", null, null);
    assertEquals(en, CacheUtil.getFinalKey(request("en"), "lang", null, null));
    assertNotEquals(en, CacheUtil.getFinalKey(request("de"), "lang", null, null));
    // The same name as a header list gives a different key, because that part is prefixed with "h"
    // instead of "p".
    assertNotEquals(en, CacheUtil.getFinalKey(request("en"), null, "lang", null));
    String slash = CacheUtil.getFinalKey(request("../x/y"), "lang", null, null);
    // Slashes are encoded twice and the dots become %2E, so the key is one path segment: getName
    // returns it whole.
    assertEquals(slash, new File(slash).getName());
  }

  @Test
  void prepareKeyGivesDistinctSafeNames() {
    // URLEncoder turns the space into "+" and leaves '*', which prepareKey then encodes as %2A.
    String[] keys = { "a/b", "a\\b", "..", ".", "a*b", "a b" };
    for (int i = 0; i < keys.length; i++) {
      String name = CacheUtil.prepareKey(keys[i]);
      assertFalse(name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."), name);
      for (int j = 0; j < i; j++)
        assertNotEquals(CacheUtil.prepareKey(keys[j]), name);
    }
  }

  @Test
  void hashTableStringReadsBack() {
    Hashtable table = new Hashtable();
    // The '&' and '=' in the value are encoded, so getFromQuery reads it back whole.
    table.put("lang", "en&x=1");
    table.put("xlang", "de");
    String query = CacheUtil.hashTableToString(table);
    assertEquals("en&x=1", CacheUtil.getFromQuery(query, "lang="));
    assertEquals("de", CacheUtil.getFromQuery(query, "xlang="));
    // The search is for "&lang=", which does not occur inside "&xlang=1".
    assertNull(CacheUtil.getFromQuery("xlang=1", "lang="));
    assertNull(CacheUtil.getFromQuery(query, "x="));
  }

  @Test
  void missingFilesAreNoError() {
    File missing = new File("target/no-such-dir");
    assertEquals("", CacheUtil.readFile(null, new File(missing, "data").getPath(), "UTF-8"));
    // listFiles returns null for a missing path, so nothing is recursed into, and File.delete
    // simply returns false.
    CacheUtil.clearDirectory(null, missing.getPath());
    assertFalse(missing.exists());
  }
}
