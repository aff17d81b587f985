package com.belbeno.service.api;

/**
 * Learns that the state of something changed.
 *
 * @param <T> the type of what changed.
 */
public interface IStateListener<T>
{
   void stateChanged(T source);
}
