/* Stand-in for Confluence's REST module under Jersey 2: the plugin's resources with JSON, its license feature and multipart parts. */
package com.atlassian.confluence.host;

import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import org.evritro.atlassian.amazons3.common.rest.v1.common.S3BucketResource;
import org.evritro.atlassian.amazons3.common.rest2.filter.S3LicenseFeature;
import org.evritro.atlassian.amazons3.common.rest2.v1.content.S3ContentResource;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.Providers;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class RestStack {

    // Jersey 2 warns that resource instances are no providers (its issue 3700); they are served all the same.
    private static final Logger PROVIDERS_LOG = Logger.getLogger(Providers.class.getName());

    public static Servlet servlet(ApplicationContext plugin) {
        PROVIDERS_LOG.setLevel(Level.SEVERE);
        AutowireCapableBeanFactory beans = plugin.getAutowireCapableBeanFactory();
        // JacksonJsonProvider here both reads and writes JSON, unlike the write-only Jersey 1
        // class, and by default leaves String results to Jersey's own writer.
        ResourceConfig config = new ResourceConfig().registerInstances(beans.createBean(S3BucketResource.class),
                beans.createBean(S3ContentResource.class), new JacksonJsonProvider(), plugin.getBean(S3LicenseFeature.class),
                new AbstractBinder() {
                    @Override
                    protected void configure() {
                        bind(new MultipartParts()).to(ValueParamProvider.class);
                    }
                }).property(ServerProperties.WADL_FEATURE_DISABLE, true);
        return new ServletContainer(config);
    }

    /** Hands a @MultipartFormParam parameter the parts of its field; the body is parsed once per request. */
    private static class MultipartParts implements ValueParamProvider {

        @Override
        public Function<ContainerRequest, ?> getValueProvider(Parameter parameter) {
            MultipartFormParam param = parameter.getAnnotation(MultipartFormParam.class);
            // Null tells Jersey that this provider does not serve the parameter, so Jersey tries
            // its other providers.
            if (param == null) {
                return null;
            }
            return request -> {
                @SuppressWarnings("unchecked")
                Map<String, List<HostFilePart>> parts = (Map<String, List<HostFilePart>>) request.getProperty(HostFilePart.class.getName());
                if (parts == null) {
                    parts = HostFilePart.parse(request.getHeaderString("Content-Type"), request.getEntityStream());
                    request.setProperty(HostFilePart.class.getName(), parts);
                }
                return parts.getOrDefault(param.value(), List.of());
            };
        }

        @Override
        public PriorityType getPriority() {
            return Priority.HIGH;
        }
    }
}
