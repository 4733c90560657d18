/*
 * Loads the servlets declared in web.xml so tests can send mock requests to them without a running
 * server. The constructor first points the thread's context class loader at target/classes. It
 * then turns each servlet element into an initialized instance keyed by name, and finally maps
 * each url-pattern to one of those instances. perform strips the context path from the request URI
 * and hands the request to the first pattern that matches.
 */
package org.elmelin.ueditor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The servlets of web.xml, created, started and mapped as Tomcat does, under the context /editor. */
class WebApp {
    /**
     * Entries keep the order of the servlet-mapping elements in web.xml, and perform tries them in
     * that order, so an earlier matching pattern wins.
     */
    private final Map<String, HttpServlet> byPattern = new LinkedHashMap<>();

    WebApp() throws Exception {
        // Tomcat's class loader answers "/" with WEB-INF/classes, which ConfigLocationServlet reads
        URL classes = new File("target/classes").toURI().toURL();
        // Set before any servlet is initialized, so init code that asks for "/" already gets
        // target/classes.
        Thread.currentThread().setContextClassLoader(new ClassLoader(WebApp.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return "/".equals(name) ? classes : super.getResource(name);
            }
        });
        Element webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
        // Servlets are indexed by servlet-name because servlet-mapping elements refer to them only
        // by that name.
        Map<String, HttpServlet> byName = new HashMap<>();
        NodeList servlets = webXml.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            MockServletConfig config = new MockServletConfig(text(servlet, "servlet-name"));
            NodeList params = servlet.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++) {
                config.addInitParameter(text(params.item(j), "param-name"), text(params.item(j), "param-value"));
            }
            // newInstance needs a public no-argument constructor, and init runs with the parsed
            // parameters before the servlet is stored.
            HttpServlet instance = (HttpServlet) Class.forName(text(servlet, "servlet-class")).newInstance();
            instance.init(config);
            byName.put(config.getServletName(), instance);
        }
        NodeList mappings = webXml.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            byPattern.put(text(mappings.item(i), "url-pattern"), byName.get(text(mappings.item(i), "servlet-name")));
        }
    }

    /**
     * Returns the text of the first descendant named tag; getElementsByTagName searches all
     * depths, so a nested element of that name can also be found.
     */
    private static String text(Object element, String tag) {
        return ((Element) element).getElementsByTagName(tag).item(0).getTextContent();
    }

    MockHttpServletResponse perform(MockHttpServletRequest request) throws Exception {
        // Expects the URI to begin with "/editor"; for example, "/editor/ueditor/upload" becomes
        // "/ueditor/upload".
        String path = request.getRequestURI().substring("/editor".length());
        for (Map.Entry<String, HttpServlet> mapping : byPattern.entrySet()) {
            String pattern = mapping.getKey();
            if (pattern.endsWith("/*") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : path.equals(pattern)) {
                MockHttpServletResponse response = new MockHttpServletResponse();
                mapping.getValue().service(request, response);
                return response;
            }
        }
        throw new AssertionError("no servlet mapped for " + path);
    }
}
