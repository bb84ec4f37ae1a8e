/*
 * Tests ServletUtil against two mock contexts over the same classpath web app: an unpacked one
 * with a real path, and a packed-WAR one with no real path, zero-available streams and a captured
 * log. Each test sets system properties, context parameters or attributes, calls the static
 * methods and checks the configuration map, the extracted files, the choice of temp dir, the host
 * name or the redirect. tearDown restores or clears every property the tests touch and nulls the
 * static Spring singleton, so a bean created in one test cannot decide the temp dir of the next.
 */
package com.hp.systinet.j2ee.util;

import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import static org.junit.Assert.*;

public class ServletUtilTest {
    /**
     * Folders whose files the packed tests expect to be extracted, subfolders included, as the
     * sub/b.txt assertions show.
     */
    private static final String[] CONF_DIRS = new String[]{"/WEB-INF/conf", "/WEB-INF/ui/conf"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Messages the packed-WAR context logs. */
    private List logged = new ArrayList();

    /** The web app folder under the test resources, unpacked: it has a real path. */
    private MockServletContext ctx = new MockServletContext("classpath:webapp");

    /**
     * The same web app as a packed WAR: no real path, its temp dir in the context attribute,
     * and resource streams that report no available bytes, as archive entry streams may.
     */
    private MockServletContext packed = new MockServletContext("classpath:webapp") {
        // A null real path makes ServletUtil treat the app as packed, so its temp dir must come
        // from the context attribute or java.io.tmpdir.
        public String getRealPath(String path) {
            return null;
        }

        public InputStream getResourceAsStream(String path) {
            return new FilterInputStream(super.getResourceAsStream(path)) {
                // The content assertions then fail if the copy stops or sizes its buffer by
                // available() instead of reading to end of stream.
                public int available() {
                    return 0;
                }
            };
        }

        // Captured rather than printed so the extraction test can count the failure messages and
        // check their text.
        public void log(String message) {
            logged.add(message);
        }
    };

    /**
     * Read when JUnit creates the instance for each test, so it holds the value from before that
     * test changed it.
     */
    private String savedIoTempDir = System.getProperty("java.io.tmpdir");

    @After
    public void tearDown() throws Exception {
        System.setProperty("java.io.tmpdir", savedIoTempDir);
        System.clearProperty("servletutil.test.key");
        System.clearProperty("javax.xml.transform.TransformerFactory");
        System.clearProperty("shared.temp.dir");
        // The first ServletUtil that Spring creates is kept in a static; clear it for the next test.
        Field singleton = ServletUtil.class.getDeclaredField("SPRING_SINGLETON");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Test
    public void configurationMapMergesAndResolvesParameters() throws Exception {
        System.setProperty("servletutil.test.key", "system");
        System.setProperty("javax.xml.transform.TransformerFactory", "systemFactory");
        ctx.addInitParameter("servletutil.test.key", "context");
        ctx.addInitParameter("javax.xml.transform.TransformerFactory", "contextFactory");
        ctx.addInitParameter("only.context", "value");
        ctx.addInitParameter("wasp.servlet.mapping", "/wasp");
        ctx.addInitParameter("leading", "${wasp.location}/conf");
        ctx.addInitParameter("inside", "x${wasp.location}");
        ctx.addInitParameter("wasp.config.include", "conf/a.xml,,/abs/b.xml");
        ctx.addInitParameter("systinet.repository.config.location", "missing/repository.xml");

        // Checks the precedence rules: a system property beats a context parameter of the same
        // key, except for the transformer factory key, where the context value wins; system
        // properties such as java.version are merged in too.
        Map params = ServletUtil.processContextParams(ctx);

        // For the unpacked context the location is the canonical real path of the root.
        String location = ServletUtil.getTempDir(ctx).getCanonicalPath();
        assertEquals(location, params.get("wasp.location"));
        assertEquals("system", params.get("servletutil.test.key"));
        assertEquals("contextFactory", params.get("javax.xml.transform.TransformerFactory"));
        assertEquals("value", params.get("only.context"));
        assertEquals(System.getProperty("java.version"), params.get("java.version"));
        // ${wasp.location} is replaced only as a prefix: "leading" resolves while
        // "x${wasp.location}" stays literal.
        assertEquals(location + "/conf", params.get("leading"));
        assertEquals("x${wasp.location}", params.get("inside"));
        // In "conf/a.xml,,/abs/b.xml" the relative entry is resolved against the location, the
        // empty entry dropped and the absolute one kept as is.
        assertEquals(location + File.separator + "conf" + File.separator + "a.xml,/abs/b.xml",
                params.get("wasp.config.include"));
        // The repository config path is resolved against the location even though the file does
        // not exist.
        assertEquals(new File(location, "missing/repository.xml").getCanonicalPath(),
                params.get("systinet.repository.config.location"));
    }

    @Test
    public void badServletMappingThrowsLocalizedMessage() {
        assertMappingRejected("wasp", "The servlet mapping must start with a slash.");
        assertMappingRejected("//wasp", "The servlet mapping must not start with a double slash.");
        assertMappingRejected("/wasp/", "The servlet mapping must not end with a slash.");
    }

    /**
     * The mapping replaces the earlier value in the same context, and the expected text is the
     * English message from the bundle.
     */
    private void assertMappingRejected(String mapping, String message) {
        ctx.addInitParameter("wasp.servlet.mapping", mapping);
        try {
            ServletUtil.processContextParams(ctx);
            fail("mapping " + mapping + " accepted");
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void packedWarIsExtractedIntoTempDirAsLocation() throws Exception {
        File temp = tmp.getRoot();
        // With the attribute set, the location is that folder, the conf folders are copied into it
        // with their subfolders, and a log directory is created beside them.
        packed.setAttribute(ServletUtil.CONTEXT_TEMP_DIR_PROPERTY, temp);

        Map params = ServletUtil.processContextParams(packed);

        assertEquals(temp.getCanonicalPath(), params.get("wasp.location"));
        assertContent("a", new File(temp, "WEB-INF/conf/a.txt"));
        assertContent("b", new File(temp, "WEB-INF/conf/sub/b.txt"));
        assertContent("c", new File(temp, "WEB-INF/ui/conf/c.txt"));
        assertTrue(new File(temp, "log").isDirectory());
    }

    @Test
    public void extractionKeepsExistingFilesAndLogsFailures() throws Exception {
        File temp = tmp.getRoot();
        File existing = new File(temp, "WEB-INF/conf/a.txt");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), "old\n".getBytes("UTF-8"));
        // A plain file where the ui folder belongs makes the extraction of ui/conf/c.txt fail.
        new File(temp, "WEB-INF/ui").createNewFile();

        // Files are listed first, then extracted into the given folder.
        Set files = ServletUtil.getFilesToExtract(packed, CONF_DIRS);
        ServletUtil.extractFilesToTempDir(packed, temp, files);

        // An existing file keeps its content; b.txt is still written, so one failure does not stop
        // the rest, and it is logged once with the resource path.
        assertContent("old", existing);
        assertContent("b", new File(temp, "WEB-INF/conf/sub/b.txt"));
        assertEquals(1, logged.size());
        assertEquals("Unable to extract file /WEB-INF/ui/conf/c.txt to the temporary directory.",
                logged.get(0));
    }

    @Test
    public void tempDirIsSharedTempDirOfSpringBean() throws Exception {
        File shared = tmp.newFolder("shared");
        System.setProperty("shared.temp.dir", shared.getPath());
        // The shared temp dir of the Spring bean takes precedence over the real path of the
        // context.
        startSpringContext();

        assertEquals(shared, ServletUtil.getTempDir(ctx));
    }

    @Test
    public void unresolvedSharedTempDirIsIgnored() throws Exception {
        // With shared.temp.dir unset the placeholder stays unresolved; the bean reports null and
        // the real path is used.
        assertNull(startSpringContext().getSharedTempDir());
        assertEquals(new File(ctx.getRealPath("/")), ServletUtil.getTempDir(ctx));
    }

    /**
     * Fallback order checked: real path, then the context attribute, then java.io.tmpdir, then a
     * localized exception when that folder does not exist.
     */
    @Test
    public void tempDirFallsBackInOrderThenFailsLocalized() throws Exception {
        File attribute = tmp.newFolder("attribute");
        packed.setAttribute(ServletUtil.CONTEXT_TEMP_DIR_PROPERTY, attribute);
        assertEquals(new File(ctx.getRealPath("/")), ServletUtil.getTempDir(ctx));
        assertEquals(attribute, ServletUtil.getTempDir(packed));

        packed.removeAttribute(ServletUtil.CONTEXT_TEMP_DIR_PROPERTY);
        File ioTemp = tmp.newFolder("io");
        System.setProperty("java.io.tmpdir", ioTemp.getPath());
        assertEquals(ioTemp, ServletUtil.getTempDir(packed));

        // A folder under ioTemp that was never created, so the last fallback fails too.
        System.setProperty("java.io.tmpdir", new File(ioTemp, "missing").getPath());
        try {
            ServletUtil.getTempDir(packed);
            fail("no temp dir expected");
        } catch (RuntimeException e) {
            assertEquals("Unable to find a temporary directory for the web application.",
                    e.getMessage());
        }
    }

    @Test
    public void realHostNameIsTheMachineName() {
        String expected;
        try {
            // Trimmed, with "localhost" when the lookup fails, which is what getRealHostName must
            // return.
            expected = InetAddress.getLocalHost().getHostName().trim();
        } catch (Exception e) {
            expected = "localhost";
        }
        assertEquals(expected, ServletUtil.getRealHostName());
    }

    @Test
    public void restCallIsRedirectedToSecureEndpoint() {
        // "/rest/" becomes "/restSecure/" with the rest of the path kept; the query is appended
        // after "?" only when non-empty, and other paths are redirected unchanged.
        assertRedirect("/app/rest/a/b", "x=1", "http://localhost/app/restSecure/a/b?x=1");
        assertRedirect("/app/rest/a/b", "", "http://localhost/app/restSecure/a/b");
        assertRedirect("/app/other", "x=1", "http://localhost/app/other?x=1");
    }

    private void assertRedirect(String uri, String query, String location) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
        req.setQueryString(query);
        MockHttpServletResponse resp = new MockHttpServletResponse();

        ServletUtil.redirectToSecure(req, resp);

        // 307 tells the client to repeat the request with the same method and body.
        assertEquals(307, resp.getStatus());
        assertEquals(location, resp.getHeader("Location"));
    }

    /** Creates the ServletUtil bean as a web app's Spring context does, from a placeholder. */
    private static ServletUtil startSpringContext() {
        GenericApplicationContext spring = new GenericApplicationContext();
        RootBeanDefinition placeholders = new RootBeanDefinition(PropertySourcesPlaceholderConfigurer.class);
        // Lets refresh succeed when shared.temp.dir is not set, leaving the placeholder text in
        // the property.
        placeholders.getPropertyValues().add("ignoreUnresolvablePlaceholders", Boolean.TRUE);
        spring.registerBeanDefinition("placeholders", placeholders);
        RootBeanDefinition bean = new RootBeanDefinition(ServletUtil.class);
        bean.getPropertyValues().add("sharedTempDir", "${shared.temp.dir}");
        spring.registerBeanDefinition("servletUtil", bean);
        spring.refresh();
        return (ServletUtil)spring.getBean("servletUtil");
    }

    private static void assertContent(String expected, File file) throws Exception {
        // The test resource files end with a newline, as do the files the extraction test writes.
        assertEquals(expected + "\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
