/*
 * Spring condition that is true only when the JAX-RS 2 DynamicFeature class can be loaded; a
 * missing class makes it false, and it gates Jersey2Config.
 */
package org.evritro.atlassian.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class Jersey2Condition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        try {
            Class dynamicFeatureClass = conditionContext.getClassLoader().loadClass("javax.ws.rs.container.DynamicFeature");
            return dynamicFeatureClass != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
