/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/** Renders the plugin's templates from the classpath with Apache Velocity. */
public class VelocityUtils {

    private static final VelocityEngine ENGINE = engine();

    private static VelocityEngine engine() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        VelocityEngine engine = new VelocityEngine(properties);
        engine.init();
        // The host's XSRF token macros, writing the "xsrfToken" that the host puts in the context.
        engine.evaluate(new VelocityContext(), new StringWriter(), "xsrf", "#macro(form_xsrfToken)<input type=\"hidden\" name=\"atl_token\" value=\"$!xsrfToken\">#end"
                + "#macro(url_xsrfToken)atl_token=$!xsrfToken#end");
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, ?> context) {
        StringWriter writer = new StringWriter();
        VelocityContext velocityContext = new VelocityContext(new java.util.HashMap<String, Object>(context));
        // References are written HTML-escaped, as Confluence escapes the values its templates show.
        EventCartridge escaping = new EventCartridge();
        escaping.addEventHandler((ReferenceInsertionEventHandler) (reference, value) -> value == null ? null : StringEscapeUtils.escapeHtml(value.toString()));
        escaping.attachToContext(velocityContext);
        ENGINE.mergeTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8", velocityContext, writer);
        return writer.toString();
    }
}
