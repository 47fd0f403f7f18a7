/* Stand-in for Confluence's page view, web resource downloads and admin index, as far as the plugin's modules appear in them. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.web.Condition;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * /pages/viewpage.action?pageId=..&amp;{macro parameters}: a page holding the plugin's macro with those
 * parameters, with the web resources of context viewcontent whose condition passes;
 * /download/resources/{plugin key}:{web resource key}/{name}: a resource of such a web resource;
 * /admin/index.action: the plugin's system.admin sections whose condition passes, with their items.
 */
public class HostPages extends HttpServlet {

    private final Host host;

    public HostPages(Host host) {
        this.host = host;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        try {
            if (path.equals("/pages/viewpage.action")) {
                viewPage(request, response);
            } else if (path.equals("/admin/index.action")) {
                if (HostActions.admitted(host, response)) {
                    adminIndex(request, response);
                }
            } else if (path.startsWith("/download/resources/" + HostPlugins.PLUGIN_KEY + ":")) {
                download(path.substring(path.indexOf(':') + 1), response);
            } else {
                response.sendError(404);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ReflectiveOperationException {
        Page page = host.directory().getPage(Long.parseLong(request.getParameter("pageId")));
        if (page == null || !host.directory().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(AuthenticatedUserThreadLocal.get() == null ? 401 : 404);
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
        parameters.remove("pageId");
        // Only the first xhtml-macro in the descriptor is ever rendered, with the query parameters
        // as its parameters and a null body, whereas Confluence renders the macros stored in the
        // page itself.
        Element declared = (Element) host.plugins().descriptor().getElementsByTagName("xhtml-macro").item(0);
        Macro macro = (Macro) create(declared.getAttribute("class"));
        ConversionContext conversionContext = new ConversionContext() {
            @Override
            public PageContext getPageContext() {
                return new PageContext(page);
            }

            @Override
            public ContentEntityObject getEntity() {
                return page;
            }
        };
        String body;
        try {
            body = macro.execute(parameters, null, conversionContext);
        } catch (MacroExecutionException e) {
            body = "<div class=\"error\">" + e.getMessage() + "</div>";
        }
        StringBuilder html = new StringBuilder("<html><head><title>Page ").append(page.getId()).append("</title>\n");
        for (Element resource : elements("web-resource")) {
            if (text(resource, "context").equals("viewcontent") && webResourceShown(resource)) {
                for (Element file : children(resource, "resource")) {
                    html.append("<script src=\"").append(request.getContextPath()).append("/download/resources/").append(HostPlugins.PLUGIN_KEY)
                            .append(':').append(resource.getAttribute("key")).append('/').append(file.getAttribute("name")).append("\"></script>\n");
                }
            }
        }
        write(response, html.append("</head><body>\n").append(body).append("\n</body></html>\n"));
    }

    private void download(String keyAndName, HttpServletResponse response) throws IOException, ReflectiveOperationException {
        String[] parts = keyAndName.split("/", 2);
        for (Element resource : elements("web-resource")) {
            for (Element file : children(resource, "resource")) {
                if (resource.getAttribute("key").equals(parts[0]) && parts.length > 1 && file.getAttribute("name").equals(parts[1])
                        && webResourceShown(resource)) {
                    // Any name not ending in .js is sent as text/css, whereas the host sends each
                    // resource, such as an image, with a type that fits its file.
                    response.setContentType(parts[1].endsWith(".js") ? "application/javascript" : "text/css");
                    try (InputStream in = getClass().getClassLoader().getResourceAsStream(file.getAttribute("location"))) {
                        in.transferTo(response.getOutputStream());
                    }
                    return;
                }
            }
        }
        response.sendError(404);
    }

    private void adminIndex(HttpServletRequest request, HttpServletResponse response) throws IOException, ReflectiveOperationException {
        StringBuilder html = new StringBuilder("<html><head><title>Administration</title></head><body>\n");
        for (Element section : elements("web-section")) {
            if (!section.getAttribute("location").equals("system.admin") || !sectionShown(section)) {
                continue;
            }
            html.append("<h2>").append(label(section)).append("</h2>\n<ul>\n");
            for (Element item : elements("web-item")) {
                if (item.getAttribute("section").equals("system.admin/" + section.getAttribute("key"))) {
                    html.append("<li><a href=\"").append(request.getContextPath()).append(text(item, "link")).append("\">")
                            .append(label(item)).append("</a></li>\n");
                }
            }
            html.append("</ul>\n");
        }
        write(response, html.append("</body></html>\n"));
    }

    private boolean sectionShown(Element section) throws ReflectiveOperationException {
        for (Element element : children(section, "condition")) {
            Condition condition = (Condition) create(element.getAttribute("class"));
            condition.init(params(element));
            // Conditions get an empty context here, while the host's context for web sections
            // carries values such as the current user.
            if (!condition.shouldDisplay(new HashMap<>())) {
                return false;
            }
        }
        return true;
    }

    private boolean webResourceShown(Element resource) throws ReflectiveOperationException {
        for (Element element : children(resource, "condition")) {
            UrlReadingCondition condition = (UrlReadingCondition) create(element.getAttribute("class"));
            condition.init(params(element));
            // The condition gets null query parameters, and its addToUrl is never called. The host
            // calls addToUrl when it builds the resource URL and passes shouldDisplay the
            // parameters read back from that URL.
            if (!condition.shouldDisplay(null)) {
                return false;
            }
        }
        return true;
    }

    /** A plugin class made by the plugin's Spring context, its constructor injected. */
    private Object create(String className) throws ClassNotFoundException {
        return host.context().getAutowireCapableBeanFactory().createBean(Class.forName(className));
    }

    private String label(Element module) {
        String key = children(module, "label").get(0).getAttribute("key");
        String bundle = elements("resource").stream().filter(r -> r.getAttribute("type").equals("i18n")).findFirst().orElseThrow().getAttribute("location");
        return ResourceBundle.getBundle(bundle).getString(key);
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        children(element, "param").forEach(param -> params.put(param.getAttribute("name"), param.getTextContent().trim()));
        return params;
    }

    private List<Element> elements(String tag) {
        return list(host.plugins().descriptor().getElementsByTagName(tag));
    }

    private static List<Element> children(Element parent, String tag) {
        return list(parent.getElementsByTagName(tag));
    }

    private static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static List<Element> list(NodeList nodes) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static void write(HttpServletResponse response, CharSequence html) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html.toString());
    }
}
