/*
 * Checks that neither a task removed from the pool's queue nor a cancelled delayed task runs, and
 * that delayed tasks still run afterwards.
 */
package managers.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolManagerTest {

    @Test
    public void removedTasksNeverRun() throws Exception {
        ThreadPoolManager pool = ThreadPoolManager.getThreadPoolManager();
        final CountDownLatch release = new CountDownLatch(1);
        // Keep every pool thread busy so the next task waits in the queue.
        for (int i = 0; i < 64; i++) {
            pool.runTask(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Counts down once per removed task, so a count still at 2 after the wait means neither
        // ran.
        final CountDownLatch ran = new CountDownLatch(2);
        Runnable queued = ran::countDown;
        pool.runTask(queued);
        pool.removeTask(queued);
        // runDelayedTask returns the handle that removeDelayedTask cancels.
        pool.removeDelayedTask(pool.runDelayedTask(ran::countDown, 100));
        release.countDown();
        Thread.sleep(500);
        assertEquals(2, ran.getCount());

        final CountDownLatch later = new CountDownLatch(1);
        // A fresh 50 ms delayed task must still fire within 2 s.
        pool.runDelayedTask(later::countDown, 50);
        assertTrue(later.await(2, TimeUnit.SECONDS));
    }
}
