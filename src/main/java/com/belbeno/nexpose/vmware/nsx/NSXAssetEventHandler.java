/*
 * Reacts to asset events from a Guava event bus by asking NSXService to apply NSX tags for the
 * asset. That work runs as an admin task tied to the event's silo. The service has to be injected
 * through setNsxService before events arrive; otherwise each call fails inside the task and is
 * only logged.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.google.common.eventbus.Subscribe;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.events.EventHandler;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXAssetEventHandler extends EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NSXAssetEventHandler.class);
    
    private NSXService m_nsxService;
    
    public void setNsxService(NSXService nsxService) {
        m_nsxService = nsxService;
    }
    
    /**
     * Guava invokes this for each posted AssetEvent, and it only forwards to the overridable
     * handleEvent.
     */
    @Subscribe
    public void onAssetEvent(AssetEvent assetEvent) {
        handleEvent(assetEvent);
    }

    protected void handleEvent(final AssetEvent event) {
        // Events without an origin are dropped, because the origin is passed on to applyNSXTags.
        if(event.getOrigin() == null) {
            return;
        }

        // Only continue if this feature is enabled and the asset has not been deleted
        if(FeatureSet.getFeatureSet().isVirtualScanningSupported() && event.getEventAction() != NexposeDomainSiloEventAction.DELETED) {
            // The callable reads the final event's unique ID, which is cast to AssetID, and its
            // origin.
            AdminSiloTask taggingTask = new AdminSiloTask("nsx-asset-event", event.getSiloID(), new Callable<Void>() {
    
                @Override
                public Void call() throws Exception {
                    // Notify the NSX Services to create/remove tags if necessary
                    m_nsxService.applyNSXTags((AssetID) event.getUniqueID(), event.getOrigin());
                    return null;
                }
            });
            try {
                // Any Throwable here, such as a failed AssetID cast, is logged at debug level and
                // not rethrown.
                taggingTask.runSynchronously();
            } catch(Throwable t) {
                LOGGER.debug("Unable to process asset {} for potential nsx tags.", event.getUniqueID(), t);
            }
        }
    }

}
