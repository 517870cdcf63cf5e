/*
 * Single-slot handoff that keeps only the newest Frame: a producer publishes, a consumer takes,
 * and an unread frame that a newer one replaces is closed and counted as dropped. Atomic swaps let
 * publish and take run on different threads without locks.
 */
package com.ixvirio.remoter.host;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bytedeco.javacv.Frame;

class LatestFrameMailbox {
    private final AtomicReference<Frame> latest = new AtomicReference<>();

    private final AtomicLong droppedByOverwrite = new AtomicLong();
    private final AtomicLong published = new AtomicLong();
    private final AtomicLong taken = new AtomicLong();

    public void publish(Frame f) {
        if (f == null) return;
        published.incrementAndGet();

        // The atomic swap gives each previous frame to exactly one side: either a racing
        // takeLatest receives it, or publish closes it here.
        Frame prev = latest.getAndSet(f);
        if (prev != null) {
            droppedByOverwrite.incrementAndGet();
            prev.close();
        }
    }

    public Frame takeLatest() {
        // Emptying the slot hands the frame to the caller; null means nothing new has arrived
        // since the last take.
        Frame f = latest.getAndSet(null);
        if (f != null) taken.incrementAndGet();
        return f;
    }

    public void clearAndClose() {
        Frame f = latest.getAndSet(null);
        if (f != null) f.close();
    }

    public long getDroppedByOverwrite() {
        return droppedByOverwrite.get();
    }

    public long getPublished() {
        return published.get();
    }

    public long getTaken() {
        return taken.get();
    }

    public long snapshotAndResetDropped() {
        // Reads and zeroes the count in one step, so no drop is lost between the read and the
        // reset.
        return droppedByOverwrite.getAndSet(0);
    }
}
