/*
 * Runs tasks on a ThreadPoolExecutor that widens itself under load. Each submit first checks the
 * queue, and if 16 or more tasks are waiting it raises both core and maximum size by four and lets
 * core threads time out. Callables submitted through submitCallable have their Futures kept in a
 * list owned by the submitting thread, so that same thread must later call obtainTaskResult to
 * block until they finish and to clear the list. After every task runs, afterExecute calls get on
 * it, so an exception thrown inside the task is printed rather than lost.
 */
package com.caltanix.sdk.utils.ThreadPool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonThreadPool extends ThreadPoolExecutor {
    /**
     * Processor count, read once at class load; on a 4-core device the cap below becomes 4 * 2 *
     * 10 = 80.
     */
    protected static int CORE_THREAD = Runtime.getRuntime().availableProcessors();
    /**
     * Growth is allowed while the core size is at most this value, so with an 80 cap a pool at
     * core 80 still grows once more, to 84.
     */
    private static int MAX_CORE_THREAD = CORE_THREAD * 2 * 10;

    private static final int INCREMENT_CORE_THREAD = 4;      //当队列中等待的任务大于一定数量时，超过核心缓存池，则增加的小数值
    private static final int BLOCK_QUEUE_WAIT_SIZE = 4 * 4;   //阻塞队列等待任务数达到BLOCK_QUEUE_WAIT_SIZE，异步并行线程池就开始增加小数目的核心缓存池容量

    protected CommonThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        initPoolParams(corePoolSize);
    }

    private LinkedBlockingQueue<Runnable> myBlockingQueue;

    private final AtomicInteger mCoreThreadSize = new AtomicInteger(0); //线程池中核心缓存池大小
    private final AtomicInteger mBlockingQueueSize = new AtomicInteger(0); //记录阻塞队列的大小

    /**
     * Each thread gets its own list, so Futures from different submitting threads never mix and
     * obtainTaskResult only sees the caller's own tasks.
     */
    private final ThreadLocal<List<Future<?>>> mThreadLocal = new ThreadLocal<List<Future<?>>>() {
        @Override
        protected ArrayList<Future<?>> initialValue() {
            return new ArrayList<Future<?>>();
        }
    };

    private void initPoolParams(int corePoolSize) {
        mCoreThreadSize.getAndSet(corePoolSize);
        mBlockingQueueSize.getAndSet(getQueue().size());
    }

    /**
     * 异步并发执行Runnable
     *
     * @param mRunnable
     */
    public void submitRunnable(Runnable mRunnable) {
        calcPoolSize();
        try {
            // submit wraps the Runnable in a FutureTask; the Future is dropped here, so the task's
            // outcome only shows up in afterExecute.
            submit(mRunnable);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步执行，希望获取异步执行结果
     *
     * @param mCallable
     */
    public void submitCallable(Callable<?> mCallable) {
        calcPoolSize();
        try {
            Future<?> mTask = submit(mCallable);
            synchronized (mThreadLocal) {
                List<Future<?>> mList = mThreadLocal.get();
                mList.add(mTask);
                mThreadLocal.set(mList);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步调用结果阻塞运行
     */
    public void obtainTaskResult() {
        // Futures are awaited in submission order, and the first one that throws ends the loop, so
        // later ones are not waited on; finally discards the list either way, so the next batch
        // starts empty.
        List<Future<?>> mList = mThreadLocal.get();
        try {
            for (Future<?> mFuture : mList) {
                mFuture.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mThreadLocal.remove();
        }
    }


    /**
     * 根据阻塞队列的大小来判断线程池是否增大核心池大小
     */
    private synchronized void calcPoolSize() {
        // Synchronized so that two submitters who both see a long queue each add four, instead of
        // both reading a core size of 8 and both setting 12.
        final int mSize = getQueue().size();
        //当等待任务数不小于BLOCK_QUEUE_WAIT_SIZE，并且核心大小不超过最大核心容量时，线程池核心大小就增加一定数目；
        if (mSize >= BLOCK_QUEUE_WAIT_SIZE && getCorePoolSize() <= MAX_CORE_THREAD) {
            Log.d("chendh", String.format("calc queue size: %d, core1 size: %d ",
                    getQueue().size(), getCorePoolSize()));
            // Core and maximum are set to the same value. The maximum is raised first, since
            // raising core above the current maximum makes setCorePoolSize throw on newer runtimes.
            int mCalcCoreThreadSize = getCorePoolSize() + INCREMENT_CORE_THREAD;
            setMaximumPoolSize(mCalcCoreThreadSize);
            setCorePoolSize(mCalcCoreThreadSize);
            // Lets idle threads, the original core ones included, exit after the keep-alive time,
            // so the thread count can fall back even though the core size value here only ever
            // rises.
            if(!allowsCoreThreadTimeOut()) {
                allowCoreThreadTimeOut(true);
            }
            // Records the new size; this atomic only mirrors what was passed to setCorePoolSize.
            mCoreThreadSize.getAndSet(mCalcCoreThreadSize);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return super.shutdownNow();
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        try {
            // Tasks from submit arrive as finished FutureTasks, so get returns at once and
            // rethrows any task failure wrapped in ExecutionException, which is printed here.
            Future<?> future = (Future<?>) r;
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
