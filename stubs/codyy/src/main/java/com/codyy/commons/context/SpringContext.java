/*
 * Stand-in for the host platform's Spring context, which no registry serves and this project
 * does not start: a bean is a new instance of the asked class.
 */
package com.codyy.commons.context;

public class SpringContext {
    public static <T> T getBean(Class<T> type) {
        try {
            return type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
