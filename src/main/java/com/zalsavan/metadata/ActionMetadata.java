package com.zalsavan.metadata;

import java.lang.reflect.Method;

/**
 * An action an agent offers: its name and the method that implements it.
 */
public class ActionMetadata {

    private final String name;
    private final Method method;

    public ActionMetadata(String name, Method method) {
        this.name = name;
        this.method = method;
    }

    public String getName() {
        return name;
    }

    /** The implementing method, or null when the action has none. */
    public Method getMethod() {
        return method;
    }
}
