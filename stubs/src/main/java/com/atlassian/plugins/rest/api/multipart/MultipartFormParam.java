/* Stand-in for the host API (stubs/): only the members that the plugin calls. */
package com.atlassian.plugins.rest.api.multipart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds the parts of a multipart request with this field name, as a list of FilePart. */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFormParam {
    String value();
}
