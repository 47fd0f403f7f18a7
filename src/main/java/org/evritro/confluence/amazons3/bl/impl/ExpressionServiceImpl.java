/*
 * Supplies the EL expression factory and fresh evaluation contexts in which templates can call two
 * functions: now() for the current UTC timestamp and user() for the current user's name. The
 * factory is created once in init. Each context call builds new function and variable mappers, so
 * variables set by one caller never reach another caller's context.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.sun.el.ExpressionFactoryImpl;
import com.sun.el.lang.FunctionMapperImpl;
import com.sun.el.lang.VariableMapperImpl;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.bl.ExpressionService;
import org.evritro.atlassian.amazons3.common.bl.impl.CustomELContext;

/**
 * Implementation of ExpressionService interface.
 */
@Named @Singleton
public class ExpressionServiceImpl implements ExpressionService {

    /**
     * Resolved by reflection when the class loads; if a name matched no public method, class
     * loading would fail with IllegalArgumentException.
     */
    private static final Method METHOD_USER = method("user");

    private static final Method METHOD_NOW = method("now");

    private volatile ExpressionFactory factory;

    @PostConstruct
    public void init() {
        factory = new ExpressionFactoryImpl();
    }

    private static Method method(String name, Class<?> ... paramTypes) {
        try {
            return ExpressionServiceImpl.class.getMethod(name, paramTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public ExpressionFactory getFactory() {
        return factory;
    }

    @Override
    public ELContext context() {
        FunctionMapperImpl functionMapper = new FunctionMapperImpl();
        VariableMapperImpl variableMapper = new VariableMapperImpl();
        // The empty prefix lets templates call the functions unqualified, as ${now()} and
        // ${user()}.
        functionMapper.addFunction("", "now", METHOD_NOW);
        functionMapper.addFunction("", "user", METHOD_USER);
        return new CustomELContext(functionMapper, variableMapper);
    }

    public static String now() {
        Date now = new Date();
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // output is in UTC with millisecond precision.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(now);
    }

    public static String user() {
        return AuthenticatedUserThreadLocal.get().getName();
    }
}
