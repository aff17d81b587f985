package com.belbeno.nexpose.assetgroups.services;

/**
 * Runs as a Runnable; events are handed to it through addEvent.
 */
public interface IAssetGroupUpdater extends Runnable {

  /**
   * Adds an event to the updater
   */
  void addEvent(IAssetCollectionEvent event);

  /**
   * @return true if an update is in progress
   */
  boolean isUpdating();
}
