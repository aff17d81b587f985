/*
 * Links asset group data to an external consumer. Guava EventBus asset group events are forwarded
 * to the consumer, and the asset groups' members are listed as Asset values. The event bus must be
 * set before register runs.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.nexpose.spi.IAssetGroupEventConsumer;
import com.belbeno.eso.nexpose.spi.ISPIAssetGroupService;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.events.domain.AssetGroupEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public class SPIAssetGroupService implements ISPIAssetGroupService {
  private EventBus m_eventBus;
  private AssetService m_assetService;
  private IAssetGroupEventConsumer m_assetGroupEventConsumer;

  public void setAssetService(AssetService assetService) {
    this.m_assetService = assetService;
  }

  public void setAssetGroupInformationService(IAssetGroupEventConsumer assetGroupEventConsumer) {
    m_assetGroupEventConsumer = Objects.requireNonNull(assetGroupEventConsumer);
  }

  public void setNexEventBus(EventBus eventBus) {
    this.m_eventBus = eventBus;
  }

  @PostConstruct
  public void register() {
    // Registration makes the Subscribe method below receive AssetGroupEvents.
    m_eventBus.register(this);
  }

  @Subscribe
  public void onAssetGroupEvent(AssetGroupEvent event) {
    // Only UPDATED and DELETED actions are forwarded, each with the group ID and silo ID. Any
    // other action is ignored.
    if (event.getEventAction() == NexposeDomainSiloEventAction.UPDATED) {
      m_assetGroupEventConsumer.assetGroupChanged(event.getUniqueID().getID(), event.getSiloID().getID());
    } else if (event.getEventAction() == NexposeDomainSiloEventAction.DELETED) {
      m_assetGroupEventConsumer.assetGroupDeleted(event.getUniqueID().getID(), event.getSiloID().getID());
    }
  }
  
  @Override
  public Collection<Asset> getAssets(int assetGroupId) {
    // Each asset is copied into an Asset with its ID, host type name and IP. Collecting into a set
    // merges copies that are equal under Asset's equals.
    return m_assetService
      .getAssets(new AssetGroupID(assetGroupId))
      .stream()
      .map(asset -> new Asset(asset.getID().getID(), asset.getHostTypeName(), asset.getAssetIP()))
      .collect(Collectors.toSet());
  }

}
