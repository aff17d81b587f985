package com.belbeno.nexpose.assetgroups.services;

/**
 * Describes the types of events involving asset collections that may occur.  Used to
 * determine what actions to take based on the event.
 */
public enum AssetCollectionEventType {
    /** An asset related event */
    ASSET,
    /** An event involving all DAGs */
    UPDATE_DAG,
    /** An event involving an associated tag.  We might want to pass the assetIds on which tags got unassigned */
    ASSOCIATED_TAG,
    /** An event involving a criticality tag */
    UPDATE_CRITICALITY_TAG,
    /** An event involving a risk change */
    RISK_CHANGE;
    
}
