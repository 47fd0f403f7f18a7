/*
 * Supplies an EL expression factory and an evaluation context for parsing and evaluating
 * expressions.
 */
package org.evritro.atlassian.amazons3.common.bl;

import javax.el.ELContext;
import javax.el.ExpressionFactory;

public interface ExpressionService {

    ExpressionFactory getFactory();

    ELContext context();
}
