package com.cj.cache;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/** <p>Static helpers shared by the tags of the cache JSP custom tag library and by
 * CacheStore: keys, files on disk and the name=value lists of the varyBy elements.
 *
 * @see com.cj.cache.CacheStore */
public class CacheUtil {

  /** <p>Builds the key of the variant of a cache element for the given request.
   * @param request HttpServletRequest holding the values of the listed elements
   * @param varyByParam Semicolon separated list of parameter names, or null
   * @param varyByHeader Semicolon separated list of header names, or null
   * @param varyByCookie Semicolon separated list of cookie names, or null
   * @return null when the three lists are null, otherwise a key usable as one directory
   * name that is the same for the same values and differs for different values */
  public static String getFinalKey(HttpServletRequest request, String varyByParam, String varyByHeader, String varyByCookie) {
    // Without any varyBy list there is no variant, and the copy lies in the key's element itself.
    if (varyByParam == null && varyByHeader == null && varyByCookie == null)
      return null;

    // The values are taken as the data element takes them, a missing one counted as "null".
    CacheStore cs = new CacheStore(null);
    cs.setParams(request, varyByParam);
    cs.setHeaders(request, varyByHeader);
    cs.setCookies(request, varyByCookie);

    // The encoded lists hold no ';', so each part ends unambiguously.
    StringBuffer finalKey = new StringBuffer();
    // The letters p, h and c keep lists apart: parameter lang=en gives "plang=en;", header lang=en
    // gives "hlang=en;".
    if (cs.getVaryByParam() != null)
      finalKey.append("p").append(hashTableToString(cs.getVaryByParam())).append(";");
    if (cs.getVaryByHeader() != null)
      finalKey.append("h").append(hashTableToString(cs.getVaryByHeader())).append(";");
    if (cs.getVaryByCookie() != null)
      finalKey.append("c").append(hashTableToString(cs.getVaryByCookie())).append(";");

    // Encoding also covers ';', '=' and '&', so "plang=en;" becomes "plang%3Den%3B", a single
    // directory name.
    return prepareKey(finalKey.toString());
  }

  /** <p>Turns a key into a name usable as one directory: no separator, never "." or "..".
   * Different keys give different names.
   * @param key String with the key of a cache element
   * @return String with the directory name for the key */
  public static String prepareKey(String key) {
    // URL encoding leaves only letters, digits and ".-*_%+"; '.' and '*' are encoded too.
    return encode(key).replace(".", "%2E").replace("*", "%2A");
  }

  /** <p>Reads a whole file as text.
   * @param sc ServletContext used to resolve a path relative to the root of the web app
   * @param path String with the path of the file
   * @param encoding String with the charset of the file
   * @return String with the content of the file, or "" when it can't be read */
  public static String readFile(ServletContext sc, String path, String encoding) {
    try {
      // An unknown charset name throws UnsupportedEncodingException, an IOException, so it also
      // yields "".
      return new String(Files.readAllBytes(CacheStore.lookupFile(sc, path).toPath()), encoding);
    } catch (IOException e) {
      // A missing file reads the same as an empty one.
      return "";
    }
  }

  /** <p>Deletes a directory and all it holds. A missing directory is no error.
   * @param sc ServletContext used to resolve a path relative to the root of the web app
   * @param dir String with the path of the directory */
  public static void clearDirectory(ServletContext sc, String dir) {
    delete(CacheStore.lookupFile(sc, dir));
  }

  /**
   * Removes children first, because File.delete doesn't remove a directory that still has entries.
   */
  private static void delete(File f) {
    File[] files = f.listFiles();

    // listFiles gives null for a plain file or a missing path, and the recursion stops there.
    if (files != null)
      for (int i = 0; i < files.length; i++)
        delete(files[i]);

    f.delete();
  }

  /** <p>Writes the entries of a hashtable as a query string.
   * @param table Hashtable with String names and values
   * @return String with the URL encoded "name=value" pairs joined with "&amp;" */
  public static String hashTableToString(Hashtable table) {
    StringBuffer sb = new StringBuffer();

    // Pairs come in the hashtable's own order, so a table filled the same way gives the same
    // string.
    for (Enumeration e = table.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();

      if (sb.length() > 0)
        sb.append("&");
      // Names and values are encoded, so a value such as "en&x=1" can't split into a second pair.
      sb.append(encode(name)).append("=").append(encode((String) table.get(name)));
    }

    return sb.toString();
  }

  /** <p>Gets a value from a query string.
   * @param query String with "name=value" pairs joined with "&amp;"
   * @param name String with the name followed by "=", such as "lang="
   * @return String with the decoded value, or null when no pair starts with the name */
  public static String getFromQuery(String query, String name) {
    // A leading "&" lets the name match at the start of every pair alike.
    String q = "&" + query;
    // The name ends in '=' and is preceded by '&', so "lang=" doesn't match within "&xlang=1".
    int start = q.indexOf("&" + name);

    if (start < 0)
      return null;

    // This skips the added '&' and the name: for "&lang=en", the start is at index 6, on "en".
    start += name.length() + 1;
    int end = q.indexOf("&", start);

    try {
      // A value runs up to the next '&', or to the end for the last pair.
      return URLDecoder.decode(end < 0 ? q.substring(start) : q.substring(start, end), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** <p>Gets the value of a cookie of the request.
   * @param request HttpServletRequest carrying the cookies
   * @param name String with the name of the cookie
   * @return String with the value of the cookie, or null when there is none */
  public static String getCookie(HttpServletRequest request, String name) {
    Cookie[] cookies = request.getCookies();

    if (cookies != null)
      for (int i = 0; i < cookies.length; i++)
        if (cookies[i].getName().equals(name))
          return cookies[i].getValue();

    return null;
  }

  /**
   * UTF-8 is supported by every Java runtime, so this exception is not expected.
   */
  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
