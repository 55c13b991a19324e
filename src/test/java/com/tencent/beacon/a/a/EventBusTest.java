/*
 * Tests EventBus on a fresh singleton each time. Posts must reach only listeners of their own
 * channel, in posting order, once per listener despite a duplicate register and a listener that
 * throws, and a sticky event must be replayed to a listener registered later. Then two threads
 * post sticky events and register across 2000 channels at once, and each channel must end with
 * exactly one listener and one sticky event.
 */
package com.tencent.beacon.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Before
    public void freshBus() {
        // instance is the static singleton that getInstance returns; clearing it gives each test a
        // new bus, so listeners from the other test are gone.
        EventBus.instance = null;
    }

    @Test
    public void deliversOnChannelsReplaysStickyAndSurvivesThrowingListener() throws Exception {
        EventBus bus = EventBus.getInstance();
        List<BusEvent> got = Collections.synchronizedList(new ArrayList<>());
        List<BusEvent> other = Collections.synchronizedList(new ArrayList<>());
        // Counts the three expected deliveries: first and second to listener, and elsewhere on
        // channel 2. The thrower counts nothing.
        CountDownLatch three = new CountDownLatch(3);
        BusListener thrower = e -> { throw new IllegalStateException("listener failed"); };
        BusListener listener = e -> { got.add(e); three.countDown(); };
        bus.register(1, thrower);
        bus.register(1, listener);
        bus.register(1, listener);                                       // ignored
        bus.register(2, e -> { other.add(e); three.countDown(); });

        BusEvent first = new BusEvent(1), second = new BusEvent(1), elsewhere = new BusEvent(2);
        bus.post(first);
        bus.post(elsewhere);
        bus.post(second);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        // After the three arrive, 100 ms more lets any unwanted extra delivery land before the
        // lists are compared, such as a second one to the duplicate listener.
        Thread.sleep(100);
        assertEquals(List.of(first, second), got);                      // once each, in order, past the thrower
        assertEquals(List.of(elsewhere), other);

        BusEvent sticky = new BusEvent(3, Collections.singletonMap("k", "v"));
        bus.postSticky(sticky);
        List<BusEvent> late = new ArrayList<>();
        bus.register(3, late::add);
        // This is checked right after register with a plain list, so the sticky event is replayed
        // within the register call.
        assertEquals(1, late.size());
        assertEquals(3, late.get(0).channel);
        assertEquals("v", late.get(0).params.get("k"));
    }

    @Test
    public void channelsRegisteredAndStickyPostedAtOnceFromTwoThreadsAllKeepTheirs() throws Exception {
        EventBus bus = EventBus.getInstance();
        int channels = 2000;
        List<BusEvent> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            int first = t;
            threads[t] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (int ch = first; ch < channels; ch += 2) {  // one thread the even channels, one the odd
                    // Posting before registering means each listener gets its channel's event by
                    // replay, 2000 deliveries in all.
                    bus.postSticky(new BusEvent(ch));
                    bus.register(ch, got::add);
                }
            });
            threads[t].start();
        }
        go.countDown();
        for (Thread t : threads) t.join();
        assertEquals(channels, got.size());                             // each sticky event replayed to its listener
        for (int ch = 0; ch < channels; ch++) {
            assertEquals(1, bus.listeners.get(ch).size());
            assertEquals(1, bus.stickyEvents.get(ch).size());
        }
    }
}
