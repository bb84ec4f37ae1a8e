package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.hp.systinet.j2ee.util.ServletUtil;

/**
 * Redirects GET under <code>/rest/</code> to the secure endpoint; any other GET prints the host
 * name, the temp dir and the configuration map of this web app as plain text.
 */
public class ExampleServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        if (path != null && path.startsWith("/rest/")) {
            ServletUtil.redirectToSecure(req, resp);
            return;
        }
        ServletContext ctx = getServletContext();
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println("host=" + ServletUtil.getRealHostName());
        out.println("tempDir=" + ServletUtil.getTempDir(ctx));
        Map params = new TreeMap(ServletUtil.processContextParams(ctx));
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            out.println(entry.getKey() + "=" + entry.getValue());
        }
    }
}
