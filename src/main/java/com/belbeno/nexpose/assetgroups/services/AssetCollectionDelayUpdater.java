package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.TagCriticalityCriteriaException;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.assetgroups.DynamicAssetCollectionUpdater;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.entity.ISearchCriteriaValidator;
import com.belbeno.nexpose.risk.AssetCollection;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.thread.DaemonThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Batches delayed asset collection events for one silo and refreshes collections in phases: phase
 * one skips collections whose criteria use risk score or criticality, phase two refreshes
 * criticality tags, then risk is applied, and phase four refreshes whatever remains. Each event's
 * callable runs after its batch.
 */
public class AssetCollectionDelayUpdater extends BaseAssetGroupUpdater {
	
    /**
     * Tag user statistics are computed on this single thread, one submission at a time, so a batch
     * does not wait for them.
     */
    private ExecutorService m_tagStatisticsUpdater = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    private AdministrationService m_administrationService;
    
    private IAssetGroupService m_assetGroupService;
    
    private ITagService m_tagService;
    
    private RiskService m_riskService;
    
    private DynamicAssetCollectionUpdater m_dynamicAssetCollectionUpdater;
    
    /**
     * Seconds, read when an event is added, so changing it only affects later events.
     */
    private int m_delay;
    
    /**
     * Volatile because isUpdating is read from other threads while run writes it.
     */
    private volatile boolean m_updating = false;
    
    private UserService m_userService;
    
    /**
     * Creates an updater for the given silo with a delay of ten seconds.
     * 
     * @param siloID The silo this updater works in
     */
	public AssetCollectionDelayUpdater(SiloID siloID) {
		super(siloID);
		m_delay = 10;
		
	}
	
    /**
     * Sets the delay in seconds that this queue will wait before processing the event.
     * 
     * @param delay The delay in seconds
     */
	public void setDelay(int delay) {
		m_delay = delay;
	}
	
	/**
	 * Sets the {@link ITagService} dependency
	 * 
	 * @param tagService Instance of {@link ITagService}
	 */
	public void setTagService(ITagService tagService) {
		m_tagService = Objects.requireNonNull(tagService, "The tagService parameter cannot be null");
		
	}
	
	/**
	 * Sets the {@link RiskService} dependency
	 * 
	 * @param riskService Instance of {@link RiskService}
	 */
	public void setRiskService(RiskService riskService) {
		m_riskService = Objects.requireNonNull(riskService, "The riskService parameter cannot be null");
	}
	
	/**
	 * Sets the {@link UserService} dependency
	 * 
	 * @param userService Instance of {@link UserService}
	 */
	public void setUserService(UserService userService) {
	    m_userService = Objects.requireNonNull(userService, "The user service parameter cannot be null");
	}
	
	/**
	 * Sets the {@link AdministrationService} dependency
	 * 
	 * @param administrationService Instance of {@link AdministrationService}
	 */
	public void setAdministrationService(AdministrationService administrationService) {
	    m_administrationService = Objects.requireNonNull(administrationService, "The administrationService cannot be null");
	}
	
	/**
	 * Sets the {@link IAssetGroupService} dependency
	 * 
	 * @param assetGroupService Instance of {@link IAssetGroupService}
	 */
	public void setAssetGroupService(IAssetGroupService assetGroupService) {
	    m_assetGroupService = Objects.requireNonNull(assetGroupService, "The assetGroupService cannot be null");
	}
	
	/**
	 * Sets the {@link DynamicAssetCollectionUpdater} dependency
	 * 
	 * @param assetGroupUpdater Instance of {@link DynamicAssetCollectionUpdater}
	 */
	public void setDynamicAssetCollectionUpdater(DynamicAssetCollectionUpdater assetGroupUpdater) {
		m_dynamicAssetCollectionUpdater = Objects.requireNonNull(assetGroupUpdater, "The DynamicAssetCollectionUpdater parameter cannot be null");
	}

	/**
	 * Executes the asynchronous thread portion
	 */
	@Override
	public void run() {
		try {
		     // The whole loop runs synchronously on the calling thread inside an admin task for
		     // this silo.
		     new AdminSiloTask("Asset collection delay updater", this.m_siloID, new Callable<Void>() {

		            @Override
		            public Void call() throws Exception {
		                m_updating = true;
		                // DelayQueue counts events that are not yet due, so isEmpty can be false
		                // while take blocks until the earliest delay expires.
		                while(!m_queue.isEmpty())
		                {
		                    IAssetCollectionEvent taken = null;
		                    try {
		                        taken = m_queue.take();
		                    } catch (InterruptedException e) {
		                        // The exception ends the loop and is logged by the outer Throwable
		                        // handler.
		                        throw new IllegalStateException(e);
		                    }
		                    
		                    
		                    // Gather the taken event together with all other events that are already due.
		                    Collection<IAssetCollectionEvent> elements = new HashSet<>();
		                    elements.add(taken);
		                    // drainTo moves only events whose delay has expired; later ones stay
		                    // for another pass of the loop.
		                    m_queue.drainTo(elements);
		                    
		                    Collection<AssetID> assetIDs = new ArrayList<>();
		                    Set<AssetCollectionID> collectionIDs = new HashSet<>();
		                    Set<AssetCollectionID> staticCollectionIDs = new HashSet<>();
		                    Set<AssetCollectionID> refreshedAssets = new HashSet<>();
		                    List<Callable<Void>> callables = new ArrayList<>();
		                    boolean updateAllDAG = false;
		                    boolean forceRiskCalculations = false;
		                    boolean isTagEvent = false;
		                    
		                    // Collect the callables attached to the events; they run after the update
		                    for(IAssetCollectionEvent currentEvent: elements){
		                        // Callables are gathered from every event in the batch.
		                        if(currentEvent.getCallable()!=null){
		                            callables.add(currentEvent.getCallable());
		                        }
		                    }

		                    for(IAssetCollectionEvent currentEvent: elements){
		                        assetIDs.addAll(currentEvent.getModifiedAssetIDs());
		                        if(currentEvent.isForceRiskCalculations()){
		                            forceRiskCalculations = true;
		                        }
		                        
		                        if (currentEvent.isTagRelated()) {
		                            isTagEvent = true;
		                        }
		                        
		                        // Static sources are not refreshed as dynamic collections but are
		                        // added to refreshedAssets before risk is applied.
		                        if(currentEvent.isStatic() && currentEvent.getSourceID()!=null){
		                            staticCollectionIDs.add(currentEvent.getSourceID());
		                        }
		                        if(currentEvent.isUpdateAllDAGs()){
		                            updateAllDAG = true;
		                            // Once all DAGs will be refreshed, per-event collection IDs
		                            // are not needed, so the scan moves on to the next event.
		                            continue;
		                        }
		                        if(!currentEvent.isStatic()){
		                        	collectionIDs.addAll(currentEvent.getCollectionIDs());
		                        }
		                    }
		                    
		                    try{
		                    	// Regenerate the tag user statistics up front for tag events
		                    	if(isTagEvent) {
		                    		generateTagUserStats();
		                    	}

		                        Set<AssetCollectionID> updatedAssetGroups = new HashSet<>();
		                        Set<AssetCollectionID> refreshIDs = new HashSet<>();
		                        
		                        // Determine the refreshable IDs.
		                        if(updateAllDAG){
		                            // With an update-all event, refreshIDs covers these dynamic
		                            // groups and every tag that has search criteria.
		                            Collection<AssetGroupID> groupIDs = m_assetGroupService.getDynamicAssetGroupIDs(true, 
		                                BuiltInMetaData.RISK_SCORE, BuiltInMetaData.TAG_CRITICALITY);
		                            refreshIDs.addAll(groupIDs);
		                            refreshIDs.addAll(m_tagService.getTagIDsWithSearchCriteria());
		                        } else {
		                            refreshIDs.addAll(collectionIDs);
		                        }
		                        
		                        // Collections the phase-one validator rejects stay out of
		                        // refreshedAssets.
		                        phaseOneRefresh(refreshedAssets, refreshIDs);
		                        // Rejected collections go to phase four. Example: refreshIDs
		                        // {A,B,C}, refreshedAssets {A,C} gives {B}.
		                        updatedAssetGroups.addAll(CollectionUtils.subtract(refreshIDs, refreshedAssets)); // Subtract out the refreshed assets.
		                        
		                        // Criticality tags are refreshed after phase one and before risk
		                        // scores are applied.
		                        phaseTwoRefresh(refreshedAssets);
		                        
		                        if(staticCollectionIDs.size()>0)
		                        {
		                        	refreshedAssets.addAll(staticCollectionIDs);
		                        }
		                        
		                        RiskConfig config = m_administrationService.getRiskConfig();
		                        Collection<AssetCollection> prioritizedHierarchy = null;
		                        // Without the risk modifier or a forcing event,
		                        // prioritizedHierarchy stays null and no group or site risk is
		                        // updated.
		                        if(config.isIncludeRiskModifier() || forceRiskCalculations){
									prioritizedHierarchy = m_riskService.applyRiskscoreCriticalityToAssets(refreshedAssets, assetIDs);
								}
								Collection<AssetGroupID> dynamicGroupIDsToExclude = new ArrayList<>();
								if(prioritizedHierarchy != null) {
									for (AssetCollection currentAssetCollection : prioritizedHierarchy) {
										// Non-dynamic groups get their risk updated and are kept
										// out of the synopsis update below; sites get site risk;
										// other types are ignored.
										switch (currentAssetCollection.type) {
											case GROUP:
												if (!currentAssetCollection.dynamic) {
													AssetGroupID assetGroupID = new AssetGroupID(currentAssetCollection.id);
													m_riskService.updateGroupRisk(assetGroupID);
													dynamicGroupIDsToExclude.add(assetGroupID);
												}
												break;
											case SITE:
												SiteID siteID = new SiteID(currentAssetCollection.id);
												m_riskService.updateSiteRisk(siteID);
										}
									}
								}

		                        if(updateAllDAG){
		                            Collection<AssetGroupID> groupIDs = m_assetGroupService.getDynamicAssetGroupIDs(false, BuiltInMetaData.RISK_SCORE, BuiltInMetaData.TAG_CRITICALITY);
		                            updatedAssetGroups.addAll(groupIDs);
		                        }
		                        
		                        // The returned set is ignored; refreshedAssets is filled in place.
		                        phaseFourRefresh(updatedAssetGroups, refreshedAssets); // Refresh all the components that are not dependents.
		                        
		                        Set<AssetGroupID> synopsisUpdateGroupIDs = new HashSet<>();
		                        // Only group IDs get a synopsis update; tags and sites in
		                        // refreshedAssets are skipped.
		                        for(AssetCollectionID currentID : refreshedAssets)
		                        {
		                            if(currentID instanceof AssetGroupID && !dynamicGroupIDsToExclude.contains(currentID)){
		                            	synopsisUpdateGroupIDs.add((AssetGroupID)currentID);
		                            }
		                        }
		                        m_assetGroupService.updateAssetGroupSynopsis(synopsisUpdateGroupIDs);
		                        
		                        generateTagUserStats();

		                    } catch(Exception ex){
		                        // Don't stop the rest of the update in memory if possible.
		                        LoggerConstants.DEFAULT_LOGGER.error("Error while updating dynamic assets groups.", ex);
		                    }
		                    // Each callable runs even if the refresh failed, and one failing does
		                    // not stop the others.
		                    for(Callable<Void> currentCallable: callables){
		                        try{
		                            currentCallable.call();
		                        } catch(Exception ex){
		                            // Don't stop the rest of the update in memory if possible.
		                            LoggerConstants.DEFAULT_LOGGER.error("Error while executing callable for the asset collection.", ex);
		                        }
		                    }
		                }
		                return null;
                    }
                     
		        }).runSynchronously();
		} catch (Throwable ex) {
            // Catching Throwable keeps any error inside this run from reaching the caller.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to update asset groups in silo {}", this.m_siloID, ex);
        } finally {
            // Cleared here even on failure, though it is set inside the task.
            m_updating = false;
        }
	}

	/**
	 * Returns right after submitting; the Future is discarded, so an exception inside the task
	 * never reaches this caller.
	 */
	private void generateTagUserStats() throws UserServiceException {
        m_tagStatisticsUpdater.submit(new AdminSiloTask("tag-user-statistics-updater", m_siloID, new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Start time for the logged duration.
                long now = System.currentTimeMillis();
                Collection<AppUser> allUsers = m_userService.getUsers();
                for (AppUser user : allUsers) {
                    m_tagService.updateTagUserStats(user.getID());
                }

                LoggerConstants.DEFAULT_LOGGER.debug(
                    LogMessageBuilder.log("Updated tag user statistics.").withDuration(now).with(LogContext.context(m_siloID)));
                
                return null;
            }
        }));
    }
	
	/**
	 * Phase 1 refresh.
	 * @param refreshedAssets The IDs of the collections that have been refreshed.
	 * @param refreshIDs The IDs of the collections to update.
	 */
	private void phaseOneRefresh(Set<AssetCollectionID> refreshedAssets, Collection<AssetCollectionID> refreshIDs){
		// Reject collections whose criteria depend on risk score or criticality.
		ISearchCriteriaValidator validator = new ISearchCriteriaValidator() {
			@Override
			public void validateSearchCriteria(AssetCollectionID collectionID, SearchCriteria criteria) {
				// Throwing aborts the collection's phase-one refresh, leaving it for phase four.
				Set<BuiltInMetaData> criticalityMetaData = new HashSet<>(Arrays.asList(BuiltInMetaData.RISK_SCORE, BuiltInMetaData.TAG_CRITICALITY));
				List criticalityCriteria = criteria.getCriteriaByMetaDatas(criticalityMetaData);
				if(!criticalityCriteria.isEmpty()){
					throw new TagCriticalityCriteriaException("Detected criticality/risk score conflict for a collection in phase one for collection id " + collectionID, collectionID, criticalityCriteria);
				}
			}
		};
		for(AssetCollectionID currentID : refreshIDs){
			try {
				m_dynamicAssetCollectionUpdater.refreshAssetCollection(currentID, refreshedAssets, validator);
			} catch (TagCriticalityCriteriaException tcce) {
				Object[] logData = new Object[]{currentID, currentID.getClass(), tcce.getCollectionID(), tcce.getCollectionID().getClass()};
				LoggerConstants.DEFAULT_LOGGER.debug("The collection id {} of type {} has a dependency on collection id {} of type {} that violates phase one dynamic asset collection update requirements.", logData);
				LoggerConstants.DEFAULT_LOGGER.debug("Moving collection id {} of type {} to phase four.", logData);
			} catch(TagCycleException tce) {
				// A cycle is logged and the loop moves on to the next ID.
				LoggerConstants.DEFAULT_LOGGER.error("The collection id {} of type {} has criteria that has a circular dependency.", new Object[]{currentID, currentID.getClass(), tce});
			} catch(Exception ex){
				LoggerConstants.DEFAULT_LOGGER.error("Unable to update asset groups in silo {}", this.m_siloID, ex);
			}
		}
	}
	
	/**
	 * Phase 2 refresh
	 * @param refreshedAssets The IDs of the collections that have been refreshed.
	 */
	private void phaseTwoRefresh(Set<AssetCollectionID> refreshedAssets) {
		// Refresh the criticality tags; criteria on risk score or tags are reported as conflicts.
		ISearchCriteriaValidator validator = new ISearchCriteriaValidator() {
			@Override
			public void validateSearchCriteria(AssetCollectionID collectionID, SearchCriteria criteria) {
				// Unlike phase one, this validator only logs and never throws.
				final Set<BuiltInMetaData> conflictingMetaData = new HashSet<>(Arrays.asList(BuiltInMetaData.RISK_SCORE, BuiltInMetaData.TAG_CRITICALITY, BuiltInMetaData.TAG, BuiltInMetaData.TAG_LOCATION, BuiltInMetaData.TAG_OWNER));
				final List overlappingCriteria = criteria.getCriteriaByMetaDatas(conflictingMetaData);
				if(!overlappingCriteria.isEmpty()) {
					LoggerConstants.DEFAULT_LOGGER.error("Detected criticality/risk score conflict for a collection in phase two for collection id {}:{}. Skipping evaluating this group.", collectionID, collectionID.getClass().getSimpleName());
				}
			}
		};
		// Only tags fetched with the CRITICALITY filter are refreshed here.
		List<IdentifiableTag> localTags =  m_tagService.getTags(null, null, Arrays.asList("CRITICALITY")).getContent();
		for(IdentifiableTag currentLocalTag : localTags){
			try {
			    m_dynamicAssetCollectionUpdater.refreshAssetCollection(currentLocalTag.getTagID(), refreshedAssets, validator);
			} catch(TagCycleException tce) {
				LoggerConstants.DEFAULT_LOGGER.error("The tag id {} has criteria that has a circular dependency.", currentLocalTag.getTagID(), tce);
			} catch(Exception ex){
				LoggerConstants.DEFAULT_LOGGER.error("Unable to update asset groups in silo {}", this.m_siloID, ex);
			}
		}
		
	}
	
	/**
	 * Phase 4 refresh
	 * @param refreshIDs The IDs of the collections to update.
	 * @param refreshedAssets The IDs of the collections that have been refreshed.
	 * @return the refreshed collection IDs
	 */
	private Set<AssetCollectionID> phaseFourRefresh(Collection<AssetCollectionID> refreshIDs, Set<AssetCollectionID> refreshedAssets) {
		// Do a final pass to make sure that all collections are updated with criticality and associated tags.
		for(AssetCollectionID currentID : refreshIDs){
			try {
				// No validator: the final pass does not check criteria.
				m_dynamicAssetCollectionUpdater.refreshAssetCollection(currentID, refreshedAssets, (ISearchCriteriaValidator)null);
			} catch(TagCycleException tce) {
				LoggerConstants.DEFAULT_LOGGER.error("The collection id {} of type {} has criteria that has a circular dependency.", new Object[]{currentID, currentID.getClass(), tce});
			} catch(Exception ex){
				LoggerConstants.DEFAULT_LOGGER.error("Unable to update asset groups in silo {}", this.m_siloID, ex);
			}
		}
		// Returns the same set that was passed in.
		return refreshedAssets;
	}

	/**
	 * Returns true if the thread is busy doing updating any data, otherwise false
	 */
    @Override
    public boolean isUpdating() {
        // True while a run's task is processing the queue.
        return m_updating;
    }

    /**
	 * Adds an event to the queue with the configured delay.  The delay is the number of
	 * seconds to wait before incorporating the event. 
	 */
	@Override
	public void addEvent(IAssetCollectionEvent collectionEvent) {
		// NOTE: We are overriding this method.
		// TODO It would be nice if this was guaranteed to be a parent event.
		// TODO specifically how can we enforce the existence of this parameter?
		super.addEvent(new DelayAssetGroupEvent(collectionEvent, m_delay));
	}

}
