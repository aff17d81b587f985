package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;

/**
 * Interface that represents an event for an asset collection.
 *
 */
public interface IAssetCollectionEvent extends Delayed {

    /**
     * @return the siloID that the event occured in
     */
    SiloID getSiloID();

    /**
     * @return the ID of the asset collection that triggered the event. May return null.
     */
    AssetCollectionID getSourceID();

    /**
     * @return Collection of assets that have been modified by this event.
     */
    Collection<AssetID> getModifiedAssetIDs();

    /**
     * @return the type of change that occured
     */
    AssetCollectionEventType getEventType();

    /**
     * @return true if this event is tag related
     */
    boolean isTagRelated();

    /**
     * Indicates if dynamic asset groups linked to the silo should be sync'd with assetIDs.
     *
     * @return true if all dynamic asset groups should be sync'd.
     */
    boolean isUpdateAllDAGs();

    /**
     * @return IDs of the asset groups requested to be sync'd/build.
     */
    Collection<AssetCollectionID> getCollectionIDs();

    /**
     * @return IDs of the tags for effected other collections.
     */
    Collection<TagID> getTagIDs();

    /**
     * Indicates if this event is for a static asset/tag...
     *
     * @return true if this event is for a static asset/tag related modification.
     */
    boolean isStatic();

    /**
     * Indicates if RAC should be executed when an update to a group occurs.
     *
     * @return true if risk should be recalculated, false otherwise.
     */
    boolean isForceRiskCalculations();

    /**
     * A callable to be executed prior to the start of this event.
     *
     * @return  a callable to be executed prior to the start of this event, or null.
     */
    Callable<Void> getCallable();
}
