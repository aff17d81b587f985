package com.belbeno.multitenant.task;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A named piece of work that runs in a silo, for a user and in a locale. While it runs, the
 * silo, user and locale are those of the current thread ({@link #getCurrentSiloID()} and the
 * others); they are restored when it ends. It can be handed to an executor, or run on the caller's
 * thread with {@link #runSynchronously()}.
 *
 * @param <T> the type of the result.
 */
public class SiloTask<T> extends FutureTask<T>
{
   private static final ThreadLocal<SiloTask<?>> ms_currentTask = new ThreadLocal<>();

   private final String m_name;
   private final SiloID m_siloID;
   private final UserID m_userID;
   private final Locale m_locale;
   private Callable<?> m_doneCallback;

   public SiloTask(String name, SiloID siloID, UserID userID, Callable<T> callable)
   {
      this(name, siloID, userID, ILocaleProvider.DEFAULT_LOCALE, callable);
   }

   public SiloTask(String name, SiloID siloID, UserID userID, Locale locale, Callable<T> callable)
   {
      super(callable);
      m_name = name;
      m_siloID = siloID;
      m_userID = userID;
      m_locale = locale;
   }

   /**
    * @return the silo of the task that runs on this thread, or null outside of a task or in a
    * global task.
    */
   public static SiloID getCurrentSiloID()
   {
      SiloTask<?> task = ms_currentTask.get();
      return task == null ? null : task.m_siloID;
   }

   /**
    * @return the user of the task that runs on this thread, or null outside of a task.
    */
   public static UserID getCurrentUserID()
   {
      SiloTask<?> task = ms_currentTask.get();
      return task == null ? null : task.m_userID;
   }

   /**
    * @return the locale of the task that runs on this thread, or the default locale outside of a
    * task.
    */
   public static Locale getCurrentLocale()
   {
      SiloTask<?> task = ms_currentTask.get();
      return task == null ? ILocaleProvider.DEFAULT_LOCALE : task.m_locale;
   }

   public String getName()
   {
      return m_name;
   }

   public SiloID getSiloID()
   {
      return m_siloID;
   }

   public UserID getUserID()
   {
      return m_userID;
   }

   /**
    * @param doneCallback run once the task has ended, whether it completed, failed or was
    * cancelled.
    */
   public void setDoneCallback(Callable<?> doneCallback)
   {
      m_doneCallback = doneCallback;
   }

   @Override
   public void run()
   {
      SiloTask<?> previous = ms_currentTask.get();
      ms_currentTask.set(this);
      try
      {
         super.run();
      }
      finally
      {
         if (previous == null)
            ms_currentTask.remove();
         else
            ms_currentTask.set(previous);
      }
   }

   /**
    * Runs the task on the calling thread and returns its result.
    *
    * @throws Throwable what the work threw.
    */
   public T runSynchronously() throws Throwable
   {
      run();
      try
      {
         return get();
      }
      catch (ExecutionException e)
      {
         throw e.getCause();
      }
   }

   @Override
   protected void done()
   {
      if (m_doneCallback == null)
         return;
      try
      {
         m_doneCallback.call();
      }
      catch (Exception e)
      {
         LoggerConstants.DEFAULT_LOGGER.error("The done callback of the task " + m_name + " failed.", e);
      }
   }

   @Override
   public String toString()
   {
      return m_name + " [silo " + m_siloID + ", user " + m_userID + "]";
   }
}
