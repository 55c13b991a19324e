/*
 * Listeners register per channel and receive every event posted there afterwards, plus a replay of
 * the channel's sticky events. post queues the event to BusExecutor, so events sent that way reach
 * listeners on its single thread in posting order; postSticky stores a copy and dispatches on the
 * caller's thread. Locks are always taken channel lock first and common lock second, and
 * getChannelLock takes the common lock alone before any channel lock is held.
 */
package com.tencent.beacon.a.a;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches events by integer channel. Listeners and sticky events are kept per channel, each
 * channel guarded by its own lock object. The tables that hold them are shared by every channel,
 * so each look-up or insertion in them also takes the common lock.
 */
public final class EventBus {
    public static volatile EventBus instance;
    public final Object lock = new Object();
    /**
     * Set to true by the first listener failure on any channel; after that, failures are only
     * logged.
     */
    public AtomicBoolean errorReported = new AtomicBoolean(false);
    public final SparseArray<List<BusListener>> listeners = new SparseArray<>();
    /**
     * Sticky events per channel in posting order; nothing here removes them, so each later
     * listener is replayed all of them.
     */
    public final SparseArray<List<BusEvent>> stickyEvents = new SparseArray<>();
    /**
     * One lock object per channel, created on first use and never removed, so a channel keeps the
     * same lock for the bus's lifetime.
     */
    public final SparseArray<Object> channelLocks = new SparseArray<>();

    /**
     * Double-checked creation. The volatile field makes sure other threads see the instance fully
     * built.
     */
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized(EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }

        return instance;
    }

    /**
     * The lock table is guarded by the common lock, so two threads asking for the same channel get
     * the same lock object.
     */
    private Object getChannelLock(int channel) {
        synchronized(this.lock) {
            Object channelLock = this.channelLocks.get(channel);
            if (channelLock == null) {
                channelLock = new Object();
                this.channelLocks.put(channel, channelLock);
            }

            return channelLock;
        }
    }

    /**
     * Returns the live list, not a copy; dispatch iterates it under the channel lock, the same
     * lock register holds while adding, so a register call on another thread waits until the
     * iteration ends.
     */
    private List<BusListener> getListeners(int channel) {
        List<BusListener> listeners;
        synchronized(this.lock) {
            listeners = this.listeners.get(channel);
        }
        // An empty list is treated as no listeners.
        return listeners != null && !listeners.isEmpty() ? listeners : null;
    }

    public void register(int channel, BusListener listener) {
        Object channelLock = this.getChannelLock(channel);
        synchronized(channelLock) {
            List<BusListener> listeners;
            synchronized(this.lock) {
                listeners = this.listeners.get(channel);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    this.listeners.put(channel, listeners);
                }
            }

            // A repeated registration is ignored. A new one replays every sticky event in posting
            // order, under the channel lock, so an event posted at the same moment is neither
            // missed nor delivered twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // replay the sticky events already posted on this channel
                List<BusEvent> stickyEvents;
                synchronized(this.lock) {
                    stickyEvents = this.stickyEvents.get(channel);
                }
                if (stickyEvents == null) {
                    // Returning here also releases the channel lock taken above.
                    return;
                }

                Iterator<BusEvent> iterator = stickyEvents.iterator();

                while(iterator.hasNext()) {
                    BusEvent event = iterator.next();

                    try {
                        listener.onEvent(event);
                    } catch (Throwable t) {
                        com.tencent.beacon.base.util.ErrorLog.log(t);
                    }
                }
            }

        }
    }

    /**
     * Returns at once; the event is not stored, so listeners that register later never see it.
     */
    public void post(BusEvent event) {
        com.tencent.beacon.a.b.BusExecutor.getInstance().execute(new DispatchTask(this, event));
    }

    /**
     * Example: postSticky on channel 3 appends a copy to channel 3's sticky list; listeners
     * already registered receive the original event right away on this thread, and a listener
     * registering later receives the copy inside register.
     */
    public void postSticky(BusEvent event) {
        Object channelLock = this.getChannelLock(event.channel);
        synchronized(channelLock) {
            // The stored copy shares the params map, so later changes to that map show up on
            // replay.
            BusEvent stickyEvent = new BusEvent(event.channel, event.params);
            List<BusEvent> stickyEvents;
            synchronized(this.lock) {
                stickyEvents = this.stickyEvents.get(stickyEvent.channel);
                if (stickyEvents == null) {
                    stickyEvents = new ArrayList<>();
                    this.stickyEvents.put(stickyEvent.channel, stickyEvents);
                }
            }

            stickyEvents.add(stickyEvent);
            // Called while holding the channel lock. dispatch takes the same lock again, which Java
            // monitors allow.
            this.dispatch(event);
        }
    }

    void dispatch(BusEvent event) {
        // beforeDispatch runs before any lock is taken and has an empty body.
        this.beforeDispatch(event);
        Object channelLock = this.getChannelLock(event.channel);
        synchronized(channelLock) {
            List<BusListener> listeners = this.getListeners(event.channel);
            if (listeners == null) {
                return;
            }

            Iterator<BusListener> iterator = listeners.iterator();

            while(iterator.hasNext()) {
                BusListener listener = iterator.next();

                try {
                    listener.onEvent(event);
                } catch (Throwable t) {
                    // A listener failure is caught, so the remaining listeners still get the
                    // event.
                    com.tencent.beacon.base.util.ErrorLog.log(t);
                    // only the first dispatch failure is reported
                    if (this.errorReported.compareAndSet(false, true)) {
                        // compareAndSet keeps the report to one even when two dispatches fail at
                        // the same moment on different threads.
                        com.tencent.beacon.a.b.ErrorReporter.getInstance().report("512", "dispatchEvent error", t);
                    }
                }
            }

        }
    }

    private void beforeDispatch(BusEvent event) {
    }
}
