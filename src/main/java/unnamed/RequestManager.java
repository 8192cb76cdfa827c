/*
 * Abstract base for API clients that run work in two ways. A ScheduledTask runs on a single lazily
 * created HandlerThread, so scheduled tasks run one at a time in order. A PooledTask runs on a
 * lazily created pool of eight threads. Each kind is handed over through a post to mainHandler and
 * is kept in a map under a random key, so cancel() can find it. The class also notifies registered
 * Listeners and tracks the lowest and highest ids seen, which buildQuery uses when paging.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.model.MetaException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.obdarix.util.catcher.CrashCatcherActivity;

public abstract class RequestManager {
    protected static final String clientKey = "YOUR_CLIENT_KEY";
    protected static final String clientSecret = "YOUR_CLIENT_SECRET";
    protected Long minId = null;
    protected Long maxId = null;

    private ExecutorService executor;
    private HandlerThread handlerThread;
    private Handler handler;
    final List<Listener> listeners = new LinkedList<Listener>();

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so a RequestManager must
     * be created on a thread that has one.
     */
    protected final Handler mainHandler = new Handler();
    private final Map<String, ScheduledTask> scheduledTasks = new HashMap<String, RequestManager.ScheduledTask>();
    private final Map<String, PooledTask> pooledTasks = new HashMap<String, PooledTask>();
    private final String baseUrl;

    protected RequestManager(String baseUrl) {
        // to always end with '/'.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private static String randomKey() {
        return StringUtils.generateUniqueId(6);
    }

    /**
     * quit() drops messages still waiting on the scheduled thread, and shutdownNow() interrupts
     * running pooled tasks. Later calls to submit or schedule create a fresh thread or pool
     * lazily.
     */
    public void shutdown() {
        if (handlerThread != null) {
            handler = null;
            handlerThread.quit();
            handlerThread = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    synchronized Future<Void> submitTask(final Context context, final PooledTask task) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(8);
        }

        final FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CrashCatcherActivity.install(context);
                task.run();
                return null;
            }
        });
        // Handed to the pool from the main thread, so the subclass constructor that called this
        // has set its fields before run() starts.
        final ExecutorService pool = executor;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!pool.isShutdown()) {
                    pool.execute(future);
                }
            }
        });

        synchronized (pooledTasks) {
            pooledTasks.put(task.key, task);
        }

        return future;
    }

    /**
     * Cancelling a task that has not started marks its FutureTask as cancelled, so a later
     * execute() does nothing. A running task gets an interrupt.
     */
    void cancelPooledTask(String fullKey) {
        if (fullKey != null) {
            synchronized (pooledTasks) {
                final PooledTask task = pooledTasks.get(fullKey);
                if (task != null && task.future != null) {
                    task.future.cancel(true);
                }
                pooledTasks.remove(fullKey);
            }
        }
    }

    void scheduleTask(final Context context, final ScheduledTask task) {
        synchronized (scheduledTasks) {
            scheduledTasks.put(task.taskId, task);
        }
        // Handed to the worker thread from the main thread, so the subclass constructor that
        // called this has set its fields before run() starts.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A task cancelled before this post runs is no longer in the map, so it never
                // reaches the worker thread.
                synchronized (scheduledTasks) {
                    if (scheduledTasks.containsKey(task.taskId)) {
                        getHandler(context).post(task);
                    }
                }
            }
        });
    }

    /**
     * Called from the runnable posted to mainHandler, so the thread and its handler are created on
     * that thread.
     */
    protected Handler getHandler(final Context context) {
        if (handler == null) {
            handlerThread = new HandlerThread("service_handler_thread", Process.THREAD_PRIORITY_DEFAULT) {

                @Override
                public void run() {
                    CrashCatcherActivity.install(context);
                    super.run();
                }
            };

            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    public void cancel(String fullKey) {
        if (fullKey != null) {
            // Every PooledTask key carries this prefix, so other keys are treated as scheduled
            // task ids.
            if (fullKey.startsWith("pooled:")) {
                cancelPooledTask(fullKey);
            } else {
                cancelScheduled(fullKey);
            }
        }
    }

    /**
     * Removes the task only while it is still waiting on the handler. A task that is already
     * running finishes.
     */
    public void cancelScheduled(String fullKey) {
        if (fullKey != null) {
            synchronized (scheduledTasks) {
                ScheduledTask task = scheduledTasks.get(fullKey);
                if (handler != null) {
                    handler.removeCallbacks(task);
                }

                scheduledTasks.remove(fullKey);
            }
        }
    }

    public void addListener(final Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(final Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The list stays locked for the whole visit, so visitors must not add or remove listeners
     * while being called.
     */
    protected void notifyListeners(ListenerVisitor visitor) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                visitor.visit(listener);
            }
        }
    }

    /**
     * A null meta passes. Any code other than "200" throws, carrying the meta.
     */
    public static void checkMeta(Meta meta) throws MetaException {
        if (meta == null) {
            return;
        }

        if (!meta.code.equals("200")) {
            throw new MetaException(meta);
        }
    }

    /**
     * count is always sent. since_id and max_id are added only when no range is stored yet or the
     * requested range differs from the stored one, and negative values are left out. For example,
     * with minId 10 and maxId 50, (10, 50, 20) gives "?count=20", while (10, null, 20) gives
     * "?count=20&since_id=10".
     */
    public String buildQuery(Long since_id, Long max_id, int count) {
        String query = "?count=" + count;
        if ((minId == null || maxId == null) || ((since_id != null) && (max_id == null)) || ((since_id == null) && (max_id != null))
                || ((since_id != null) && (max_id != null) && (!since_id.equals(minId) || !max_id.equals(maxId)))) {
            if ((since_id != null) && 0 <= since_id) {
                query += "&since_id=" + since_id;
            }
            if ((max_id != null) && 0 <= max_id) {
                query += "&max_id=" + max_id;
            }
        }
        return query;
    }

    /**
     * Keeps the largest id seen. For example, with 40 stored, 30 is ignored and 60 replaces it.
     */
    public void setMaxId(Long maxId) {
        if (this.maxId == null) {
            this.maxId = maxId;
        } else {
            if (this.maxId < maxId) {
                this.maxId = maxId;
            }
        }
    }

    /**
     * Keeps the smallest id seen, mirroring setMaxId.
     */
    public void setMinId(Long minId) {
        if (this.minId == null) {
            this.minId = minId;
        } else {
            if (this.minId > minId) {
                this.minId = minId;
            }
        }
    }

    public Long getMaxId() {
        if (maxId == null) {
            return null;
        } else {
            return maxId;
        }
    }

    public Long getMinId() {
        return minId;
    }

    /**
     * The constructor schedules the task; it runs once the constructing code has finished.
     */
    public abstract class ScheduledTask implements Runnable {
        public final String taskId = randomKey();
        final int requestCode;

        public ScheduledTask(final Context context, int requestCode) {
            this.requestCode = requestCode;
            scheduleTask(context, this);
        }
    }

    /**
     * The constructor submits the task; it runs once the constructing code has finished.
     */
    public abstract class PooledTask implements Runnable {
        /**
         * The prefix lets cancel() send this key to cancelPooledTask.
         */
        public final String key = "pooled:" + randomKey();
        final String label;
        /**
         * Assigned from submitTask during construction, so cancelPooledTask can cancel it once the
         * constructor has returned.
         */
        final Future<Void> future;

        public PooledTask(final Context context, String label) {
            this.label = label;
            future = submitTask(context, this);
        }

        @Override
        public String toString() {
            return label;
        }

    }
}
