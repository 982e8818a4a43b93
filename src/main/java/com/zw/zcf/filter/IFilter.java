/*
 * Single-method check that returns a boolean for one element.
 */
package com.zw.zcf.filter;

public interface IFilter<T> {
    public boolean filter(T t);
}
