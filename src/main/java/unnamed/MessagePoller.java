/*
 * Polls a data source on a background schedule and hands each parsed message to a listener.
 * startPolling creates a single-thread scheduled executor that runs task at a fixed rate. Each run
 * calls listener.start, then reads the source through MessageReader and dispatches the messages in
 * order. The executor and future fields are shared by startPolling and stop, so stop must follow a
 * start.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MessagePoller {

    private final StreamListener listener;
    private final MessageReader reader;

    public MessagePoller(
            StreamListener onPollListener,
            DataSource source) {
        this.listener = onPollListener;
        this.reader = new MessageReader(source);
    }

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    
    /**
     * Runs on the executor thread. Catching every exception keeps the fixed-rate schedule alive,
     * because a periodic task that throws suppresses its later runs. A parse error drops that
     * tick's whole batch, and a dispatch error skips the rest of the batch.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            listener.start();
            try {
                for (final Message message : reader.readAll()) {
                    listener.dispatch(message);
                }
            } catch (Exception e) {
            }
        }
    };

    public void startPolling(int firstMs, int periodMs) {
        executor = Executors.newScheduledThreadPool(1);
        future = executor.scheduleAtFixedRate(task, firstMs, periodMs,
                TimeUnit.MILLISECONDS);
    }

    /**
     * The first tick comes after 50 ms, then one every 50 ms.
     */
    public void start() {
    	startPolling(50, 50);
    }
    
    /**
     * cancel(true) interrupts a tick in progress, and shutdown lets the thread end; starting again
     * creates a fresh executor.
     */
    public void stop() {
        future.cancel(true);
        executor.shutdown();
        executor = null;
    }
}
