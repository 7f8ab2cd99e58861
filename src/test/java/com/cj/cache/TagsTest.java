/*
 * Runs the tags as a container runs them. One embedded Tomcat, started once for the class, serves
 * src/test/webapp on a free loopback port. Context parameters pass it a store directory and a
 * control file in a JUnit temp directory. Each test makes fresh Clients, so each has its own
 * session, and uses its own keys because application scope is shared across tests. The assertions
 * check page bodies, files under the store and error statuses.
 */
package com.cj.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tags as a container runs them: JSP pages of src/test/webapp in an embedded Tomcat. */
class TagsTest {
  @TempDir
  static File tmp;
  static File store;
  static File control;
  static Tomcat tomcat;

  @BeforeAll
  static void start() throws Exception {
    store = new File(tmp, "store");
    control = new File(tmp, "control.txt");
    // The control file exists, empty, before any page reads its modification time.
    Files.write(control.toPath(), new byte[0]);

    tomcat = new Tomcat();
    tomcat.setBaseDir(new File(tmp, "tomcat").getPath());
    // Port 0 lets the system pick a free port; it is read back with getLocalPort.
    tomcat.getConnector().setPort(0);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context ctx = tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
    ((StandardJarScanner) ctx.getJarScanner()).setScanAllDirectories(true);
    ctx.addParameter("store", store.getPath());
    ctx.addParameter("control", control.getPath());
    tomcat.start();
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  /** A browser: keeps its session cookie. */
  static class Client {
    String cookie;
    int status;

    String get(String path) throws Exception {
      URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/" + path);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      if (cookie != null)
        con.setRequestProperty("Cookie", cookie);
      status = con.getResponseCode();
      String set = con.getHeaderField("Set-Cookie");
      // Only the "NAME=value" part before the first ';' is kept and sent back as the Cookie
      // header.
      if (set != null)
        cookie = set.substring(0, set.indexOf(';'));
      // Bodies of responses with status 400 or above come from the error stream.
      InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0;)
        out.write(b);
      return out.toString("UTF-8").trim();
    }

    File sessionDir() {
      // Mirrors the layout doEndTag writes, store/cchtglb2002ver2.5/S/ followed by the session id,
      // the cookie value after '='.
      return new File(store, "cchtglb2002ver2.5/S/" + cookie.substring(cookie.indexOf('=') + 1));
    }
  }

  @Test
  void cacheKeepsOneCopyPerValueUntilRefresh() throws Exception {
    Client c = new Client();
    // With refresh=1 the copy lives 1000 ms. v=2 still gets [1] and lang=en gets its own copy, so
    // copies differ by lang, not v. After 1100 ms, v=5 is evaluated again.
    assertEquals("[1]", c.get("cache.jsp?key=refresh&refresh=1&v=1"));
    assertEquals("[1]", c.get("cache.jsp?key=refresh&refresh=1&v=2"));
    assertEquals("[3]", c.get("cache.jsp?key=refresh&refresh=1&v=3&lang=en"));
    assertEquals("[3]", c.get("cache.jsp?key=refresh&refresh=1&v=4&lang=en"));
    Thread.sleep(1100);
    assertEquals("[5]", c.get("cache.jsp?key=refresh&refresh=1&v=5"));
  }

  @Test
  void touchingTheControlFileInvalidatesTheCopy() throws Exception {
    Client c = new Client();
    assertEquals("[1]", c.get("control.jsp?v=1"));
    assertEquals("[1]", c.get("control.jsp?v=2"));
    // Moving the time 10 s back still counts as a change, so the copy is dropped.
    assertTrue(control.setLastModified(control.lastModified() - 10000));
    assertEquals("[3]", c.get("control.jsp?v=3"));
  }

  @Test
  void readingTagsSeeTheCachedCopy() throws Exception {
    Client c = new Client();
    c.get("cache.jsp?key=read&lang=fr&v=x");
    // four lookups count four hits before getHits reads them
    assertEquals("[x]|3|cached|4|5|1|true|[x]", c.get("read.jsp?key=read&lang=fr"));
    // For a key never stored, the page prints empty data, zero counts and "missing".
    assertEquals("|0|missing|0|1|0|false|", c.get("read.jsp?key=other&lang=fr"));
  }

  @Test
  void forEachKeyListsAndClearsTheKeys() throws Exception {
    Client c = new Client();
    c.get("cache.jsp?key=a&v=1");
    c.get("cache.jsp?key=b&v=2");
    String listed = c.get("keys.jsp");
    assertTrue(listed.contains("(a:[1])") && listed.contains("(b:[2])"), listed);
    // The keys may come in either order, so both are accepted.
    assertTrue(listed.endsWith("|ab") || listed.endsWith("|ba"), listed);
    assertTrue(c.get("keys.jsp?clear=yes").endsWith("|"));
  }

  @Test
  void clearCacheRemovesVariantsAndTheirFiles() throws Exception {
    Client c = new Client();
    c.get("cache.jsp?key=clear&lang=en&v=1");
    c.get("cache.jsp?key=clear&lang=de&v=2");
    // prepareKey leaves "clear" as is; the directory holds one subdirectory per lang variant.
    File dir = new File(c.sessionDir(), "clear");
    assertEquals(2, dir.list().length);
    // With cond=false the copy and its files stay.
    assertEquals("kept", c.get("clear.jsp?key=clear&lang=en&cond=false"));
    assertEquals("", c.get("clear.jsp?key=clear&lang=en"));
    assertFalse(dir.exists());
    // The de variant went with the key, so v=3 is evaluated again.
    assertEquals("[3]", c.get("cache.jsp?key=clear&lang=de&v=3"));
  }

  @Test
  void endingTheSessionDeletesItsDirectory() throws Exception {
    Client c = new Client();
    c.get("cache.jsp?key=gone&v=1");
    File dir = c.sessionDir();
    assertTrue(new File(dir, "gone").isDirectory());
    // Ending the session lets the FileHolder stored at the first write remove the session's
    // directory.
    c.get("logout.jsp");
    assertFalse(dir.exists());
  }

  @Test
  void applicationScopeIsSharedAndSessionScopeIsNot() throws Exception {
    Client a = new Client();
    Client b = new Client();
    a.get("cache.jsp?key=shared&scope=application&v=1");
    a.get("cache.jsp?key=private&v=2");
    assertEquals("[1]|3|cached|4|5|1|true|[1]", b.get("read.jsp?key=shared&scope=application"));
    // Client b has its own session, so the session-scoped key is absent there.
    assertTrue(b.get("read.jsp?key=private").startsWith("|0|missing"));
    // the pooled tags drop the application scope of the request before
    assertTrue(a.get("read.jsp?key=private").startsWith("[2]|3|cached"));
  }

  @Test
  void keylessGetCacheOutsideForEachKeyFails() throws Exception {
    Client c = new Client();
    String page = c.get("nokey.jsp");
    // getCache with no key outside forEachKey throws JspException, which Tomcat answers with
    // status 500 and the message in the page.
    assertEquals(500, c.status);
    assertTrue(page.contains("getCache: could not find ancestor forEachKey"), page);
  }
}
