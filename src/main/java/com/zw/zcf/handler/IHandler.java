/*
 * Processes one element and reports a boolean outcome.
 */
package com.zw.zcf.handler;

public interface IHandler<T> {
    public boolean handle(T t);

}
