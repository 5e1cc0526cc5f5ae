/*
 * Base class for callbacks whose data type is recovered at runtime from the subclass's generic
 * superclass, so a caller can learn T from the instance alone.
 */
package com.galmera.offline.gameplus.callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Http callback whose data is typed by the subclass's type argument.
 */
public abstract class AbstractHttpCallback<T> {

    public abstract void callback(int code, String message, T data);

    /**
     * The type argument that the anonymous subclass gives, such as String in
     * new AbstractHttpCallback&lt;String&gt;() {...}.
     */
    public Type getGenericType() {
        // Only the direct superclass is read: if the class extends another subclass rather than
        // AbstractHttpCallback<T> itself, that superclass's first argument, if any, is returned.
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            return ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
