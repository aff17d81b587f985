package com.belbeno.multitenant.task;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.SystemUserID;

import java.util.concurrent.Callable;

/**
 * A task that runs in a silo as the system user.
 *
 * @param <T> the type of the result.
 */
public class AdminSiloTask<T> extends SiloTask<T>
{
   public AdminSiloTask(String name, SiloID siloID, Callable<T> callable)
   {
      super(name, siloID, SystemUserID.SYSTEM_USER_ID, callable);
   }
}
