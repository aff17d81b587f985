package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

import org.springframework.integration.core.MessageSelector;
import org.springframework.messaging.Message;

/**
 * Sets the tenant id (a.k.a siloId) into a thread local, which can be used subsequently. Assumes that this provider
 * is configured as a message selector. This ensures that for a given channel the tenant id remains unchanged. This
 * selector is supposed to guarantee that only one tenant id is allowed per channel.
 */
public class MessageSelectorConfiguredSiloIDProvider implements ISiloIDProvider, MessageSelector {
  /**
   * Static, so every instance shares one tenant per thread. It is never cleared, so a thread keeps
   * its tenant for all later messages.
   */
  private static final ThreadLocal<SiloID> ms_threadLocalTenantId = new ThreadLocal<>();

  @Override
  public SiloID getID() {
    return ms_threadLocalTenantId.get();
  }

  @Override
  public boolean accept(Message<?> message) {
    // The header must hold a String; any other type throws ClassCastException.
    String tenantId = (String) message.getHeaders().get("r7.tenant");
    if (tenantId == null) {
      throw new RuntimeException("A null tenant id is not allowed on this channel.");
    }

    SiloID currentTenantId = ms_threadLocalTenantId.get();
    // Tenants are compared ignoring case. A conflicting tenant throws instead of returning false,
    // so the message is rejected by exception.
    if (currentTenantId != null && !currentTenantId.getID().equalsIgnoreCase(tenantId)) {
      throw new RuntimeException("Tenant conflict: Current tenant is \"" + currentTenantId + "\" and message tenant is \"" + tenantId);
    }

    ms_threadLocalTenantId.set(new SiloID(Objects.requireNonNull(tenantId, "The tenant id must not be null")));
    return true;
  }


}
