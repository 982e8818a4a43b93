/*
 * Handler that also holds named, pre and post handlers; each add method returns the chain so calls
 * can be chained.
 */
package com.zw.zcf.handler;

/**
 * Description: 增加与移除Handler不用做同步控制，最好在启动管理器加载完所有Handler以后就不在更改handlers
 */
public interface IHandlerChain<T> extends IHandler<T>{
    public IHandler<T> getHandler(String name);
    
    public IHandlerChain<T> addHandler(String name, IHandler<T> handler);
    
    public IHandlerChain<T> addPreHandler(IHandler<T> handler);
    
    public IHandlerChain<T> addPostHandler(IHandler<T> handler);
}
