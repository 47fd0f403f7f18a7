/* Stand-in for Confluence's xwork dispatcher: serves the actions that atlassian-plugin.xml declares. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.user.Group;
import com.atlassian.xwork.PermittedMethods;
import com.atlassian.xwork.RequireSecurityToken;
import com.opensymphony.xwork2.ActionSupport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An action is asked for as {namespace}/{name}.action, or {name}!{method}.action (!default calls
 * doDefault). Services are injected by setter, request parameters bound to the
 * {@code @StrutsParameter} setters; doDefault shows the form without validation, any other method
 * runs after validate() unless it found errors (then the input result). Actions under /admin need
 * a signed-in administrator; a method marked {@code @RequireSecurityToken(true)} needs the
 * {@code atl_token} that the views write.
 */
public class HostActions extends HttpServlet {

    private static final Pattern PROPERTY = Pattern.compile("\\$\\{(\\w+)}");

    private final Host host;
    /**
     * One token serves every request and every user of this dispatcher, whereas Confluence keeps a
     * separate token in each user's session.
     */
    private final String xsrfToken = UUID.randomUUID().toString();

    public HostActions(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        int slash = path.lastIndexOf('/');
        String namespace = path.substring(0, slash);
        String[] name = path.substring(slash + 1).replaceFirst("\\.action$", "").split("!", 2);
        Element declared = action(namespace, name[0]);
        if (declared == null) {
            response.sendError(404);
            return;
        }
        // Admin access here means membership of confluence-administrators and nothing more: there
        // is no secure administrator session (WebSudo) step as in Confluence.
        if (namespace.startsWith("/admin") && !admitted(host, response)) {
            return;
        }
        try {
            ActionSupport action = (ActionSupport) Class.forName(declared.getAttribute("class")).getDeclaredConstructor().newInstance();
            String methodName = name.length > 1 ? name[1] : declared.getAttribute("method");
            Method method = method(action.getClass(), methodName.isEmpty() ? "execute" : methodName);
            if (method == null) {
                response.sendError(404);
                return;
            }
            PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
            if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
                response.sendError(405);
                return;
            }
            RequireSecurityToken secured = method.getAnnotation(RequireSecurityToken.class);
            if (secured != null && secured.value() && !xsrfToken.equals(request.getParameter("atl_token"))) {
                response.sendError(403);
                return;
            }
            inject(action);
            bind(action, request.getParameterMap());
            String result;
            if (method.getName().equals("doDefault")) {
                result = (String) method.invoke(action);
            } else {
                action.validate();
                result = action.hasErrors() ? ActionSupport.INPUT : (String) method.invoke(action);
            }
            render(declared, result, action, request, response);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Element action(String namespace, String name) {
        NodeList packages = host.plugins().descriptor().getElementsByTagName("package");
        for (int i = 0; i < packages.getLength(); i++) {
            Element pkg = (Element) packages.item(i);
            NodeList actions = pkg.getElementsByTagName("action");
            // Only an exact namespace match finds an action here. Struts would also look in the
            // default namespace, so here an action declared there is found only when the request
            // path has no namespace.
            for (int j = 0; j < actions.getLength() && pkg.getAttribute("namespace").equals(namespace); j++) {
                if (((Element) actions.item(j)).getAttribute("name").equals(name)) {
                    return (Element) actions.item(j);
                }
            }
        }
        return null;
    }

    /** Whether the current user is an administrator; if not, answers 401 (no user) or 403. */
    static boolean admitted(Host host, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(401);
            return false;
        }
        try {
            for (Group group : host.directory().getGroups(user)) {
                if (group.getName().equals("confluence-administrators")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // an unreadable membership grants nothing
        }
        response.sendError(403);
        return false;
    }

    private static Method method(Class<?> type, String name) {
        for (String candidate : new String[] {name, "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1)}) {
            try {
                return type.getMethod(candidate);
            } catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        return null;
    }

    /** A setter whose type is a plugin bean gets that bean, else the host's service of that type. */
    private void inject(Object action) throws ReflectiveOperationException {
        ApplicationContext context = host.context();
        for (Method setter : action.getClass().getMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (!setter.getName().startsWith("set") || types.length != 1 || setter.isAnnotationPresent(StrutsParameter.class)
                    || types[0].getName().startsWith("java")) {
                continue;
            }
            Object service = context.getBeanProvider(types[0]).getIfUnique();
            List<?> hostServices = OsgiServices.getServices(types[0]);
            if (service == null && !hostServices.isEmpty()) {
                service = hostServices.get(0);
            }
            if (service != null) {
                setter.invoke(action, service);
            }
        }
    }

    /**
     * Only String, Long/long and Boolean/boolean setters are filled here, each from the first
     * value of its parameter. Setters of any other type are skipped, whereas Struts converts ints,
     * arrays, dates and more.
     */
    private static void bind(ActionSupport action, Map<String, String[]> parameters) throws ReflectiveOperationException {
        for (Method setter : action.getClass().getMethods()) {
            String field = setter.getName().length() > 3 ? Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4) : "";
            if (!setter.isAnnotationPresent(StrutsParameter.class) || setter.getParameterCount() != 1 || !parameters.containsKey(field)) {
                continue;
            }
            String value = parameters.get(field)[0];
            Class<?> type = setter.getParameterTypes()[0];
            try {
                if (type == String.class) {
                    setter.invoke(action, value);
                } else if (type == Long.class || type == long.class) {
                    setter.invoke(action, value.isBlank() ? null : Long.valueOf(value.trim()));
                } else if (type == Boolean.class || type == boolean.class) {
                    setter.invoke(action, Boolean.parseBoolean(value));
                }
            } catch (NumberFormatException e) {
                action.addFieldError(field, "Invalid field value for field \"" + field + "\".");
            }
        }
    }

    private void render(Element declared, String result, Object action, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ReflectiveOperationException {
        NodeList results = declared.getElementsByTagName("result");
        for (int i = 0; i < results.getLength(); i++) {
            Element element = (Element) results.item(i);
            if (!element.getAttribute("name").equals(result)) {
                continue;
            }
            String location = element.getTextContent().trim();
            if (element.getAttribute("type").equals("redirect")) {
                // Only ${name} with a plain word name is replaced here, by calling its get or is
                // method. Struts evaluates an OGNL expression instead, so here something like
                // ${a.b} is left unreplaced.
                Matcher matcher = PROPERTY.matcher(location);
                StringBuilder url = new StringBuilder();
                while (matcher.find()) {
                    Object value = property(action, matcher.group(1));
                    matcher.appendReplacement(url, Matcher.quoteReplacement(
                            value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8)));
                }
                matcher.appendTail(url);
                response.sendRedirect(request.getContextPath() + url);
            } else {
                response.setContentType("text/html;charset=UTF-8");
                // The template here sees only $action and $xsrfToken, whereas Confluence puts many
                // more helpers into a Velocity context.
                response.getWriter().write(VelocityUtils.getRenderedTemplate(location, Map.of("action", action, "xsrfToken", xsrfToken)));
            }
            return;
        }
        throw new IllegalStateException("No result " + result + " for action " + declared.getAttribute("name"));
    }

    private static Object property(Object action, String name) throws ReflectiveOperationException {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = method(action.getClass(), "get" + suffix);
        return (getter != null ? getter : action.getClass().getMethod("is" + suffix)).invoke(action);
    }
}
