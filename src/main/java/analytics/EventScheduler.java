/*
 * Runs queued tasks through two FIFO queues, track and report, each drained by its own
 * QueueWorker. startWorkers submits both workers to a shared pool sized at twice the processor
 * count. Each worker hands its tasks to a private single-thread executor, so tasks from one queue
 * run one at a time in enqueue order. stopWorkers puts a stop task on the track queue. That task
 * flags both workers, and each then drains what is left and shuts its executor down. stopWorkers
 * needs startWorkers to have run first. A separate scheduled pool runs periodic jobs.
 */
package analytics;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EventScheduler {

    private static EventScheduler instance;

    /**
     * Guarded by synchronizing on the list itself, in both enqueueTrack and pollTrack.
     */
    private final LinkedList<Runnable> trackQueue = new LinkedList<>();

    private final LinkedList<Runnable> reportQueue = new LinkedList<>();

    /**
     * Holds the two worker loops, each occupying one thread for as long as it runs, plus anything
     * passed to execute.
     */
    private static ExecutorService sendExecutor;

    private ScheduledExecutorService scheduler;

    private QueueWorker trackWorker;
    private QueueWorker reportWorker;

    /**
     * Synchronized, so concurrent first calls create only one scheduler and its pools.
     */
    public static synchronized EventScheduler getInstance() {
        try {
            if (null == instance) {
                instance = new EventScheduler();
            }
        } catch (Exception e) {
            Logger.printException(e);
        }

        return instance;
    }

    EventScheduler() {
        this.scheduler = Executors.newScheduledThreadPool(2);
        sendExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    public void enqueueReport(Runnable r) {
        try {
            synchronized (reportQueue) {
                reportQueue.addLast(r);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public void enqueueTrack(Runnable r) {
        try {
            synchronized (trackQueue) {
                trackQueue.addLast(r);
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * 执行事件上报
     */
    public void execute(Runnable r) {
        // A null task is ignored. A task rejected after shutdownExecutor throws, and that
        // exception is caught and logged.
        if (null != r) {
            try {
                sendExecutor.execute(r);
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    /**
     * 定时任务
     */
    public void scheduleAtFixedRate(Runnable r, long initialDelay, long delay) {
        // A shut-down scheduler is replaced, so scheduling after shutdownScheduler still works.
        // The delay is the period in milliseconds: initialDelay 0 and delay 5000 run r at 0 s, 5
        // s, 10 s and so on.
        if (null == scheduler || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(2);
        }

        scheduler.scheduleAtFixedRate(r, initialDelay, delay, TimeUnit.MILLISECONDS);

    }

    /**
     * Returns null when the queue is empty; workers treat null as idle and sleep.
     */
    public Runnable pollReport() {
        try {
            synchronized (reportQueue) {
                if (reportQueue.size() > 0) {
                    return reportQueue.removeFirst();
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
        return null;
    }


    /**
     * 从队列中取可执行事件上报的任务
     */
    public Runnable pollTrack() {
        try {
            synchronized (trackQueue) {
                if (trackQueue.size() > 0) {
                    return trackQueue.removeFirst();
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }

        return null;
    }

    public void startWorkers() {
        try {
            Logger.info("QA.EventTPScheduler", "EventSchedule resumeOrStartEventSchedule:%s" + "dd");
            // Fresh workers are created on each call, and these fields hold the newest pair for
            // stopWorkers.
            trackWorker = new QueueWorker(QueueType.Track);
            reportWorker = new QueueWorker(QueueType.Report);
            execute(trackWorker);
            execute(reportWorker);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public void shutdownExecutor() {
        if (null != sendExecutor) {
            sendExecutor.shutdown();
        }
    }

    public void shutdownScheduler() {
        if (null != scheduler) {
            scheduler.shutdown();
        }
    }

    public void stopWorkers() {
        // The stop task runs on the track worker's single-thread executor, so it runs only after
        // the track tasks handed over before it. Tasks queued after it are still run by the drain
        // that follows.
        Runnable stopTask =  new Runnable() {
            @Override
            public void run() {
                trackWorker.setStopped(true);
                reportWorker.setStopped(true);
            }
        };

        enqueueTrack(stopTask);
    }

    public class QueueWorker implements Runnable {
        private QueueType type = QueueType.Track;
        private ExecutorService executor;
        /**
         * volatile, because the flag is written by the stop task on an executor thread and read by
         * the worker loop on a pool thread.
         */
        private volatile boolean stopped = false;

        public QueueWorker(QueueType type) {
            try {
                this.type = type;
                this.executor = Executors.newFixedThreadPool(1);
            } catch (Exception e) {
                Logger.printException(e);
            }
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        private Runnable pollOwnQueue() {
            return QueueType.Track.equals(type) ? pollTrack() : pollReport();
        }

        @Override
        public void run() {
            try {
                Runnable r;
                for (; !stopped; ) {
                    r = pollOwnQueue();

                    if (r != null) {
                        executor.execute(r);
                    } else {
                            try {
                                // An empty queue makes the worker wait 300 ms, so a newly queued
                                // task may wait up to that long before it is handed over.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                Logger.printException(e);
                            }
                    }
                }

                // Each worker drains its own queue, so tasks still queued are run in order.
                if (stopped) {
                    r = pollOwnQueue();
                    while (null != r) {
                        executor.execute(r);
                        r = pollOwnQueue();
                    }
                    // shutdown lets tasks already handed over finish, but rejects any later
                    // submission.
                    executor.shutdown();
                }

            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    /**
     * an enum for track queue and report queue
     */
    public enum QueueType {
        Track,
        Report
    }
}
