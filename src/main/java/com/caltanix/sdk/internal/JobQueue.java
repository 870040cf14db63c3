/*
 * Thread-safe first-in, first-out queue of jobs backed by a ConcurrentLinkedQueue; poll hands back
 * the oldest job or null.
 */
package com.caltanix.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 待执行任务的先进先出队列
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    /**
     * 取出最早的任务；队列为空时返回 null
     */
    public Job poll() {
        return jobs.poll();
    }
}
