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
        b_2.a = null;
    }

    @Test
    public void deliversOnChannelsReplaysStickyAndSurvivesThrowingListener() throws Exception {
        b_2 bus = b_2.a();
        List<c_2> got = Collections.synchronizedList(new ArrayList<>());
        List<c_2> other = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch three = new CountDownLatch(3);
        d_2 thrower = e -> { throw new IllegalStateException("listener failed"); };
        d_2 listener = e -> { got.add(e); three.countDown(); };
        bus.a(1, thrower);
        bus.a(1, listener);
        bus.a(1, listener);                                              // ignored
        bus.a(2, e -> { other.add(e); three.countDown(); });

        c_2 first = new c_2(1), second = new c_2(1), elsewhere = new c_2(2);
        bus.a(first);
        bus.a(elsewhere);
        bus.a(second);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertEquals(List.of(first, second), got);                      // once each, in order, past the thrower
        assertEquals(List.of(elsewhere), other);

        c_2 sticky = new c_2(3, Collections.singletonMap("k", "v"));
        bus.b(sticky);
        List<c_2> late = new ArrayList<>();
        bus.a(3, late::add);
        assertEquals(1, late.size());
        assertEquals(3, late.get(0).a);
        assertEquals("v", late.get(0).b.get("k"));
    }

    @Test
    public void channelsRegisteredAndStickyPostedAtOnceFromTwoThreadsAllKeepTheirs() throws Exception {
        b_2 bus = b_2.a();
        int channels = 2000;
        List<c_2> got = Collections.synchronizedList(new ArrayList<>());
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
                    bus.b(new c_2(ch));
                    bus.a(ch, got::add);
                }
            });
            threads[t].start();
        }
        go.countDown();
        for (Thread t : threads) t.join();
        assertEquals(channels, got.size());                             // each sticky event replayed to its listener
        for (int ch = 0; ch < channels; ch++) {
            assertEquals(1, bus.b.get(ch).size());
            assertEquals(1, bus.d.get(ch).size());
        }
    }
}
