/*
 * Spring condition that is true only when the Jersey 1 ResourceFilterFactory class can be loaded
 * through the context's class loader; it gates Jersey1Config.
 */
package org.evritro.atlassian.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class Jersey1Condition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        try {
            Class resourceFilterFactoryClass = conditionContext.getClassLoader().loadClass("com.sun.jersey.spi.container.ResourceFilterFactory");
            return resourceFilterFactoryClass != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
