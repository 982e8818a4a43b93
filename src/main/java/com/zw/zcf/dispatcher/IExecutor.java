/*
 * Callback that processes one element; each worker thread calls execute.
 */
package com.zw.zcf.dispatcher;

/**
 * Description: 执行器
 */
public interface IExecutor<T> {
    public boolean execute(T element);
}
