/*
 * Keeps named, pre and post handlers for a chain whose handle method is left to subclasses. Every
 * handler is stored wrapped in a TimeLoggerProxy built with 30L and the shared handler time
 * counter. Because of this, getHandler and the getters return the proxies, not the objects passed
 * in.
 */
package com.zw.zcf.handler;

import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHandlerChain<T> implements IHandlerChain<T> {
    /**
     * Pre and post handlers keep the order in which they were added.
     */
    private List<IHandler<T>> preHandlers = new ArrayList<IHandler<T>>();
    private List<IHandler<T>> postHandlers = new ArrayList<IHandler<T>>();
    /**
     * A second addHandler with the same name replaces the earlier one.
     */
    private Map<String, IHandler<T>> handlers = new HashMap<String, IHandler<T>>();

    @Override
    public abstract boolean handle(T t);
    
    @Override
    public IHandler<T> getHandler(String name) {
        return handlers.get(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public IHandlerChain<T> addHandler(String name, IHandler<T> handler) {
        handlers.put(name, (IHandler<T>) new TimeLoggerProxy(30L, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IHandlerChain<T> addPreHandler(IHandler<T> handler) {
        preHandlers.add((IHandler<T>) new TimeLoggerProxy(30L, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IHandlerChain<T> addPostHandler(IHandler<T> handler) {
        postHandlers.add((IHandler<T>) new TimeLoggerProxy(30L, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }
    
    /**
     * Returns the live list, so changes made through it reach the chain.
     */
    public List<IHandler<T>> getPreHandlers(){
        return this.preHandlers;
    }
    
    public List<IHandler<T>> getPostHandlers(){
        return this.postHandlers;
    }
    
    public Map<String, IHandler<T>> getHandlers(){
        return this.handlers;
    }
}
