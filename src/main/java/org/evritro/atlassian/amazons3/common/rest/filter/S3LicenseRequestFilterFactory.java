/*
 * Decides for each resource method whether the license filter applies, sharing one filter instance
 * across every method that qualifies.
 */
package org.evritro.atlassian.amazons3.common.rest.filter;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.annotation.Priority;

@Priority(2000)
public class S3LicenseRequestFilterFactory implements ResourceFilterFactory {

    private final S3LicenseRequestFilter s3LicenseRequestFilter;

    public S3LicenseRequestFilterFactory(S3LicenseRequestFilter s3LicenseRequestFilter) {
        this.s3LicenseRequestFilter = s3LicenseRequestFilter;
    }

    @Override
    public List<ResourceFilter> create(AbstractMethod abstractMethod) {
        final S3License method = abstractMethod.getAnnotation(S3License.class);
        final S3License resource = abstractMethod.getResource().getAnnotation(S3License.class);

        // An S3License on either the method or its resource class is enough. Without either, the
        // method gets no filter and is not license-checked through this factory.
        if (method != null || resource != null) {
            return Collections.<ResourceFilter>singletonList(s3LicenseRequestFilter);
        }

        return Collections.emptyList();
    }
}
