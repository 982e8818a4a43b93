/*
 * Worker that drains its own IQueue and keeps queueCounter in step with the queue's contents. In
 * safe mode the head is only peeked, and it is removed after a successful run. An element whose
 * execution throws therefore stays at the head and is fetched again after the one-second pause.
 * Otherwise the element is polled up front, and a failure is only logged.
 */
package com.zw.zcf.dispatcher;

import com.zw.zcf.queue.IQueue;
import com.zw.zcf.util.Counter;
import com.zw.zcf.util.LogUtils;

import java.util.Date;

import org.apache.log4j.Logger;

public class QueueWorker<T> extends AbstractWorker<T> {
    
    private static Logger logger = Logger.getLogger(QueueWorker.class);
    private static Logger workerLogger = LogUtils.createLogger("worker", "worker");
    
    private Counter queueCounter = new Counter();
    
    private IQueue<T> queue;
    private boolean safe;
    
    public QueueWorker(IExecutor<T> executor, IQueue<T> queue){
        this(executor, queue, false);
    }
    
    public QueueWorker(IExecutor<T> executor, IQueue<T> queue, boolean safe){
        super(executor);
        this.queue = queue;
        this.safe = safe;
    }
    
    @Override
    protected T fetchElement() {
        if (this.safe) {
            return this.queue.peek();
        } else {
            // The counter drops only when poll actually returned an element.
            T t = this.queue.poll();
            if (t != null) {
                this.queueCounter.dec();
            }
            return t;
        }
    }

    @Override
    protected void executeSuccess(T element) {
        LogUtils.debug(workerLogger, "[{0}] - QueueWorker({1}) executed successfully '{2}'.", new Date().toLocaleString(), this.getWorkerId(), element);
        // The peeked element is still at the head, so this poll removes exactly that element
        // provided only this worker's thread takes from the queue.
        if (this.safe) {
            this.queueCounter.dec();
            this.queue.poll();
        }
    }

    @Override
    protected void exceptionCaught(Throwable e, T element) {
        LogUtils.error(logger, e, "QueueWorker run error, element: {0}", element);
    }

    public boolean addToQueue(T element) {
        // The counter is raised before the add, and lowered again when the add returns false.
        this.queueCounter.inc();
        if (this.queue.add(element)) {
            return true;
        }
        this.queueCounter.dec();
        return false;
    }
    
    public IQueue<T> getQueue(){
        return this.queue;
    }

    public Counter getQueueCounter() {
        return queueCounter;
    }

    public void setQueueCounter(Counter queueCounter) {
        this.queueCounter = queueCounter;
    }
}
