/*
 * Marks REST classes or methods that need a valid license; it is kept at runtime so the filter
 * factory can read it.
 */
package org.evritro.atlassian.amazons3.common.rest.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface S3License {
}
