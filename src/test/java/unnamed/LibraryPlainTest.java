/*
 * Tests several small library pieces directly, without Robolectric or a session. They cover an
 * event bus that holds events until its queue is drained, a dispatcher that caps how many tasks
 * run at once, and a lazy value factory. They also cover a flow over an observable value, a retry
 * backoff driven by response status codes, and a table-driven interpolator. Each test builds its
 * own object and checks it only through public calls, so the tests share no state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;

public class LibraryPlainTest {

    @Test
    public void eventBusQueuesUntilDrainedThenDeliversOnTheSubscribersExecutor() {
        List<Runnable> executed = new ArrayList<>();
        List<Object> received = new ArrayList<>();
        AsyncEventBus bus = new AsyncEventBus(Runnable::run);
        // The subscriber's executor only collects tasks into executed, so the handler runs only
        // when the test runs those tasks itself.
        bus.register(String.class, executed::add, event -> received.add(event.getPayload()));

        // Before drainQueue these posts reach no executor, which shows that the bus holds them;
        // the Integer event has no subscriber at all.
        bus.post(new Event(String.class, "queued"));
        bus.post(new Event(Integer.class, 7));
        assertTrue(executed.isEmpty());

        bus.drainQueue();
        bus.post(new Event(String.class, "direct"));
        // Two tasks: the queued String event and the directly posted one; the Integer event
        // produced none.
        assertEquals(2, executed.size());
        // The tasks were only collected, so no handler has run yet.
        assertTrue(received.isEmpty());
        for (Runnable task : executed) {
            task.run();
        }
        // Running the tasks in order delivers the drained event before the direct one.
        assertEquals(List.of("queued", "direct"), received);
    }

    @Test
    public void limitedDispatcherRunsEveryTaskAndNoMoreThanItsParallelismAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            // Eight pool threads are available but the dispatcher allows 2, so any overlap beyond
            // 2 would come from the dispatcher.
            LimitedDispatcher dispatcher = new LimitedDispatcher(ExecutorsKt.from(pool), 2);
            AtomicInteger running = new AtomicInteger();
            AtomicInteger maxRunning = new AtomicInteger();
            CountDownLatch done = new CountDownLatch(40);
            for (int i = 0; i < 40; i++) {
                dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                    // Keeps the highest concurrency seen: each start raises running, and Math::max
                    // keeps the peak in maxRunning.
                    maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        // The short sleep keeps tasks overlapping, so with 40 tasks the peak
                        // actually reaches the cap of 2 instead of staying at 1.
                        Thread.sleep(3);
                    } catch (InterruptedException ignored) {
                    }
                    running.decrementAndGet();
                    done.countDown();
                });
            }
            // A bounded wait makes a stuck dispatcher fail the test rather than hang it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(2, maxRunning.get());
        } finally {
            // shutdownNow in finally so the pool threads never outlive the test, even when an
            // assertion fails.
            pool.shutdownNow();
        }
    }

    @Test
    public void lazyInitialisesOnce() {
        AtomicInteger calls = new AtomicInteger();
        // The supplier counts its calls, so calls shows how often the value was computed.
        Lazy lazy = LazyFactory.createLazy(() -> "value" + calls.incrementAndGet());
        // Nothing is computed before the first getValue.
        assertFalse(lazy.isInitialized());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.getValue());
        // Two reads returned value1 and the count is 1, so the supplier ran once.
        assertEquals(1, calls.get());
    }

    @Test
    public void observableValueFlowEmitsTheValueHeldWhenCollected() throws Exception {
        Object[] value = {"old"};
        // get() reads from a one-element array so the test can change the value after the flow has
        // been built.
        ObservableValueBase observable = new ObservableValueBase(null, Object.class, "value", "getValue()", 0) {
            @Override
            public Object get() {
                return value[0];
            }
        };
        Flow flow = observable.toFlow();
        // The value changes after toFlow but before collection, so the expected "new" shows that
        // the flow reads get() when collected, not when created.
        value[0] = "new";
        // The Java lambda stands in for the suspend block, and runBlocking supplies the
        // continuation that FlowKt.first needs.
        assertEquals("new", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(flow, continuation)));
    }

    @Test
    public void retryBackoffAllowsAttemptsByStatusAndTime() throws Exception {
        RetryBackoff backoff = new RetryBackoff();
        // A fresh backoff allows an attempt at once.
        assertTrue(backoff.isBackoffExpired());
        backoff.recordResponse(404);
        // A 404 starts no backoff.
        assertTrue(backoff.isBackoffExpired());

        backoff.recordResponse(503);
        // A 503 starts a backoff, so an attempt is not allowed until it runs out.
        assertFalse(backoff.isBackoffExpired());
        Thread.sleep(1100); // 2 ms and at most 1000 ms of jitter
        assertTrue(backoff.isBackoffExpired());

        backoff.recordResponse(400);
        // A 400 blocks again, and its delay is the fixed non-retryable value rather than the short
        // retry delay.
        assertFalse(backoff.isBackoffExpired());
        assertEquals(RetryBackoff.NON_RETRYABLE_BACKOFF_MILLIS, backoff.computeBackoffDelay(400));
        backoff.recordResponse(200);
        // A 200 clears any backoff.
        assertTrue(backoff.isBackoffExpired());
    }

    @Test
    public void interpolatorFollowsItsTable() {
        // The empty body makes an anonymous subclass. The five entries sit at equal input steps of
        // 0.25.
        LookupInterpolator interpolator = new LookupInterpolator(new float[] {0f, 0.5f, 0.6f, 0.9f, 1f}) {
        };
        // Input below 0 clamps to the first entry.
        assertEquals(0f, interpolator.getInterpolation(-1f), 0f);
        // 0.125 is halfway between the entries 0 (at 0) and 0.5 (at 0.25), giving 0.25.
        assertEquals(0.25f, interpolator.getInterpolation(0.125f), 1e-6f);
        // 0.6 / 0.25 = 2.4, so this is 40% of the way from 0.6 to 0.9: 0.6 + 0.4 × 0.3 = 0.72.
        assertEquals(0.72f, interpolator.getInterpolation(0.6f), 1e-6f);
        // 0.875 is halfway between 0.9 and 1, giving 0.95.
        assertEquals(0.95f, interpolator.getInterpolation(0.875f), 1e-6f);
        assertEquals(1f, interpolator.getInterpolation(1f), 0f);
    }
}
