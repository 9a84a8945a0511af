package com.baidu.pass.ndid.base.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work on one shared thread, in the order it was handed in.
 */
public class TaskDispatcher {

    private static final TaskDispatcher instance = new TaskDispatcher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    public void submit(EventTask task) {
        executor.submit(task);
    }

    public void execute(EventTask task) {
        executor.execute(task);
    }
}
