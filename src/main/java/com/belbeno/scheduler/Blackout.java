package com.belbeno.scheduler;

/**
 * A schedule of the times in which no scan may run: each repeater starts a blackout that lasts
 * its maximum execution time.
 */
public class Blackout extends Schedule
{
   private static final long serialVersionUID = 1L;
}
