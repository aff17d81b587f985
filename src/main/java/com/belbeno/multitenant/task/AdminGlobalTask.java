package com.belbeno.multitenant.task;

import com.belbeno.multitenant.user.SystemUserID;

import java.util.concurrent.Callable;

/**
 * A task that runs as the system user outside of any silo, on the console's global data.
 *
 * @param <T> the type of the result.
 */
public class AdminGlobalTask<T> extends SiloTask<T>
{
   public AdminGlobalTask(String name, Callable<T> callable)
   {
      super(name, null, SystemUserID.SYSTEM_USER_ID, callable);
   }
}
