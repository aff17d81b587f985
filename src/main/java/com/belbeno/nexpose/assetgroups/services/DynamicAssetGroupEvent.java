/*
 * An asset collection event that is not static and keeps its own set of requested collection IDs,
 * filled by whichever constructor is used. The source-ID constructor records the ID both as the
 * parent's source and in the set. The collection constructors record the IDs only in the set. The
 * asset-ID constructor records none.
 */
package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Represents a sync/build request for a dynamic asset group.
 *
 */
public class DynamicAssetGroupEvent extends StaticAssetCollectionEvent {
  /**
   * A HashSet, so the same ID passed twice is held once and insertion order is not kept.
   */
  private final Collection<AssetCollectionID> m_assetGroupIDs = new HashSet<>();

  public DynamicAssetGroupEvent(SiloID siloID, AssetCollectionEventType type) {
    super(siloID, type);
  }

  public DynamicAssetGroupEvent(SiloID siloID, AssetGroupID sourceID, AssetCollectionEventType type) {
    super(siloID, sourceID, type);
    m_assetGroupIDs.add(sourceID);
  }

  public DynamicAssetGroupEvent(SiloID siloID, Collection<AssetGroupID> assetGroupIDs, AssetCollectionEventType type) {
    super(siloID, type);
    m_assetGroupIDs.addAll(assetGroupIDs);
  }

  public DynamicAssetGroupEvent(SiloID siloID, Collection<AssetCollectionID> assetCollectionIDs, AssetCollectionEventType type, Callable<Void> callable) {
    super(siloID, type, callable);
    m_assetGroupIDs.addAll(assetCollectionIDs);
  }

  public DynamicAssetGroupEvent(SiloID siloID, AssetCollectionEventType type, Collection<AssetID> assetIDs) {
    // No collection IDs are recorded here, so getCollectionIDs returns an empty list for events
    // built this way.
    super(siloID, type, assetIDs);
  }

  @Override
  public Collection<AssetCollectionID> getCollectionIDs() {
    // A new list is built on each call from the internal set, so callers cannot change the event's
    // IDs through the returned collection.
    final Collection<AssetCollectionID> assetGroupIDs = new ArrayList<>();
    assetGroupIDs.addAll(m_assetGroupIDs);
    return assetGroupIDs;
  }

  @Override
  public boolean isStatic() {
    // This overrides the parent's true, marking the event as a dynamic group request.
    return false;
  }
}
