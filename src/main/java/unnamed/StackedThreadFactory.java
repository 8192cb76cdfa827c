/*
 * Creates non-daemon, normal-priority threads with a requested stack size of 128000 bytes, named
 * from a per-factory pool number and a per-thread counter.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StackedThreadFactory
    implements ThreadFactory
{
    private static final AtomicInteger POOL_COUNT = new AtomicInteger(1);

    private final AtomicInteger threadCount = new AtomicInteger(1);

    private final ThreadGroup group;
    private final String namePrefix;

    public StackedThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        group = (s != null)
        	? s.getThreadGroup()
        	: Thread.currentThread().getThreadGroup();
        // Each factory takes the next pool number at construction, so the first factory names its
        // threads "stacked-1-thread-1", "stacked-1-thread-2", and so on.
        namePrefix = "stacked-" + POOL_COUNT.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r,
                              namePrefix + threadCount.getAndIncrement(),
                              128000);
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
