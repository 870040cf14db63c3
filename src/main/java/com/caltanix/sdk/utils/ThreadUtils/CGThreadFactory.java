/*
 * Names each thread it creates tag-name-N, with N counting up from 1 for each factory; the atomic
 * counter keeps names unique when threads are made concurrently.
 */
package com.caltanix.sdk.utils.ThreadUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以 "tag-name-序号" 命名线程的工厂
 */
public class CGThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger(1);

    public CGThreadFactory(String tag, String name) {
        this.prefix = tag + "-" + name + "-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, prefix + count.getAndIncrement());
    }
}
