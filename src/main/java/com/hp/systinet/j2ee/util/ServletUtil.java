package com.hp.systinet.j2ee.util;

import com.hp.systinet.j2ee.L10nJ2eeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains utility methods for Servlets. It can be used in your WAR files.
 *
 */
public class ServletUtil {
    public final static String CONTEXT_TEMP_DIR_PROPERTY = "javax.servlet.context.tempdir";
    public final static String IO_TEMP_DIR_PROPERTY = "java.io.tmpdir";
    public final static String WASP_LOCATION_PROPERTY = "wasp.location";
    public final static String WASP_CONFIG_INCLUDE_PROPERTY = "wasp.config.include";
    /**
     * This is the literal placeholder left when the shared.temp.dir property is not resolved. It
     * is ignored, so the field stays unset.
     */
    private static final String DEFAULT_SHARED_TEMP_DIR_VALUE = "${shared.temp.dir}";

    private static final Log log = LogFactory.getLog(ServletUtil.class);
    private static ServletUtil SPRING_SINGLETON;
    private String sharedTempDir;

    public void setSharedTempDir(String sharedTempDir){
        if (!DEFAULT_SHARED_TEMP_DIR_VALUE.equals(sharedTempDir)) {
            this.sharedTempDir = sharedTempDir;
        }
    }

    protected String getSharedTempDir(){
        return sharedTempDir;
    }

    private ServletUtil() {
        // Only the first instance is recorded; later instances do not replace it.
        if (SPRING_SINGLETON == null) SPRING_SINGLETON = this;
    }

    /**
     * This method extract files specified in <code>Set files</code>
     * to root specified by <code>File dir</code>
     *
     * @param ctx servlet context the files are read from
     * @param dir root directory to extract into
     * @param files resource paths of the files to extract
     */
    public static final void extractFilesToTempDir(ServletContext ctx, File dir, Set files) {
        // Create the log directory under the root.
        new File(dir, "log").mkdir();
        File newDir = null;
        for (Iterator i = files.iterator(); i.hasNext();) {
            // Each resource path starts again from the root directory.
            newDir = dir;
            String file = (String)i.next(); // Get folder and file name from path.
            // Both '/' and '\' split the path, and a leading separator yields no empty token. For
            // example, "/WEB-INF/conf/a.xml" gives folders WEB-INF and conf under dir, then file
            // a.xml.
            for (StringTokenizer st = new StringTokenizer(file, "/\\", false); st.hasMoreTokens();) {
                String fileOrDir = st.nextToken();
                if (st.hasMoreTokens()) {
                    newDir = new File(newDir, fileOrDir);
                    // mkdir makes one level at a time along the path; its false result for an
                    // existing folder is ignored.
                    newDir.mkdir(); // Create folder, if there is any path left, fileOrDir is folder
                } else {
                    // Create file and extract it.
                    File newFile = new File(newDir, fileOrDir);
                    try {
                        // createNewFile returns false when the file already exists, so files from
                        // an earlier extraction are kept and never overwritten.
                        if (newFile.createNewFile()) {
                            // copy file
                            InputStream in = ctx.getResourceAsStream(file);
                            try {
                                OutputStream out = new FileOutputStream(newFile);
                                try {
                                    copyStream(in, out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                        }
                    } catch (IOException e) {
                        // A failed file is only logged; extraction carries on with the next file.
                        ctx.log(new L10nJ2eeUtils("ServletUtil.unableExtractFile").arg(file).getString());
                    }
                }
            }
        }
    }

    private static final void copyStream(InputStream in, OutputStream out) throws IOException {
        int BUFFER_SIZE = 2048;
        byte[] buffer = new byte[BUFFER_SIZE];
        int countOfReadBytes = 0;
        while (countOfReadBytes != -1) {
            countOfReadBytes = in.read(buffer, 0, BUFFER_SIZE);
            if (countOfReadBytes != -1) {
                out.write(buffer, 0, countOfReadBytes);
            }
        }
    }

    /**
     * This method processes parameters for servlet context and converts their
     * values for replacing pattern ${wasp.location} with real location of extracted files.
     *
     * @param ctx Servlet context that contains parameters for servlet.
     *
     * @return Map of processed context parameters.
     */
    public static final Map processContextParams(ServletContext ctx) {
        Map configParams = new HashMap();
        String key = null;
        String value = null;

        // Read configuration from web.xml and save it to configParams
        for (Enumeration e = ctx.getInitParameterNames(); e.hasMoreElements();) {
            key = (String)e.nextElement();

            // If value for key is stored in system properties, do not override it.
            value = System.getProperty(key);

            String contextValue = ctx.getInitParameter(key);

            // The context value of javax.xml.transform.TransformerFactory overrides the system property.
            if (value == null || (contextValue != null && "javax.xml.transform.TransformerFactory".equals(key))) {
                value = contextValue;
            }

            // The mapping must start with a single slash and must not end with one. "/wasp"
            // passes, while "wasp", "//wasp" and "/wasp/" throw.
            if (key.equals("wasp.servlet.mapping")) {
                if (!value.startsWith("/")) {
                    throw new RuntimeException(new L10nJ2eeUtils("ServletUtil.notStartWithSlash").getString());
                } else if (value.startsWith("//")) {
                    throw new RuntimeException(new L10nJ2eeUtils("ServletUtil.startWithDoubleSlash").getString());
                } else if (value.endsWith("/")) {
                    throw new RuntimeException(new L10nJ2eeUtils("ServletUtil.endWithSlash").getString());
                }
            }

            configParams.put(key, value);
        }

        // Read configuration from java.system.properties and save it to configParams if it's not specified in web.xml.
        for (Enumeration e = System.getProperties().keys(); e.hasMoreElements();) {
            key = (String)e.nextElement();
            value = System.getProperty(key);

            if (!configParams.containsKey(key)) {
                configParams.put(key, value);
            }
        }

        String waspLocation = (String)configParams.get(WASP_LOCATION_PROPERTY);

        // Without wasp.location, the temp directory becomes the location. Files are extracted only
        // when the context has no real path, as with an unexploded WAR.
        if (waspLocation == null) {
            // If configParams does not contains wasp.location,
            // then it will be extracted into servlet tmp directory
            File servletTempDir = getTempDir(ctx);

            // Extract wasp configuration files
            if (ctx.getRealPath("/") == null) {
                Set filesToExtract = getFilesToExtract(ctx, new String[]{"/WEB-INF/conf", "/WEB-INF/ui/conf"});
                extractFilesToTempDir(ctx, servletTempDir, filesToExtract);
            }

            try {
                waspLocation = servletTempDir.getCanonicalPath();
            } catch (IOException ignore) {
                waspLocation = servletTempDir.getAbsolutePath();
            }
            configParams.put(WASP_LOCATION_PROPERTY, waspLocation);
        }

        // This must run after wasp.location is set, so that the placeholder resolves to the final
        // location.
        evaluate(configParams);

        String waspConfigInclude = (String)configParams.get(WASP_CONFIG_INCLUDE_PROPERTY);
        if (waspConfigInclude != null) {
            // Relative entries are resolved against wasp.location. "conf/a.xml,/abs/b.xml" becomes
            // "<location>/conf/a.xml,/abs/b.xml". Empty entries between commas are dropped.
            StringTokenizer tokenizer = new StringTokenizer(waspConfigInclude, ",");
            StringBuffer buffer = new StringBuffer();
            boolean outputComma = false;
            while (tokenizer.hasMoreTokens()) {
                String include = tokenizer.nextToken();
                File file = new File(include);
                if (!file.isAbsolute()) {
                    include = waspLocation + File.separator + include;
                    file = new File(include);
                }
                if (outputComma) {
                    buffer.append(",");
                } else {
                    outputComma = true;
                }
                buffer.append(file.getAbsolutePath());
            }
            configParams.put(WASP_CONFIG_INCLUDE_PROPERTY, buffer.toString());
        }

        String repositoryConfig = (String)configParams.get("systinet.repository.config.location");
        // A config location that does not exist as given is treated as relative to the temp
        // directory.
        if (repositoryConfig != null && !new File(repositoryConfig).exists()) {
            File configFile = new File(getTempDir(ctx),repositoryConfig);
            String configFileAbs;
            try {
                configFileAbs = configFile.getCanonicalPath();
            } catch (IOException ignore) {
                configFileAbs = configFile.getAbsolutePath();
            }
            configParams.put("systinet.repository.config.location", configFileAbs);
        }
        return configParams;
    }

    /**
     * This method processes parameters for servlet context and converts their
     * values for replacing pattern ${wasp.location} with real location of extracted files.
     *
     * @return Map of processed context parameters.
     */
    private static final Map evaluate(Map configParams) {
        String waspLocation = (String)configParams.get(WASP_LOCATION_PROPERTY);
        String replaceString = "${" + WASP_LOCATION_PROPERTY + "}";

        for (Iterator i = configParams.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            String val = (String)configParams.get(key);
            // Only a leading placeholder is replaced. "${wasp.location}/conf" becomes
            // "<location>/conf", while a placeholder further inside the value is left as is.
            if (val.startsWith(replaceString)) {
                // Putting a new value for an existing key is not a structural change, so the key
                // iterator keeps working.
                configParams.put(key, waspLocation + val.substring(replaceString.length()));
            }
        }
        return configParams;
    }

    /**
     * This method find all files, that should be extracted
     * to servlet tmp directory from running servlet context.
     *
     * @param ctx Running servlet context.
     *
     * @return Set of resources that should be extracted.
     */
    public static final Set getFilesToExtract(ServletContext ctx, String dirs[]) {
        Set returnValue = new HashSet();

        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null && !dirs[i].equals("")) {
                Set resourcePaths = ctx.getResourcePaths(dirs[i]);
                if (resourcePaths != null) {
                    for (Iterator j = resourcePaths.iterator(); j.hasNext();) {
                        String resource = (String)j.next();
                        if (resource.endsWith("/") || resource.endsWith("\\")) {
                            // A listing can include the directory itself; skipping it stops
                            // endless recursion.
                            if (!resource.equals(dirs[i])) {
                                getFilesToExtract(returnValue, ctx, resource);
                            }
                        } else {
                            returnValue.add(resource);
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    private static final void getFilesToExtract(Set returnValue, ServletContext ctx, String dir) {
        Set resourcePaths = ctx.getResourcePaths(dir);
        if (resourcePaths == null) {
            return;
        }

        for (Iterator j = resourcePaths.iterator(); j.hasNext();) {
            String resource = (String)j.next();
            if (resource.endsWith("/") || resource.endsWith("\\")) {
                if (!resource.equals(dir)) {
                    getFilesToExtract(returnValue, ctx, resource);
                }
            } else {
                returnValue.add(resource);
            }
        }
    }

    /**
     * This method finds a temp directory for the web application
     * @param ctx we will use it to locate the application
     * @return location of web application or a temp directory
     */
    public static final File getTempDir(ServletContext ctx) {
        // if user setups a shared temp dir for the app as spring property
        if(SPRING_SINGLETON != null){
            String path = SPRING_SINGLETON.getSharedTempDir();
            File dir = getDirFromPath(path);
            if (dir != null) return dir;
        }

        if (ctx != null) {
            String path = ctx.getRealPath("/");
            File dir = getDirFromPath(path);
            if (dir != null) return dir;

            dir = (File)ctx.getAttribute(CONTEXT_TEMP_DIR_PROPERTY);
            if (dir != null && dir.exists())
                return dir;
        }

        File dir = getDirFromSystemProperty(IO_TEMP_DIR_PROPERTY);
        if (dir != null)
            return dir;

        throw new RuntimeException(new L10nJ2eeUtils("ServletUtil.unableGettingTempDir").getString());
    }

    /**
     * Returns null for a null, blank or nonexistent path. It checks existence only, so a regular
     * file is also returned.
     */
    private static final File getDirFromPath(String path) {
        try {
            if (path != null && path.trim().length() > 0) {
                File dir = new File(path);
                if (dir != null && dir.exists())
                    return dir;
            }
        } catch (RuntimeException e) {
            // A runtime failure while checking the path is logged and treated as no directory.
            log.error(new L10nJ2eeUtils("ServletUtil.failedToAccessFile").arg(path).getString(), e);
            return null;
        }

        return null;
    }

    private static final File getDirFromSystemProperty(String property) {
        String path = System.getProperty(property);
        return getDirFromPath(path);
    }

    /**
     * Returns the real name of the current host.
     * If it fails to obtain the real hostname, <code>localhost</code> will be returned.
     *
     * @return	the real name of the current host or <code>localhost</code>
     */
    public static final String getRealHostName() {
        try {
            return InetAddress.getLocalHost().getHostName().trim();
        } catch(Throwable ignore) {
            return "localhost";
        }
    }

    /** Redirects request to secure URI with HTTP status code 307 (Temporary Redirect).
     * "/rest/" substring in request URI will be replaced with "/restSecure/".
     * @param req to redirect
     * @param resp to redirect to
     */
    public static void redirectToSecure(HttpServletRequest req, HttpServletResponse resp) {
        String uri = req.getRequestURL().toString();
        StringBuffer secureURI = new StringBuffer(uri.length()+50);
        int i = uri.indexOf("/rest/");
        if (i >= 0) {
            // i+5 points just past "/rest", so "Secure" lands before the slash. ".../rest/x"
            // becomes ".../restSecure/x".
            secureURI.append(uri.substring(0, i+5)).append("Secure").append(uri.substring(i+5));
        } else {
            secureURI.append(uri);
        }
        String query = req.getQueryString();
        // An empty query string adds no bare '?'.
        if (query != null && query.length()!=0) {
            secureURI.append('?').append(query);
        }
        // 307 (Temporary Redirect) keeps the request method on redirect.
        resp.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        resp.setHeader("Location", secureURI.toString());
    }

}
