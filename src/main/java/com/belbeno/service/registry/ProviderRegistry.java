package com.belbeno.service.registry;

import com.belbeno.nexpose.nsc.scan.pool.ProviderID;
import com.belbeno.service.api.IProvider;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.IProviderPropertyFactory;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.IServiceAvailabilityListener;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.registry.IProviderDataSource;
import com.belbeno.service.api.registry.IProviderDatasourceListener;
import com.belbeno.service.api.remote.ICommunicationHandler;
import com.belbeno.service.api.remote.IProviderMessageConnection;
import com.belbeno.service.api.remote.IProviderMessageListener;
import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the service framework's provider registry and its remote communication end (the
 * scan engines' side of the remote service protocol, which is not rebuilt). It knows the console
 * itself (the local provider) and the scan engines that the {@link IProviderDataSource}s declared
 * in META-INF/services report, with the properties that the declared
 * {@link IProviderPropertyFactory}s give them. No provider offers a service here: the services
 * that engines offer (DHCP monitoring, Sonar) would come over the engines' protocol. As the
 * {@link ICommunicationHandler} it takes the message connection to the engines and logs the
 * messages that they send.
 * <p>
 * SPILookup makes a new instance at each lookup, so the state is held once for all of them.
 */
public class ProviderRegistry implements IProviderRegistry, ICommunicationHandler
{
   private static final Logger ms_logger = LoggerFactory.getLogger(ProviderRegistry.class);

   private static final Provider ms_localProvider = new Provider(() -> "local", true);
   private static final Map<IProviderID, Provider> ms_providers = new ConcurrentHashMap<>();
   private static final List<IServiceAvailabilityListener> ms_serviceListeners = new CopyOnWriteArrayList<>();
   private static final MessageListener ms_messageListener = new MessageListener();
   private static IProviderMessageConnection ms_messageConnection;
   private static boolean ms_started;

   public ProviderRegistry()
   {
      start();
   }

   /**
    * Listens, once, to the provider data sources declared on the class path.
    */
   private static synchronized void start()
   {
      if (ms_started)
         return;
      ms_started = true;
      ms_localProvider.m_properties = getProperties(ms_localProvider);
      ms_localProvider.m_online = true;
      DataSourceListener listener = new DataSourceListener();
      for (IProviderDataSource dataSource : SPILookup.getServices(IProviderDataSource.class))
      {
         for (Map.Entry<ProviderID, Boolean> provider : dataSource.getAllProviders().entrySet())
         {
            listener.providerDiscovered(provider.getKey());
            if (provider.getValue())
               listener.providerOnline(provider.getKey());
         }
         dataSource.addDatasourceListener(listener);
      }
   }

   private static ClassToInstanceMap<Object> getProperties(IProvider provider)
   {
      ClassToInstanceMap<Object> properties = MutableClassToInstanceMap.create();
      for (IProviderPropertyFactory factory : SPILookup.getServices(IProviderPropertyFactory.class))
         properties.putAll(factory.getProperties(provider));
      return properties;
   }

   @Override
   public IProvider getLocalProvider()
   {
      return ms_localProvider;
   }

   @Override
   public <T extends IProviderService> List<T> getServices(Class<T> type)
   {
      List<T> services = new ArrayList<>();
      List<IProvider> providers = new ArrayList<>(ms_providers.values());
      providers.add(0, ms_localProvider);
      for (IProvider provider : providers)
      {
         T service = provider.getService(type);
         if (service != null)
            services.add(service);
      }
      return services;
   }

   @Override
   public <T extends IProviderService> T getService(Class<T> type, Object providerProperty)
   {
      for (Provider provider : ms_providers.values())
      {
         if (provider.m_properties.containsValue(providerProperty))
            return provider.getService(type);
      }
      return null;
   }

   @Override
   public void addServiceListener(IServiceAvailabilityListener listener)
   {
      ms_serviceListeners.add(listener);
   }

   @Override
   public void setMessageConnection(IProviderMessageConnection connection)
   {
      synchronized (ProviderRegistry.class)
      {
         if (ms_messageConnection != null)
            ms_messageConnection.removeMessageListener(ms_messageListener);
         ms_messageConnection = connection;
         if (connection != null)
            connection.addMessageListener(ms_messageListener);
      }
   }

   /**
    * A provider: the console or a scan engine. It offers no services (see the class comment).
    */
   private static class Provider implements IProvider
   {
      private final IProviderID m_id;
      private final boolean m_local;
      private volatile ClassToInstanceMap<Object> m_properties = MutableClassToInstanceMap.create();
      private volatile boolean m_online;

      Provider(IProviderID id, boolean local)
      {
         m_id = id;
         m_local = local;
      }

      @Override
      public IProviderID getID()
      {
         return m_id;
      }

      @Override
      public boolean isLocal()
      {
         return m_local;
      }

      @Override
      public <T> T getProperty(Class<T> type)
      {
         return m_properties.getInstance(type);
      }

      @Override
      public <T extends IProviderService> T getService(Class<T> type)
      {
         return null;
      }
   }

   /**
    * Keeps the providers as the data sources find, lose and see them go on and off line.
    */
   private static class DataSourceListener implements IProviderDatasourceListener<ProviderID>
   {
      @Override
      public void providerDiscovered(ProviderID id)
      {
         Provider provider = new Provider(id, false);
         provider.m_properties = getProperties(provider);
         if (ms_providers.putIfAbsent(id, provider) == null)
            ms_logger.info("Provider discovered: {}", id.getName());
      }

      @Override
      public void providerRemoved(ProviderID id)
      {
         if (ms_providers.remove(id) != null)
            ms_logger.info("Provider removed: {}", id.getName());
      }

      @Override
      public void providerOnline(ProviderID id)
      {
         Provider provider = ms_providers.get(id);
         if (provider != null)
            provider.m_online = true;
      }

      @Override
      public void providerOffline(ProviderID id)
      {
         Provider provider = ms_providers.get(id);
         if (provider != null)
            provider.m_online = false;
      }
   }

   /**
    * Takes the messages that providers send through the message connection.
    */
   private static class MessageListener implements IProviderMessageListener
   {
      @Override
      public void messageReceived(IProviderID providerID, String content)
      {
         Provider provider = ms_providers.get(providerID);
         if (provider == null || !provider.m_online)
            ms_logger.warn("Message from a provider that is not on line: {}", providerID.getName());
         else
            ms_logger.debug("Message from {}: {}", providerID.getName(), content);
      }
   }
}
