package com.baidu.pass.ndid.base.utils;

/**
 * A unit of work for the TaskDispatcher; what the work throws is logged, never passed on.
 */
public class EventTask implements Runnable {

    private final Runnable runnable;

    public EventTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }
    }
}
