/*
 * Runs a polling loop on its own thread: each pass asks the subclass for an element, hands it to
 * the shared executor, and then calls a subclass hook on success or on failure. When nothing is
 * fetched, the loop sleeps with a backoff that doubles up to maxSleepTime and drops back once work
 * is found. Any Throwable from fetching or executing is counted, passed to exceptionCaught and
 * followed by a one-second pause, so the loop continues until stop clears the running flag.
 */
package com.zw.zcf.dispatcher;

import com.zw.zcf.util.Counter;
import com.zw.zcf.util.ThreadUtils;

/**
 * Description: 工做线程
 */
public abstract class AbstractWorker<T> implements Runnable {
    private int workerId;
    protected volatile boolean running;
    protected volatile boolean isWorking;
    /**
     * Current backoff; with the defaults the first idle pass sleeps 200 ms, then 400 and 800, then
     * 1000 ms from then on.
     */
    private long sleepTime = 100;
    private long maxSleepTime = 1000;
    private IExecutor<T> executor;
    private Counter errorCounter = new Counter();
    
    private Thread thread;
    
    public AbstractWorker(IExecutor<T> executor){
        this.executor = executor;
        this.running = true;
    }
    
    public void start(){
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * The loop checks the flag only between passes, so the thread can keep going for one execute
     * or up to maxSleepTime of sleep after this returns.
     */
    public void stop(){
        this.running = false;
    }
    
    public boolean isAlive(){
        return thread.isAlive();
    }
    
    @Override
    public void run() {
        while (running) {
            T element = null;
            try {
                element = fetchElement();
                if (element == null) {
                    ThreadUtils.sleep(getSleepTime());
                } else {
                    resetSleepTime();
                    isWorking = true;
                    executor.execute(element);
                    executeSuccess(element);
                    element = null;
                }
            } catch (Throwable e) {
                // element is still non-null here if execute or executeSuccess threw, and null if
                // fetchElement threw.
                errorCounter.inc();
                exceptionCaught(e, element);
                ThreadUtils.sleep(1000L);
            } finally {
                isWorking = false;
            }
        }
    }
    
    protected abstract T fetchElement();

    protected abstract void executeSuccess(T element);

    protected abstract void exceptionCaught(Throwable e, T element);
    
    private long getSleepTime() {
        sleepTime = sleepTime * 2;
        if (sleepTime > maxSleepTime) {
            sleepTime = maxSleepTime;
        }
        return sleepTime;
    }

    private void resetSleepTime() {
        // Set to 50 so that the next idle pass, after doubling, sleeps 100 ms.
        sleepTime = 50;
    }

    public boolean isWorking() {
        return isWorking;
    }

    public int getWorkerId() {
        return workerId;
    }

    public AbstractWorker<T> setWorkerId(int id) {
        this.workerId = id;
        return this;
    }

    /**
     * @return the executor
     */
    public IExecutor<T> getExecutor() {
        return executor;
    }

    /**
     * @param executor
     *            the executor to set
     */
    public AbstractWorker<T> setExecutor(IExecutor<T> executor) {
        this.executor = executor;
        return this;
    }

    public AbstractWorker<T> setMaxSleepTime(long maxSleepTime){
        this.maxSleepTime = maxSleepTime;
        return this;
    }
    
    public long getMaxSleepTime(){
        return maxSleepTime;
    }

    public Counter getErrorCounter() {
        return errorCounter;
    }

    public AbstractWorker<T> setErrorCounter(Counter errorCounter) {
        this.errorCounter = errorCounter;
        return this;
    }

    
}
