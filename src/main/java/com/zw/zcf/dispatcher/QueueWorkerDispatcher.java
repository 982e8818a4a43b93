/*
 * Spreads elements over a fixed set of QueueWorkers, each with its own queue and thread and all
 * sharing one executor. Each element goes to the worker picked by its hash code modulo
 * workerCount, so elements with equal hash codes are handled on the same thread. Workers are
 * created and started in the constructor, and the status methods scan them for queue sizes and
 * live or busy threads.
 */
package com.zw.zcf.dispatcher;

import com.zw.zcf.queue.factory.IQueueFactory;
import com.zw.zcf.util.Counter;
import com.zw.zcf.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Description: queue worker 分发器
 */
public class QueueWorkerDispatcher<T> {
    private static Logger logger = Logger.getLogger(QueueWorkerDispatcher.class);
    
    private static String DISPATCH_LOG = "hashCode:{0}, workerCount:{1}, workerNo:{2}, t: {3}"; 
    
    /**
     * Both counters stay null until their setters are called.
     */
    private Counter queueCounter;
    private Counter errorCounter;
    
    private int workerCount;
    private Map<Integer, QueueWorker<T>> workers = new HashMap<Integer, QueueWorker<T>>();
    
    private IQueueFactory<T> cmdQueueFactory;
    
    private boolean safe;
    
    /**
     * Defaults to safe mode, unlike QueueWorker's own two-argument constructor.
     */
    public QueueWorkerDispatcher(int workerCount, IExecutor<T> executor, IQueueFactory<T> queueFactory){
        this(workerCount, executor, queueFactory, true);
    }
    
    public QueueWorkerDispatcher(int workerCount, IExecutor<T> executor, IQueueFactory<T> queueFactory, boolean safe){
        this.workerCount = workerCount;
        this.safe = safe;
        this.cmdQueueFactory = queueFactory;
        for(int i = 0; i < workerCount; i++){
            // Queue names are the worker indexes as strings, and the one executor is called
            // concurrently from every worker thread.
            QueueWorker<T> w = new QueueWorker<T>(executor, queueFactory.create("" + i), this.safe);
            w.setWorkerId(i);
            w.start();
            workers.put(i, w);
        }
    }
    
    public void stop(){
        for (QueueWorker<T> w : workers.values()) {
            w.stop();
        }
    }
    
    public boolean dispatch(T t){
        // Null is rejected before hashCode is read; otherwise routing uses the element's own
        // hashCode.
        if(t == null){
            return false;
        }
        return this.dispatch(t.hashCode(), t);
    }
    
    public boolean dispatch(int hashCode, T t){
        // abs after the modulo so Integer.MIN_VALUE cannot yield a negative index
        int workerNo = Math.abs(hashCode % workerCount);
        // For hashCode -7 and three workers, -7 % 3 is -1 and abs gives worker 1.
        QueueWorker<T> w = workers.get(workerNo);
        w.addToQueue(t);
        LogUtils.debug(logger, DISPATCH_LOG, hashCode, workerCount, workerNo, t);
        return true;
    }
    
    /**
     * 获取有待处理指令的worker
     * @return
     */
    public int getHasQueueWorkerCount(){
        int count = 0;
        for (QueueWorker<T> w : workers.values()) {
            // In safe mode an element under execution is still in its queue, so a busy worker
            // counts here too.
            if(w.getQueue().size() > 0){
                count++;
            }
        }
        return count;
    }
    
    /**
     * 获取正在工作的worker数量
     * @return
     */
    public int getWorkingWorkerCount(){
        int count = 0;
        for (QueueWorker<T> w : workers.values()) {
            if(w.isWorking() && w.isAlive()){
                count++;
            }
        }
        return count;
    }
    
    public int getWorkerCount(){
        int count = 0;
        for (QueueWorker<T> w : workers.values()) {
            if(w.isAlive()){
                count++;
            }
        }
        return count;
    }
    
    public IQueueFactory<T> getCmdQueueFactory(){
        return this.cmdQueueFactory;
    }
    
    public int getTotalQueueCount(){
        int count = 0;
        for (QueueWorker<T> w : workers.values()) {
            count+=w.getQueue().size();
        }
        return count;
    }

    public Counter getQueueCounter() {
        return queueCounter;
    }

    public void setQueueCounter(Counter queueCounter) {
        this.queueCounter = queueCounter;
        for (QueueWorker<T> w : workers.values()) {
            w.setQueueCounter(queueCounter);
            // Each worker switches to the shared counter, which is then raised by that queue's
            // current size so it starts out matching the elements already waiting.
            queueCounter.inc(w.getQueue().size());
        }
    }

    public void setErrorCounter(Counter errorCounter) {
        this.errorCounter = errorCounter;
        for (QueueWorker<T> w : workers.values()) {
            w.setErrorCounter(errorCounter);
        }
    }

    public Counter getErrorCounter() {
        return errorCounter;
    }

}
