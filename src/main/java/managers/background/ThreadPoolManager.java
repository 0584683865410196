package managers.background;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared background threads. Plain tasks run on a pool whose queue holds the runnables
 * themselves, so removeTask can drop one that has not started yet; delayed tasks wait on a separate
 * timer thread and are cancelled through their future.
 */
public class ThreadPoolManager {

    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static ThreadPoolManager threadPoolManager;

    private final ThreadPoolExecutor threadPool;
    private final ScheduledThreadPoolExecutor delayedPool;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadPoolManager() {
        threadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPool.allowCoreThreadTimeOut(true);
        delayedPool = new ScheduledThreadPoolExecutor(1);
        // A cancelled delayed task leaves the queue at once instead of waiting for its time.
        delayedPool.setRemoveOnCancelPolicy(true);
    }

    public static synchronized ThreadPoolManager getThreadPoolManager() {
        if (threadPoolManager == null)
            threadPoolManager = new ThreadPoolManager();
        return threadPoolManager;
    }

    public static Executor getThreadPool() {
        return getThreadPoolManager().threadPool;
    }

    public void runTask(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * Drops the task if it is still queued; a task already running is left to finish.
     */
    public void removeTask(Runnable task) {
        threadPool.remove(task);
    }

    /**
     * When the delay is up the task moves to the pool, so a long task does not hold up the timer.
     */
    public ScheduledFuture<?> runDelayedTask(final Runnable task, long delayMs) {
        return delayedPool.schedule(() -> threadPool.execute(task), delayMs, TimeUnit.MILLISECONDS);
    }

    public void removeDelayedTask(ScheduledFuture<?> future) {
        if (future != null)
            future.cancel(false);
    }

    public Executor getMainThreadExecutor() {
        return mainHandler::post;
    }

    /**
     * Runs each task on the main thread after delayMs.
     */
    public Executor getMainThreadDelayedExecutor(final long delayMs) {
        return task -> mainHandler.postDelayed(task, delayMs);
    }
}
