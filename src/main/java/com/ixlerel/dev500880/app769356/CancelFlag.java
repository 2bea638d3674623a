/*
 * Once cancel runs, isCancelled stays true. The volatile field lets other threads see the change
 * without locking.
 */
package com.ixlerel.dev500880.app769356;

/**
 * A CancelSignal that can be set once from any thread.
 */
public class CancelFlag implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
