/*
 * Carries a stop request only; stopping is left to the code that reads isCancelled.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Lets one thread ask the work running on another thread to stop.
 */
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
