package com.belbeno.nexpose.nsc.scan.multiengine;

/**
 * Single-method callback. handle takes no arguments and returns nothing, so any state must live in
 * the implementation.
 */
public interface IAllScanCompletionCallback
{
    void handle();
}
