package com.tencent.beacon.a.a;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches events by integer channel. Listeners and sticky events are kept per channel, each
 * channel guarded by its own lock object. The tables that hold them are shared by every channel,
 * so each look-up or insertion in them also takes c.
 */
public final class b_2 {
    public static volatile b_2 a;
    public final Object c = new Object();
    public AtomicBoolean f = new AtomicBoolean(false);
    public final SparseArray<List<d_2>> b = new SparseArray<>();
    public final SparseArray<List<c_2>> d = new SparseArray<>();
    public final SparseArray<Object> e = new SparseArray<>();

    /**
     * Double-checked creation. The volatile field makes sure other threads see the instance fully
     * built.
     */
    public static b_2 a() {
        if (a == null) {
            synchronized(b_2.class) {
                if (a == null) {
                    a = new b_2();
                }
            }
        }

        return a;
    }

    /**
     * The lock table is guarded by c, so two threads asking for the same channel get the same lock
     * object.
     */
    private Object a(int channel) {
        synchronized(this.c) {
            Object channelLock = this.e.get(channel);
            if (channelLock == null) {
                channelLock = new Object();
                this.e.put(channel, channelLock);
            }

            return channelLock;
        }
    }

    private List<d_2> b(int channel) {
        List<d_2> listeners;
        synchronized(this.c) {
            listeners = this.b.get(channel);
        }
        // An empty list is treated as no listeners.
        return listeners != null && !listeners.isEmpty() ? listeners : null;
    }

    public void a(int channel, d_2 listener) {
        Object channelLock = this.a(channel);
        synchronized(channelLock) {
            List<d_2> listeners;
            synchronized(this.c) {
                listeners = this.b.get(channel);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    this.b.put(channel, listeners);
                }
            }

            // A repeated registration is ignored. A new one replays every sticky event in posting
            // order, under the channel lock, so an event posted at the same moment is neither
            // missed nor delivered twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // replay the sticky events already posted on this channel
                List<c_2> stickyEvents;
                synchronized(this.c) {
                    stickyEvents = this.d.get(channel);
                }
                if (stickyEvents == null) {
                    return;
                }

                Iterator<c_2> iterator = stickyEvents.iterator();

                while(iterator.hasNext()) {
                    c_2 event = iterator.next();

                    try {
                        listener.onEvent(event);
                    } catch (Throwable t) {
                        com.tencent.beacon.base.util.c_2.a(t);
                    }
                }
            }

        }
    }

    public void a(c_2 event) {
        com.tencent.beacon.a.b.a_2.a().a(new a_2(this, event));
    }

    public void b(c_2 event) {
        Object channelLock = this.a(event.a);
        synchronized(channelLock) {
            // The stored copy shares the params map, so later changes to that map show up on
            // replay.
            c_2 stickyEvent = new c_2(event.a, event.b);
            List<c_2> stickyEvents;
            synchronized(this.c) {
                stickyEvents = this.d.get(stickyEvent.a);
                if (stickyEvents == null) {
                    stickyEvents = new ArrayList<>();
                    this.d.put(stickyEvent.a, stickyEvents);
                }
            }

            stickyEvents.add(stickyEvent);
            // Called while holding the channel lock. c takes the same lock again, which Java
            // monitors allow.
            this.c(event);
        }
    }

    void c(c_2 event) {
        this.d(event);
        Object channelLock = this.a(event.a);
        synchronized(channelLock) {
            List<d_2> listeners = this.b(event.a);
            if (listeners == null) {
                return;
            }

            Iterator<d_2> iterator = listeners.iterator();

            while(iterator.hasNext()) {
                d_2 listener = iterator.next();

                try {
                    listener.onEvent(event);
                } catch (Throwable t) {
                    // A listener failure is caught, so the remaining listeners still get the
                    // event.
                    com.tencent.beacon.base.util.c_2.a(t);
                    // only the first dispatch failure is reported
                    if (this.f.compareAndSet(false, true)) {
                        com.tencent.beacon.a.b.d_2.b().a("512", "dispatchEvent error", t);
                    }
                }
            }

        }
    }

    private void d(c_2 event) {
    }
}
