/*
 * An EL evaluator asks this context for its resolver and its two mappers. The mappers are the
 * constructor's arguments as given, and the resolver chain is built once per context.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.VariableMapper;

/**
 * An EL context over the given function and variable mappers, with the standard read-only
 * resolvers.
 */
public class CustomELContext extends ELContext {

    private final FunctionMapper functionMapper;
    private final VariableMapper variableMapper;
    private final CompositeELResolver resolver = new CompositeELResolver();

    public CustomELContext(FunctionMapper functionMapper, VariableMapper variableMapper) {
        this.functionMapper = functionMapper;
        this.variableMapper = variableMapper;
        // The composite tries its resolvers in the order added, so arrays, lists and maps come
        // before beans. The true flag makes each resolver read-only, so an assignment through this
        // context fails with PropertyNotWritableException.
        resolver.add(new ArrayELResolver(true));
        resolver.add(new ListELResolver(true));
        resolver.add(new MapELResolver(true));
        resolver.add(new BeanELResolver(true));
    }

    @Override
    public ELResolver getELResolver() {
        return resolver;
    }

    @Override
    public FunctionMapper getFunctionMapper() {
        return functionMapper;
    }

    @Override
    public VariableMapper getVariableMapper() {
        return variableMapper;
    }
}
