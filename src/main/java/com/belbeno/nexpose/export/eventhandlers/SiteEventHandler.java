/*
 * Turns site events from the event bus into SiteDocument exports. Events go to the inherited
 * handleEvent. validateEvent rejects events that lack a silo or site ID. transformEvent casts
 * those IDs without null checks. Unless the action is DELETED, it loads the site and its asset IDs
 * from SiteRepository, and mapSite then fills the document. mapSite gathers scan and blackout
 * schedules from each scan config and resolves the engine and template keys through the other two
 * repositories. All three repositories are set through setters and must be in place before a
 * non-delete event is transformed.
 */
package com.belbeno.nexpose.export.eventhandlers;

import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.site.BlackoutSchedule;
import com.belbeno.document.site.ScanSchedule;
import com.belbeno.document.site.SiteDocument;
import com.belbeno.document.site.Synopsis;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.SiteEvent;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeEventTransformationException;
import com.belbeno.nexpose.export.NexposeEventValidationException;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.nexpose.scan.ScanTemplateRepository;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.scheduler.Repeater;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles {@link SiteEvent} events, by transforming into {@link SiteDocument}s.
 */
public class SiteEventHandler extends DocumentEventHandler<SiteEvent, SiteDocument, SiteID> {

  /** Site repository. */
  private SiteRepository m_siteRepository;

  /** Scan Template repository. */
  private ScanTemplateRepository m_scanTemplateRepository;

  /** Repository to get engine information. */
  private ScanEngineRepository m_scanEngineRepository;

  public void setSiteRepository(SiteRepository siteRepository) {
    this.m_siteRepository = siteRepository;
  }

  public void setScanTemplateRepository(ScanTemplateRepository m_scanTemplateRepository) {
    this.m_scanTemplateRepository = m_scanTemplateRepository;
  }

  public void setScanEngineRepository(ScanEngineRepository scanEngineRepository) {
    this.m_scanEngineRepository = scanEngineRepository;
  }

  /**
   * Guava EventBus calls this for each SiteEvent posted to a bus this handler is registered on,
   * and the work is delegated to the inherited handleEvent.
   */
  @Subscribe
  public void onSiteEvent(SiteEvent event) {
    handleEvent(event);
  }

  @Override
  public void validateEvent(SiteEvent event) throws NexposeEventValidationException {
    // Both IDs are required. The site check also rejects the SiteID.NEW_ID constant, so an event
    // carrying it fails the same way as one with no ID.
    SiloID siloID = event.getSiloID();
    SiteID siteID = event.getUniqueID();
    // required fields
    if (siloID == null || siloID.getID() == null) {
      throw new NexposeEventValidationException("SiteEvent validation failed: " +
          "invalid SiloID=[" + siloID + "]");
    } else if (siteID == null || siteID.getID() == null || siteID.equals(SiteID.NEW_ID)) {
      throw new NexposeEventValidationException("SiteEvent validation failed: " +
          "invalid SiteID=[" + siteID + "]");
    }
  }

  @Override
  public SiteDocument transformEvent(SiteEvent event) throws NexposeEventTransformationException {
    // The silo ID is expected to be a String and the site ID an Integer. Another type fails these
    // casts with ClassCastException, which is raised outside the try below and so is not wrapped.
    String siloId = (String) event.getSiloID().getID();
    int siteId = (Integer) event.getUniqueID().getID();
    Set<String> assetIds;
    Site site = null;

    // A deletion triggers no lookups: site stays null and the asset set is empty. Otherwise each
    // asset ID, read as a Long, becomes a UUID built from the console UUID, the silo and the asset
    // number, and the set drops duplicates.
    if (event.getEventAction() != NexposeDomainSiloEventAction.DELETED) {
      site = m_siteRepository.getSite(event.getUniqueID());
      assetIds = m_siteRepository.getAssetIDs(Collections.singletonList(event.getUniqueID()))
          .stream()
          .map(assetId -> EventType.ASSET.generateUUID(m_consoleUUID, siloId, (Long) assetId.getID()))
          .collect(Collectors.toSet());
    } else {
      assetIds = Sets.newHashSet();
    }

    // The event action picks the document status through the inherited map. mapSite later tests
    // this status, not the event action, to choose between the delete layout and the full layout.
    BaseDocument.Status action = ACTION_TO_STATUS_MAP.get(event.getEventAction());
    SiteDocument siteDocument = initializeDocument(siteId, siloId, action, event.getEventTimestamp(), new SiteDocument());

    // Any exception from mapSite, such as a failed engine or template lookup, is rethrown as
    // NexposeEventTransformationException with the cause kept.
    try {
      return mapSite(siteDocument, assetIds, site);
    } catch (Exception e) {
      throw new NexposeEventTransformationException("Unable to transform SiteEvent", e);
    }
  }

  @Override
  protected EventType getHandledDocumentType() {
    return EventType.SITE;
  }

  @Override
  protected boolean useDocumentCache() {
    return true;
  }

  /**
   * Walks every scan config. Repeaters from its schedule go to the scan set if they are
   * ScanRepeaters and to the blackout set if they are BlackoutRepeaters. Its blackout contributes
   * only BlackoutRepeaters, and other repeater types are skipped. Both sources feed the same
   * HashSet, so entries that are equal by equals merge.
   */
  private SiteDocument mapSite(SiteDocument siteDocument, Set<String> assetIds, Site site) {
    Set<ScanSchedule> scanSchedules = new HashSet<>();
    Set<BlackoutSchedule> blackoutSchedules = new HashSet<>();
    if (site != null) {
      for (ScanConfig config : site.getScanConfigs()) {
        if (config.schedule() != null) {
          Iterator<Repeater> rptIter = config.schedule().getRepeaters();
          while (rptIter.hasNext()) {
            Repeater repeater = rptIter.next();
            if (repeater instanceof ScanRepeater) {
              ScanSchedule scanSchedule = getScanSchedule((ScanRepeater) repeater);
              scanSchedules.add(scanSchedule);
            } else if (repeater instanceof BlackoutRepeater) {
              BlackoutSchedule blackoutSchedule = getBlackoutSchedule((BlackoutRepeater) repeater);
              blackoutSchedules.add(blackoutSchedule);
            }
          }
        }
        if (config.getBlackout() != null) {
          Iterator<Repeater> rptIter = config.getBlackout().getRepeaters();
          while (rptIter.hasNext()) {
            Repeater repeater = rptIter.next();
            if (repeater instanceof BlackoutRepeater) {
              BlackoutSchedule blackoutSchedule = getBlackoutSchedule((BlackoutRepeater) repeater);
              blackoutSchedules.add(blackoutSchedule);
            }
          }
        }
      }
    }
    // A DELETED document keeps only the asset set, which is empty on this path, and has its site
    // and synopsis cleared. The other branch dereferences site, so the site must have been loaded.
    if (siteDocument.getStatus() == BaseDocument.Status.DELETED) {
      siteDocument.withAssetUuids(assetIds)
          .withSite(null)
          .withSynopsis(null);
    } else {
      // The engine key comes from the engine ID, read as an Integer and widened: engine 3 becomes
      // 3L before ENGINE.generateUUID is called with the console UUID and silo. The risk factor is
      // read through floatValue and widened to Double, so 1.5f gives 1.5, and a null factor stays
      // null.
      siteDocument.withAssetUuids(assetIds)
          .withSite(new com.belbeno.document.site.Site()
              .withScanEngineKey(EventType.ENGINE.generateUUID(m_consoleUUID, siteDocument.getSiloId(),
                  new Long((Integer) m_scanEngineRepository.getScanEngine(site.getID()).getEngineID().getID())))
              .withScanTemplateKey(m_scanTemplateRepository.getScanTemplateID(site.getID()))
              .withBlackoutSchedules(blackoutSchedules)
              .withScanSchedules(scanSchedules)
              .withName(site.getName())
              .withDynamic(site.isDynamic())
              .withAutoEngineSelectionEnable(site.isAutoEngineSelectionEnabled())
              .withRiskFactor(site.getRiskFactor() != null ? Double.valueOf(site.getRiskFactor().floatValue()) : null))
          .withSynopsis(new Synopsis()
              .withRiskScore(site.getRiskScore())
              .withRiskScoreTimestamp(site.getRiskScoreTS())
              .withModerateVulnerabilityCount((long) site.getModerateVulns())
              .withCriticalVulnerabilityCount((long) site.getCriticalVulns())
              .withSevereVulnerabilityCount((long) site.getSevereVulns()));
    }
    return siteDocument;
  }

  /**
   * Copies one ScanRepeater into a ScanSchedule: the start time as epoch milliseconds, the time
   * zone as its ID string, the interval as frequency and the max execution milliseconds as
   * duration. continueScan is true only when the window end status code equals
   * SCAN_REPEAT_TYPE_CONTINUE, and any other code gives false.
   */
  private ScanSchedule getScanSchedule(ScanRepeater scanRepeater) {
    boolean enabled = scanRepeater.isEnabled();
    boolean forced = scanRepeater.isForced();
    long timestamp = scanRepeater.getStartTime().getTimeInMillis();
    String timezone = scanRepeater.getTimezoneID().getID();
    long frequency = new Long(scanRepeater.getInterval());
    String scheduleType = scanRepeater.getRepeater().getScheduleType();
    long duration = scanRepeater.getMaxExecutionMS();
    boolean continueScan = ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE == scanRepeater.getScanWindowEndStatusCode();
    String scanTemplate = scanRepeater.getTemplate();
    return new ScanSchedule()
        .withEnabled(enabled)
        .withForced(forced)
        .withStartDateTimestamp(timestamp)
        .withTimeZone(timezone)
        .withFrequency(frequency)
        .withScheduleType(scheduleType)
        .withDuration(duration)
        .withContinueScan(continueScan)
        .withScanTemplate(scanTemplate);
  }

  /**
   * Does the same copy as getScanSchedule for a BlackoutRepeater, without the forced,
   * continue-scan and template fields.
   */
  private BlackoutSchedule getBlackoutSchedule(BlackoutRepeater blackoutRepeater) {
    boolean enabled = blackoutRepeater.isEnabled();
    long timestamp = blackoutRepeater.getStartTime().getTimeInMillis();
    String timezone = blackoutRepeater.getTimezoneID().getID();
    long frequency = new Long(blackoutRepeater.getInterval());
    String scheduleType = blackoutRepeater.getRepeater().getScheduleType();
    long duration = blackoutRepeater.getMaxExecutionMS();
    return new BlackoutSchedule()
        .withEnabled(enabled)
        .withStartDateTimestamp(timestamp)
        .withTimeZone(timezone)
        .withFrequency(frequency)
        .withScheduleType(scheduleType)
        .withDuration(duration);
  }

}
