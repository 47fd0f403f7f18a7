/*
 * Table of EL functions. register resolves a public method by reflection once and stores it under
 * a prefix-qualified key, and resolveFunction reads it back for the EL engine. The concurrent map
 * lets registration and resolution happen on different threads.
 */
package org.evritro.atlassian.amazons3.common.bl.impl;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.FunctionMapper;

import org.apache.commons.lang3.StringUtils;

public class ELFunctionMapper extends FunctionMapper {

    private final Map<String, Method> functions = new ConcurrentHashMap<String, Method>();

    public void register(String prefix, String localName, Class<?> owner, String methodName, Class<?>... methodParametersTypes) {
        String key = mapKey(prefix, localName);
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method makes
            // register fail with an unchecked exception.
            method = owner.getMethod(methodName, methodParametersTypes);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        }

        functions.put(key, method);
    }

    @Override
    public Method resolveFunction(String prefix, String localName) {
        return functions.get(mapKey(prefix, localName));
    }

    private String mapKey(String prefix, String localName) {
        // A blank prefix keys by the bare local name; otherwise prefix "s3" and name "size" give
        // "s3:size". Registering the same key again replaces the earlier method.
        return StringUtils.isBlank(prefix)
                ? localName
                : prefix + ":" + localName;
    }


}
