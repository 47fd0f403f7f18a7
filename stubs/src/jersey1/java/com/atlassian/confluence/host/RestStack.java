/* Stand-in for Confluence's REST module under Jersey 1: the plugin's resources with JSON, its exported license filter factory and multipart parts. */
package com.atlassian.confluence.host;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.evritro.atlassian.amazons3.common.rest.v1.common.S3BucketResource;
import org.evritro.atlassian.amazons3.common.rest.v1.content.S3ContentResource;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class RestStack {

    public static Servlet servlet(ApplicationContext plugin) {
        AutowireCapableBeanFactory beans = plugin.getAutowireCapableBeanFactory();
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(List.of(beans.createBean(S3BucketResource.class), beans.createBean(S3ContentResource.class),
                new Json(), new MultipartParts()));
        // Jersey 1 takes filter factory instances in a list; these are the ones plugins exported.
        config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, OsgiServices.getServices(ResourceFilterFactory.class));
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        return new ServletContainer(config);
    }

    /** JSON by Jackson's ObjectMapper: its JAX-RS provider needs JAX-RS 2 (NoContentException), absent under Jersey 1. */
    @Provider
    @Produces(MediaType.APPLICATION_JSON)
    private static class Json implements MessageBodyWriter<Object> {

        /**
         * Only a writer: unlike Jackson's JacksonJsonProvider, which also reads JSON bodies, this
         * class gives the resources no JSON request parsing under Jersey 1.
         */
        private final ObjectMapper mapper = new ObjectMapper();

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            // Any type is accepted, String included, so a String result is written as a quoted
            // JSON string; JacksonJsonProvider by default leaves String and byte[] to Jersey's own
            // writers.
            return MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
        }

        @Override
        public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return -1;
        }

        @Override
        public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
            mapper.writeValue(out, value);
        }
    }

    /** Hands a @MultipartFormParam parameter the parts of its field; the body is parsed once per request. */
    @Provider
    private static class MultipartParts implements InjectableProvider<MultipartFormParam, Parameter> {

        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<List<HostFilePart>> getInjectable(ComponentContext context, MultipartFormParam param, Parameter parameter) {
            return new AbstractHttpContextInjectable<List<HostFilePart>>() {
                @Override
                @SuppressWarnings("unchecked")
                public List<HostFilePart> getValue(HttpContext http) {
                    Map<String, List<HostFilePart>> parts = (Map<String, List<HostFilePart>>) http.getProperties()
                            .computeIfAbsent(HostFilePart.class.getName(), key -> HostFilePart.parse(
                                    http.getRequest().getHeaderValue("Content-Type"), http.getRequest().getEntity(InputStream.class)));
                    return parts.getOrDefault(param.value(), List.of());
                }
            };
        }
    }
}
