package com.belbeno.memory;

/**
 * Work that uses much memory and can give some back when memory runs low.
 */
public interface IResourceConsumer
{
    /**
     * Memory is nearly gone: stop all the work that can be stopped.
     */
    void scaleBackCritical();

    /**
     * Memory is running low: stop some work.
     */
    void scaleBackWarning();

    /**
     * Tells whether work is running.
     */
    boolean isActive();
}
