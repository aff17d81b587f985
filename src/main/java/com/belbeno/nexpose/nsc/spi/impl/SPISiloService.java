/*
 * Adapts the multitenant silo layer to the ISPISiloService contract. It lists silo ID strings from
 * the silo repository and registers external create and delete callbacks with SiloService. The ID
 * lookup runs inside an AdminSiloTask against the default silo. Callbacks are wrapped in inner
 * adapter classes, which turn each internal SiloID into an ISiloID before forwarding. getSiloIDs
 * relies on the repository given to setSiloServiceRepository.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.ISiloID;
import com.belbeno.eso.api.ISiloPostDeleteHook;
import com.belbeno.eso.api.ISiloPostSaveHook;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nexpose.tenant.SiloService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SPISiloService implements ISPISiloService
{
   /**
    * Source of the silo summaries read by getSiloIDs; it stays null until the setter runs.
    */
   private SiloRepository m_siloRepository;

   /**
    * set the silo service repository
    * @param in_siloRepository silo repository
    */
   public void setSiloServiceRepository(final SiloRepository in_siloRepository)
   {
      // Rejecting null here makes a wiring mistake fail at setup rather than later inside
      // getSiloIDs.
      m_siloRepository = Objects.requireNonNull(in_siloRepository);
   }

   @Override
   public Collection<String> getSiloIDs() throws SPIServiceException
   {
      try
      {
         // runSynchronously blocks and hands the lambda's result back to this thread, so the
         // summaries are ready on the next line.
         Collection<SiloSummary> siloSummaries = new AdminSiloTask<>("spi-get-silo-db-server-ids",
               SiloID.DEFAULT_SILO_ID, () -> m_siloRepository.getSiloSummaries()).runSynchronously();
         // A set drops duplicate ID strings, and it does not keep the repository's order.
         Set<String> siloIdStrs = new HashSet<>();
         for (final SiloSummary siloSummary : siloSummaries)
         {
            // The cast assumes every SiloID wraps a String; any other type throws
            // ClassCastException, which the catch below wraps like every other failure.
            siloIdStrs.add((String) siloSummary.getID().getID());
         }
         return siloIdStrs;
      }
      catch (final Throwable e)
      {
         // always throw a checked exception.
         throw new SPIServiceException("An exception occurred while trying to retrieve silo ids", e);
      }
   }

   @Override
   public void addSiloDeleteHook(final ISiloPostDeleteHook in_callback)
   {
      Objects.requireNonNull(in_callback, "Silo delete hook cannot be null");
      // The external callback is adapted to the internal hook type before it is registered with
      // the static SiloService.
      SiloService.addSiloPostDeleteHook(new SiloDeleteHookWrapper(in_callback));
   }

   @Override
   public void addSiloCreateHook(final ISiloPostSaveHook in_callback)
   {
      Objects.requireNonNull(in_callback, "Silo save hook cannot be null");
      SiloService.addSiloPostSaveHook(new SiloSaveHookWrapper(in_callback));
   }

   /**
    * Read-only view of an internal SiloID as the external ISiloID; the ID is cast to String on
    * each call.
    */
   private class SiloIDWrapper implements ISiloID
   {
      private final SiloID m_wrappedSiloID;

      private SiloIDWrapper(final SiloID in_wrappedSiloID)
      {
         m_wrappedSiloID = in_wrappedSiloID;
      }

      @Override
      public String getSiloIDStr()
      {
         return (String) m_wrappedSiloID.getID();
      }
   }

   private class SiloSaveHookWrapper implements com.belbeno.nex.system.silo.ISiloPostSaveHook
   {
      private final ISiloPostSaveHook m_wrappedHook;

      @Override
      public void siloSaved(final SiloID in_siloID)
      {
         // A new ISiloID wrapper is made for every event before the external hook is called.
         m_wrappedHook.siloSaved(new SiloIDWrapper(in_siloID));
      }

      private SiloSaveHookWrapper(final ISiloPostSaveHook in_wrappedHook)
      {
         m_wrappedHook = in_wrappedHook;
      }
   }

   private class SiloDeleteHookWrapper implements com.belbeno.nex.system.silo.ISiloPostDeleteHook
   {
      private final ISiloPostDeleteHook m_wrappedHook;

      @Override
      public void siloDelete(final SiloID in_siloID)
      {
         m_wrappedHook.siloDelete(new SiloIDWrapper(in_siloID));
      }

      private SiloDeleteHookWrapper(final ISiloPostDeleteHook in_wrappedHook)
      {
         m_wrappedHook = in_wrappedHook;
      }
   }
}
