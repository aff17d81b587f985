package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Represents modified assets.
 *
 */
public class StaticAssetCollectionEvent implements IAssetCollectionEvent {

  /**
   * AssetIDs that are modified during the event.
   */
  private Set<AssetID> m_modifiedAssetIDs = new HashSet<>();
  private AssetCollectionEventType m_eventType;
  private AssetCollectionID m_assetCollectionID;
  private SiloID m_siloID;
  private Callable<Void> m_callable;

  public StaticAssetCollectionEvent(SiloID siloID, AssetCollectionEventType type) {
    m_siloID = siloID;
    m_eventType = type;
  }

  /**
   * The source ID stays null and the modified asset set stays empty.
   */
  public StaticAssetCollectionEvent(SiloID siloID, AssetCollectionEventType type, Callable<Void> callable) {
    m_siloID = siloID;
    m_eventType = type;
    m_callable = callable;
  }

  /** Creates an event that was triggered by an asset collection id.
   *
   * @param type Event type of change that occurred
   * */
  public StaticAssetCollectionEvent(SiloID siloID, AssetCollectionID sourceID, AssetCollectionEventType type) {
    this(siloID, type);
    m_assetCollectionID = sourceID;
  }

  /**
   * Creates an event for modified assets.
   *
   * @param type        Event type of change that occurred
   * @param assetIDs    The assets that were modified.
   * */
  public StaticAssetCollectionEvent(SiloID siloID, AssetCollectionEventType type, Collection<AssetID> assetIDs) {
    this(siloID, type);
    // The IDs are copied into a set, so duplicates collapse; a null collection throws
    // NullPointerException.
    m_modifiedAssetIDs.addAll(assetIDs);
  }

  /**
   * Creates an event that was triggered by an asset collection id.
   * @param sourceID    The asset collection that caused the change.
   * @param type        Event type of change that occurred
   * @param assetIDs    The assets that were modified.
   * */
  public StaticAssetCollectionEvent(SiloID siloID, AssetCollectionID sourceID, AssetCollectionEventType type, Collection<AssetID> assetIDs) {
    this(siloID, type, assetIDs);
    m_assetCollectionID = sourceID;
  }

  @Override
  public AssetCollectionID getSourceID() {
    return m_assetCollectionID;
  }

  @Override
  public SiloID getSiloID() {
    return m_siloID;
  }

  @Override
  public Collection<AssetID> getModifiedAssetIDs() {
    // Returns the internal set itself, so changes made by a caller alter this event.
    return m_modifiedAssetIDs;
  }

  @Override
  public AssetCollectionEventType getEventType() {
    return m_eventType;
  }

  @Override
  public long getDelay(TimeUnit unit) {
    // Delayed is implemented in type only; any caller that asks for a delay or an ordering gets an
    // exception.
    throw new UnsupportedOperationException("getDelay operation is not supported");
  }

  @Override
  public int compareTo(Delayed o) {
    throw new UnsupportedOperationException("compareTo operation is not supported");
  }

  /** {@inheritDoc} */
  @Override
  public boolean isUpdateAllDAGs() {
    final boolean result;

    // Only the five listed types are accepted; any other type throws, and a null type throws
    // NullPointerException. A new event type must be added here and in isTagRelated.
    switch (m_eventType) {
      case ASSET:
      case UPDATE_CRITICALITY_TAG:
      case ASSOCIATED_TAG:
        result = true;
        break;
      case RISK_CHANGE:
      case UPDATE_DAG:
        result = false;
        break;
      default:
        throw new IllegalStateException("Cannot update dynamic asset groups");
    }

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isTagRelated() {
    final boolean result;

    // Same five types as isUpdateAllDAGs; RISK_CHANGE counts as tag related here.
    switch (m_eventType) {
      case RISK_CHANGE:
      case ASSOCIATED_TAG:
      case UPDATE_CRITICALITY_TAG:
        result = true;
        break;
      case ASSET:
      case UPDATE_DAG:
        result = false;
        break;
      default:
        throw new IllegalStateException("Unknown asset collection type");
    }

    return result;
  }

  @Override
  public Collection<AssetCollectionID> getCollectionIDs() {

    final Collection<AssetCollectionID>m_assetCollectionIDs = new ArrayList<>();

    // Only group or tag sources are reported; any other source kind, or a null source, gives an
    // empty list.
    if (m_assetCollectionID instanceof AssetGroupID ||
        m_assetCollectionID instanceof TagID) {

      m_assetCollectionIDs.add(m_assetCollectionID);
    }

    return m_assetCollectionIDs;
  }

  @Override
  public Collection<TagID> getTagIDs() {
    // Always a new empty list.
    return new ArrayList<>();
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public boolean isForceRiskCalculations() {
    // We dont use this for static events.
    return false;
  }

  @Override
  public Callable<Void> getCallable() {
    return m_callable;
  }
}
