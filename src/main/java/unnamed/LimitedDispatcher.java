/*
 * Runs submitted Runnables on an underlying CoroutineDispatcher while keeping at most parallelism
 * of them running at once. dispatch queues each block and, if a worker slot is free, claims it and
 * hands a WorkerTask to the underlying dispatcher. Each WorkerTask keeps draining the shared queue
 * and gives its slot back through pollTask once the queue is empty. The runningWorkers count,
 * changed through runningWorkersUpdater under lock, and the task queue are the state all workers
 * share.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

/**
 * 基于CoroutineDispatcher的任务限定分配
 * 确保在此基础上运行的连续协程的最大并行度。
 *
 * 如果底层调度器是一个DelayDispatcher，则直接使用它，
 * 否则使用默认的DelayDispatcher。
 *
 */
public final class LimitedDispatcher extends CoroutineDispatcher implements DelayDispatcher {

    public final CoroutineDispatcher dispatcher;
    public final int parallelism;

    public final DelayDispatcher fallbackDispatcher;

    public final ConcurrentLinkedDeque taskQueue;
    public final Object lock;

    public LimitedDispatcher(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        fallbackDispatcher = dispatcher instanceof DelayDispatcher ? (DelayDispatcher) dispatcher : DefaultDispatchers.getDefaultDelay();
        taskQueue = new ConcurrentLinkedDeque();
        lock = new Object();
    }

    /**
     * 运行的Worker协程数量。
     */
    private volatile int runningWorkers = 0;

    @Override
    public void dispatch(CoroutineContext context,  Runnable block) {
       taskQueue.addLast(block);
       // The unlocked read is a quick pre-check that tryAcquireWorker repeats under the lock; with
       // parallelism 2 and two workers already running, the block just waits in the queue for one
       // of them.
       if (runningWorkersUpdater.get(this) < parallelism) {
          if (tryAcquireWorker()) {
            Runnable task = pollTask();
             if (task==null) return;
             dispatcher.dispatch(this,new WorkerTask(task));
          }
        }
    }

    /**
     * Returns the next task, or releases the caller's worker slot and returns null once the queue
     * is empty; if a task arrived between the poll and the decrement, the size check takes the
     * slot back and the loop polls again.
     */
    public final Runnable pollTask() {
        do {
            Runnable task = (Runnable) taskQueue.pollFirst();
            if (task != null) {
                return task;
            }
            // 没有更多任务了，停止工作
            synchronized (lock){
                runningWorkersUpdater.decrementAndGet(this);
                if (taskQueue.size() == 0) return null;
                runningWorkersUpdater.incrementAndGet(this);
            }
        } while (true);
    }

    public final boolean tryAcquireWorker() {
        synchronized (lock){
            if (runningWorkersUpdater.get(this) >= parallelism)
                return false;
            runningWorkersUpdater.incrementAndGet(this);
            return true;
        }
    }

    public final class WorkerTask implements Runnable {
        public Runnable task;

        public WorkerTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            int fairnessCounter = 0;
            while (true) {
                try {
                    task.run();
                } catch (Throwable e) {
                    CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, e);
                }
                Runnable nextTask = pollTask();
                if (nextTask == null) return;
                task = nextTask;
                fairnessCounter++;
                // After 16 tasks in a row the worker re-dispatches itself when the underlying
                // dispatcher asks for it, keeping its slot, so one worker does not hold a thread
                // for an unbounded run of tasks.
                if (fairnessCounter < 16) continue;
                // 限定的顺序dispatchers需要检查继续
                if ( dispatcher.isDispatchNeeded(LimitedDispatcher.this)) {
                    dispatcher.dispatch(LimitedDispatcher.this, this);
                    return;
                }
            }
        }
    }

    /**
     * Changes runningWorkers atomically; newUpdater requires that field to stay a volatile int.
     */
    public static final AtomicIntegerFieldUpdater<LimitedDispatcher> runningWorkersUpdater = AtomicIntegerFieldUpdater.newUpdater(LimitedDispatcher.class, "runningWorkers");

}
