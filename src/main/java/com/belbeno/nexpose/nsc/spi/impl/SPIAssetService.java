/*
 * Connects the asset, site, scan, tag and content services to SPI callers and pushes asset events
 * out to registered listeners. After construction, register() subscribes the two @Subscribe
 * handlers to the event bus. Risk score events go to every change listener. Asset created or
 * updated events go to the discovered listeners, which are kept by workflow ID in two maps chosen
 * by whether the asset is at version 1 and unassessed. Each listener's JSON filter becomes search
 * criteria, run through the asset service and then checked against the last scan date. The class
 * also builds filter option JSON, picks the most recently scanned asset, and imports assets into a
 * site while adding them to its scan targets.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.belbeno.editions.LicensedOption;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.nexpose.spi.IAssetRiskScoreChangeListener;
import com.belbeno.eso.nexpose.spi.ISPIAssetService;
import com.belbeno.fingerprint.HostType;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.database.querybuilder.IPAddressType;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataFactory;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.assets.NodeSummary;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.events.AssetRiskScoreModifiedEvent;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.export.eventhandlers.MissedAssetRiskScoreChangeEventHandler;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.nsc.controller.SearchUtils;
import com.belbeno.nexpose.nsc.controller.assembler.SearchCriteriaAssembler;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.risk.PCIComplianceStatus;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.recog.RecogMatchers;
import com.belbeno.recog.RecogType;
import com.belbeno.recog.provider.IRecogMatchersProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * The service fields are filled by the setters below and used without null checks.
 * setAssetService, setNexEventBus and setMessageSource accept null, while the other setters throw
 * NullPointerException on it.
 */
public class SPIAssetService implements ISPIAssetService {

    private AssetService m_assetService;
    private SiteService m_siteService;
    private ScanService m_scanService;
    private ITagService m_tagService;
    private IContentServiceRegistry m_contentServiceRegistry;
    private MessageSource m_messageSource;

    /**
     * Start index for the all-assets page in getSiteAssetSummary; passesFilters pages from 0
     * instead.
     */
    private static final int START_INDEX = -1;
    /**
     * Page size for both asset searches. getSiteAssetSummary only logs a warning when the total
     * count exceeds it and requests no further page.
     */
    private static final int ROWS_PER_PAGE = 500;
    /**
     * An asset whose latest version equals this and which is not assessed is routed to the
     * new-unassessed listeners; every other created or updated asset goes to the known-asset
     * listeners.
     */
    private static final long NEW_ASSET_VERSION = 1;

    private EventBus m_eventBus;
    /**
     * A set keyed by listener equality, so registering the same listener twice has no extra effect
     * and it is notified once per event.
     */
    private final Set<IAssetRiskScoreChangeListener> m_riskScoreChangeListeners = new HashSet<>();
    /**
     * Supplies the risk score events that registerChangeEventListener replays to each newly added
     * listener.
     */
    private MissedAssetRiskScoreChangeEventHandler m_missedRiskScoreChangeEventHandler;

    /**
     * Keyed by workflow ID, so a second listener with the same workflow ID replaces the first;
     * ConcurrentHashMap rejects a null workflow ID with NullPointerException.
     */
    private final Map<UUID, IAssetDiscoveredListener> m_newUnassessedAssetDiscoveredListeners = new ConcurrentHashMap<>();
    private final Map<UUID, IAssetDiscoveredListener> m_knownAssetDiscoveredListeners = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(SPIAssetService.class);
    /**
     * 24 × 60 × 60 × 1000, used to turn the day count of a scan date criterion into milliseconds.
     */
    private static final long MILLISECONDS_PER_DAY = 86_400_000;

    public SPIAssetService() {
        // Left intentionally empty
    }

    public void setAssetService(final AssetService assetService) {
        this.m_assetService = assetService;
    }

    public void setSiteService(final SiteService siteService) {
        m_siteService = Objects.requireNonNull(siteService);
    }

    public void setScanService(final ScanService scanService) {
        m_scanService = Objects.requireNonNull(scanService);
    }

    public void setNexEventBus(final EventBus eventBus) {
        this.m_eventBus = eventBus;
    }

    public void setMissedAssetRiskScoreChangeEventHandler(final MissedAssetRiskScoreChangeEventHandler missedRiskScoreChangeEventHandler) {
        m_missedRiskScoreChangeEventHandler = Objects.requireNonNull(missedRiskScoreChangeEventHandler, "Change event handler cannot be null");
    }

    public void setMessageSource(final MessageSource messageSource) {
        this.m_messageSource = messageSource;
    }

    public void setTagService(ITagService tagService) {
        m_tagService = Objects.requireNonNull(tagService, "The tag service cannot be null");
    }

    public void setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry) {
        m_contentServiceRegistry = Objects.requireNonNull(contentServiceRegistry, "The content service registry cannot be null");
    }

    @PostConstruct
    public void register() {
        m_eventBus.register(this);
    }

    /**
     * The trace arguments, including the asset's unique IDs, are evaluated even when trace logging
     * is off. Each listener receives the asset and the new score; an exception thrown by one
     * listener leaves the remaining listeners unnotified for this event.
     */
    @Subscribe
    public void onAssetRiskModified(final AssetRiskScoreModifiedEvent event) {
        LOGGER.trace("Received asset risk score modified event. Asset ID: {}, old risk: {}, new risk: {}. Unique IDs: {}.",
                event.getAssetID(), event.getOldRiskScore(), event.getNewRiskScore(), event.getAsset().getUniqueIDs());

        if (m_riskScoreChangeListeners.isEmpty()) {
            return;
        }

        final IdentifiableAsset asset = event.getAsset();
        for (final IAssetRiskScoreChangeListener listener : m_riskScoreChangeListeners) {
            listener.riskScoreChanged(asset, event.getNewRiskScore());
        }
    }

    /**
     * Returns before the null check when no discovered listener is registered, so a null event is
     * then ignored silently. The event's unique ID is cast to AssetID, which throws
     * ClassCastException for any other ID type.
     */
    @Subscribe
    public void onAssetEventDiscovered(final AssetEvent event) {
        if (m_knownAssetDiscoveredListeners.isEmpty() && m_newUnassessedAssetDiscoveredListeners.isEmpty()) {
            return;
        }

        Objects.requireNonNull(event, "The asset event cannot be null");
        LOGGER.trace("Received asset discovered event. Asset ID: {}.", event.getUniqueID());

        NexposeDomainSiloEventAction eventAction = event.getEventAction();
        if (eventAction == null ||
                !(eventAction == NexposeDomainSiloEventAction.CREATED
                        || eventAction == NexposeDomainSiloEventAction.UPDATED)) {
            return;
        }

        final AssetID assetID = (AssetID) event.getUniqueID();
        final SiloID siloID = event.getSiloID();
        // listenerMonitoringThisSite narrows siteIDs in place to the sites some listener in this
        // silo watches. For example, event sites {3, 7} and listener sites {7, 9} leave siteIDs as
        // {7} for the per-listener checks below.
        Set<Integer> siteIDs = getSiteIDsForThisEventOrigin(assetID, event.getOrigin());
        if (!listenerMonitoringThisSite(siteIDs, siloID.getID())) {
            return;
        }

        final AssetVersion latestAssetVersion = m_assetService.getLatestVersionForAsset(assetID).get();
        // The version is narrowed to int and compared with the long constant. For example, version
        // 1 with assessed false selects the new-unassessed map, while version 1 assessed, or
        // version 2 or higher, selects the known-asset map.
        final int nexposeVersion = (int) latestAssetVersion.getVersion().getID();
        final Asset matchedAsset = getAssetByID(assetID);
        final boolean assessed = matchedAsset.isAssessed();
        final long assetId = (long) assetID.getID();
        final String fqdn = matchedAsset.getFullyQualifiedDomainName();
        final String ipAddress = matchedAsset.getAssetIP();

        if (nexposeVersion == NEW_ASSET_VERSION && !assessed) {
            // Each listener must share the event's silo and at least one site, and must pass its
            // own filter search. A RuntimeException from these checks or from assetDiscovered is
            // logged and the loop moves on to the next listener.
            for (final IAssetDiscoveredListener listener : m_newUnassessedAssetDiscoveredListeners.values()) {
                try {
                    if (!siloID.getID().equals(listener.getSiloID()) || !containCommonSiteID(siteIDs, listener.getSiteIDSet()) ||
                            !passesFilters(assetID, ipAddress, fqdn, listener)) {
                        continue;
                    }
                    listener.assetDiscovered(assetId, fqdn, ipAddress);
                } catch (RuntimeException ex) {
                    LOGGER.error("Could not determine whether this asset passes filters", ex);
                }
            }
        } else {
            // Same per-listener checks as the branch above, applied to the known-asset listeners.
            for (final IAssetDiscoveredListener listener : m_knownAssetDiscoveredListeners.values()) {
                try {
                    if (!siloID.getID().equals(listener.getSiloID()) || !containCommonSiteID(siteIDs, listener.getSiteIDSet()) ||
                            !passesFilters(assetID, ipAddress, fqdn, listener)) {
                        continue;
                    }
                    listener.assetDiscovered(assetId, fqdn, ipAddress);
                } catch (RuntimeException ex) {
                    LOGGER.error("Could not determine whether this asset passes filters", ex);
                }
            }
        }
    }

    /**
     * Host types are offered as pairs of id and localized text, and criticality tags as they come
     * from the tag service. The metadata is then marshalled for the silo's feature set with the
     * virtualization option. Three enum fields have their option lists rewritten into
     * label-to-name maps.
     */
    @Override
    public String getAssetFilterOptions(String siloId, Locale locale) throws SPIServiceException {
        final Map<String, Collection<?>> dynamicList = new HashMap<>();

        Collection<Pair<Integer, String>> hostTypesCollection = new ArrayList<>();
        // Spring's MessageSource throws NoSuchMessageException when a host type's resource key has
        // no message for the locale, and that propagates out of this method.
        for (HostType ht : HostType.values()) {
            hostTypesCollection.add(new Pair<>(ht.getId(), m_messageSource.getMessage(ht.getResourceKey(), null, locale)));
        }
        dynamicList.put(BuiltInMetaData.HOST_TYPE.getFieldName(), hostTypesCollection);

        List<IdentifiableTag> tagsCollection = m_tagService.getCriticalityTags();
        dynamicList.put(BuiltInMetaData.TAG_CRITICALITY.name(), tagsCollection);

        SearchCriteriaAssembler searchCriteriaAssembler = new SearchCriteriaAssembler();
        searchCriteriaAssembler.setMessageSource(m_messageSource);
        JSONObject metaData = searchCriteriaAssembler.marshalCriteriaInfo(MetaDataFactory.metadataValues(
                SiloFeatureSet.getSiloFeatureSet(new SiloID(siloId)), LicensedOption.VIRTUALIZATION),
                (CriterionOperator[])null, SearchCriteria.VALID_OPERATORS, dynamicList, locale);

        JSONArray metadataArray = metaData.getJSONArray("metadata");
        for (int a=0;a < metadataArray.size();a++) {
            JSONObject item = metadataArray.getJSONObject(a);
            String fieldName = item.getString("fieldName");

            // Offer the readable text of each IP address type as the filtering options.
            if (BuiltInMetaData.IP_ADDRESS_TYPE.name().equals(fieldName) || BuiltInMetaData.IP_ALT_ADDRESS_TYPE.name().equals(fieldName)) {
                // Collectors.toMap throws IllegalStateException if two enum constants share a
                // toString value; the keys become message codes in replaceFilterEnumInMetadata.
                Map<String, String> map = Arrays.asList(IPAddressType.values()).stream()
                        .collect(Collectors.toMap(k -> k.toString(), k -> k.name()));

                replaceFilterEnumInMetadata(item, map, locale);
            }
            else if (BuiltInMetaData.PCI_COMPLIANCE_STATUS.name().equals(fieldName)) {
                // The lower-cased toString of each PCI status is used as the message code for its
                // label.
                Map<String, String> map = Arrays.asList(PCIComplianceStatus.values()).stream()
                        .collect(Collectors.toMap(k -> k.toString().toLowerCase(), k -> k.name()));

                replaceFilterEnumInMetadata(item, map, locale);
            }
            else if (BuiltInMetaData.HOST_TYPE.name().equals(fieldName)) {
                Map<String, String> map = Arrays.asList(HostType.values()).stream()
                        .collect(Collectors.toMap(k -> k.toString(), k -> k.getName()));

                replaceFilterEnumInMetadata(item, map, locale);
            }
        }

        // The marshalled metadata, with its rewritten lists, is returned as a JSON string.
        JSONObject info = JSONObject.fromObject(metaData);
        return info.toString();
    }

    @Override
    public AssetSummary getSiteAssetSummary(String siloId) throws SPIServiceException {
        final AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ALL_ASSETS, ROWS_PER_PAGE, START_INDEX);
        final FTSearchCriteria criteria = SearchUtils.parseSearch("true", siloId);
        final Pair <Integer, Collection<Asset>> data = m_assetService.getAssets(criteria, pageCriteria);
        if (data.getA() > ROWS_PER_PAGE) {
            LOGGER.warn("More than 500 number of assets returned.");
        }
        // Starting below zero lets an asset with a last scan date of 0 or -1 still win, so an
        // unscanned asset with a site can be returned.
        long latestScannedDate = -2;
        long lastScanTime = -2l;
        int siteId = -1;
        Long assetId = -1l;
        SiteID siteIdentifier = null;
        for (final Asset asset : data.getB()) {
            final Node lastCompletedNode = m_assetService.getLastCompletedNode(asset.getID());
            if (lastCompletedNode == null) {
                final Asset matchedAsset = getAssetByID(asset.getID());
                if (matchedAsset != null) {
                    lastScanTime = matchedAsset.getLastScanDate();
                    if (lastScanTime > 0) {
                        // asset was scanned, so use the site of its scan
                        try {
                            // A scan's site can only be looked up when the asset has a positive
                            // last scan date; if the lookup fails, the asset's first listed site
                            // is used instead.
                            Site scannedSite = m_siteService.getSite(matchedAsset.getScanID());
                            siteIdentifier = scannedSite.getID();
                        } catch (SiteServiceException siteServiceException) {
                            LOGGER.error("Could not retrieve the site id for scan id {}", matchedAsset.getScanID());
                            siteIdentifier = matchedAsset.getSites().iterator().next().getID();
                        }
                    } else {
                        // fall back to the first site listed in the sites collection
                        siteIdentifier = matchedAsset.getSites().iterator().next().getID();
                    }
                }
            } else {
                lastScanTime = lastCompletedNode.getScanEndTimestamp();
                siteIdentifier = lastCompletedNode.getSiteID();
            }

            // The comparison is strict, so on equal scan times the asset met first is kept. For
            // example, A at 1000 on site 2 and then B at 5000 on site 4 select B and give (B's id,
            // 4, 5000).
            if (!Objects.isNull(siteIdentifier) && lastScanTime > latestScannedDate) {
                latestScannedDate = lastScanTime;
                assetId = (long) asset.getID().getID();
                siteId = (int) siteIdentifier.getID();
            }
        }
        // A negative siteId means no asset produced a site, so there is nothing to report.
        if (siteId < 0) {
            return null;
        } else {
            final Site site = m_siteService.getSite(new SiteID(siteId));
            // When the winning asset's site is an agent site the result is null; no other asset is
            // considered in its place.
            if (site != null && Site.SiteType.AGENT.equals(site.getSiteType())) {
                return null;
            }
            return new AssetSummary(assetId, siteId, latestScannedDate);
        }
    }

    /**
     * An empty collection returns 0 without calling the site service. Otherwise the count is the
     * size of the list the site service returns, not the input size. Scan targets are updated only
     * after the import call returns.
     */
    @Override
    public int importAssets(TypeSafeIntegerID siteID, Collection<Ingestable<com.belbeno.model.asset.Asset>> assets,
                            AssetCollectorContext context) {
        Objects.requireNonNull(siteID, "Site ID cannot be null");
        Objects.requireNonNull(assets, "Assets cannot be null");
        Objects.requireNonNull(context, "Collector context cannot be null");

        if (assets.isEmpty()) {
            return 0;
        }

        // The type-safe ID is narrowed to int to build the site ID.
        final SiteID sid = new SiteID((int) siteID.getID());
        final List<?> imported = m_siteService.importAssets(sid, assets, context);
        updateSiteScanTargets(sid, assets);
        return imported.size();
    }

    /**
     * Resolves unique IDs to asset IDs and returns their string forms; being a set, equal IDs
     * collapse to one entry.
     */
    public Set<String> getAssetIDs(final Collection<UniqueID> uniqueIDs) {
        final Set<AssetID> assetIDs = m_assetService.getAssetIDs(uniqueIDs);
        final Set<String> result = new HashSet<>();
        for (final AssetID id : assetIDs) {
            result.add(id.toString());
        }

        return result;
    }

    /**
     * Adds the listener and then replays every event from the missed-event handler to this
     * listener only. Events whose asset has a null or empty unique ID set are skipped.
     */
    public void registerChangeEventListener(final IAssetRiskScoreChangeListener listener) {
        Objects.requireNonNull(listener, "The risk score change listener cannot be null");
        m_riskScoreChangeListeners.add(listener);

        final Set<AssetRiskScoreModifiedEvent> events = m_missedRiskScoreChangeEventHandler.getModifiedRiskScoreEvents();
        for (final AssetRiskScoreModifiedEvent missedEvent : events) {
            final IdentifiableAsset asset = missedEvent.getAsset();
            final Set<UniqueID> uniqueIDs = asset.getUniqueIDs();

            if (uniqueIDs == null || uniqueIDs.isEmpty()) {
                continue;
            }

            listener.riskScoreChanged(asset, missedEvent.getNewRiskScore());
        }
    }

    public void removeChangeEventListener(final IAssetRiskScoreChangeListener listener) {
        Objects.requireNonNull(listener, "The risk score listener cannot be null");
        m_riskScoreChangeListeners.remove(listener);
    }

    /**
     * Keyed by the listener's workflow ID, so it replaces any listener already held under that ID.
     */
    public void registerNewUnassessedAssetDiscoveredEventListener(final IAssetDiscoveredListener listener) {
        Objects.requireNonNull(listener, "The asset discovered listener cannot be null");
        UUID workflowID = listener.getWorkflowID();
        m_newUnassessedAssetDiscoveredListeners.put(workflowID, listener);
    }

    @Override
    public void removeNewUnassessedAssetDiscoveredEventListener(final UUID workflowID) {
        m_newUnassessedAssetDiscoveredListeners.remove(workflowID);
    }

    public void registerKnownAssetDiscoveredEventListener(final IAssetDiscoveredListener listener) {
        Objects.requireNonNull(listener, "The asset discovered listener cannot be null");
        UUID workflowID = listener.getWorkflowID();
        m_knownAssetDiscoveredListeners.put(workflowID, listener);
    }

    public void removeKnownAssetDiscoveredEventListener(final UUID workflowID) {
        m_knownAssetDiscoveredListeners.remove(workflowID);

    }

    /**
     * Custom operating system matchers are added before the built-in ones, and a null result from
     * the provider for either type is skipped.
     */
    @Override
    public RecogMatchers getOperatingSystemMatcher() {
        final RecogMatchers fingerprintMatchers = new RecogMatchers();
        IRecogMatchersProvider recogMatchersProvider =  m_contentServiceRegistry.getFingerprintMatchersProvider();

        Optional.ofNullable(recogMatchersProvider.getMatchers("operating_system.name", RecogType.CUSTOM))
                .ifPresent(fingerprintMatchers::addAll);

        Optional.ofNullable(recogMatchersProvider.getMatchers("operating_system.name", RecogType.BUILTIN))
                .ifPresent(fingerprintMatchers::addAll);

        return fingerprintMatchers;
    }

    /**
     * Reads the site's included and excluded targets as a pair. It adds each asset by IP address,
     * or by hostname only when there is no IP, and counts the additions. The targets are written
     * back with the excluded set only when the count is above zero. A SiteServiceException is
     * logged here and not rethrown, so importAssets still returns its count.
     */
    private void updateSiteScanTargets(final SiteID siteID, final Collection<Ingestable<com.belbeno.model.asset.Asset>> assets) {
        Objects.requireNonNull(siteID, "Site ID cannot be null");
        Objects.requireNonNull(assets, "Assets cannot be null");

        try {
            int added = 0;
            final long start = System.currentTimeMillis();
            final Pair<ScanTargets, ScanTargets> p = m_siteService.getScanTargets(siteID);
            final ScanTargets scanTargets = p.getA();

            for (final Ingestable<com.belbeno.model.asset.Asset> ingestable : assets) {
                final com.belbeno.model.asset.Asset asset = ingestable.getObject();

                // First, try using the IP.
                if (asset.getIP() != null) {
                    try {
                        // The IP is rebuilt from its string form. An address already in the
                        // targets is not added or counted, and one that fails to parse is logged
                        // and skipped.
                        final IPAddress address = new IPAddress(asset.getIP().toString());

                        if (!scanTargets.contains(address)) {
                            scanTargets.add((IAddress) address);
                            ++added;
                        }
                    } catch (InvalidAddressException | IllegalArgumentException ex) {
                        LOGGER.warn(LogUtils.format("Failed to add asset {} to site scan targets using IP address.",
                                LogUtils.forSite(siteID)), asset);
                    }
                } else if (asset.getHostName() != null) {
                    // Next, try using the hostname.
                    try {
                        // The hostname is added without a containment check, so the named host
                        // count before and after shows whether it was new. For example, 3 before
                        // and 3 after means a duplicate, which is not counted.
                        final int originalCount = scanTargets.namedHosts().size();
                        scanTargets.add(new DNSName(asset.getHostName().getName()));

                        // Check if we added a new host.
                        if (scanTargets.namedHosts().size() > originalCount) {
                            ++added;
                        }
                    } catch (InvalidAddressException | RuntimeException ex) {
                        LOGGER.warn(LogUtils.format("Failed to add asset {} to site scan targets using hostname.",
                                LogUtils.forSite(siteID)), asset);
                    }
                }
            }

            // The targets are written back, along with the excluded targets read with them, only
            // when at least one was added.
            if (added > 0) {
                m_siteService.updateScanTargets(siteID, scanTargets, p.getB());
            }

            // The log entry includes the time elapsed since start, whether or not any target was
            // added.
            LOGGER.info(LogUtils.format("Added {} site scan targets for imported assets.", LogUtils.forSite(siteID),
                    LogUtils.withTime(start)), added);
        } catch (SiteServiceException ex) {
            LOGGER.warn(LogUtils.format("Failed to update site scan targets for imported assets.", LogUtils.forSite(siteID)), ex);
        }
    }

    /**
     * Returns null for a null or empty result. With several matches, sorting ascending by last
     * scan date and taking the first returns the earliest scanned one; for example, dates 100 and
     * 200 yield the asset dated 100.
     */
    private Asset getAssetByID(AssetID assetID) {
        final List<Asset> assets = m_assetService.getAssets(Collections.singleton(assetID));
        if (assets == null || assets.isEmpty()) {
            return null;
        }

        final Asset asset = assets.stream().sorted((a, b) -> Long.compare(a.getLastScanDate(), b.getLastScanDate())).findFirst().get();
        return asset;
    }

    /**
     * Replace the list of filter metadata name value pairs
     *
     * @param minfo Metadata item that the list is to replace that is represented as key-value pairs, value is an integer,string, or enum
     * @param filterMap Map containing value to set to
     * @param locale Locale for resolving message values within
     */
    private void replaceFilterEnumInMetadata(JSONObject minfo, Map<String, String> filterMap, Locale locale) {
        // The TreeMap orders the options alphabetically by localized label. If two codes resolve
        // to the same label, the later entry overwrites the earlier one.
        minfo.discard("list");
        SortedMap<String, String> newValues = new TreeMap<>();
        for(Map.Entry<String, String> indexEntry : filterMap.entrySet()) {
            newValues.put(m_messageSource.getMessage(indexEntry.getKey(), null, locale), indexEntry.getValue());
        }
        minfo.element("list", newValues);
    }

    /**
     * Fixes the search criteria to replace the display values for criterion with the index in filter metadata
     *
     * @param criteria Search criteria that has incorrect metadata value in criterion
     */
    private void replaceFilterEnumInConfig(SearchCriteria criteria) {
        // Maps display values in the enum criteria back to numeric indices: IP address types by
        // name to ID, PCI statuses by toString to array position, and host types by name to ID.
        // The criteria list is replaced only when at least one such field occurred.
        final List<Criterion> original = criteria.getCriteria();
        final List<Criterion> replacement = new ArrayList<>(original.size());
        boolean modified = false;

        for(Criterion old : original) {
            String fieldName = old.getMetaData().getFieldName();

            if ("IP_ADDRESS_TYPE".equals(fieldName) || "IP_ALT_ADDRESS_TYPE".equals(fieldName)) {
                modified = true;
                replacement.add(replaceCriterion(old, Arrays.asList(IPAddressType.values()).stream().collect(Collectors.toMap(k -> k.name(), k -> k.getID())) ));
            } else if ("PCI_COMPLIANCE_STATUS".equals(fieldName)) {
                modified = true;
                Map<String, Integer> map = new HashMap<>();
                PCIComplianceStatus[] pcis = PCIComplianceStatus.values();
                // The PCI index is the position in values(), which is the constant's ordinal.
                for(int i=0; i < pcis.length; i++) {
                    map.put(pcis[i].toString(), i);
                }
                replacement.add(replaceCriterion(old, map));
            } else if ("HOST_TYPE".equals(fieldName)) {
                modified = true;
                replacement.add(replaceCriterion(old, Arrays.asList(HostType.values()).stream().collect(Collectors.toMap(k -> k.getName(), k -> k.getId()))));
            } else {
                replacement.add(old);
            }
        }

        if (modified) {
            criteria.setCriteria(replacement);
        }
    }

    private Criterion replaceCriterion(Criterion oldCriterion, Map<String, Integer> lookup) {
        // Empty values are dropped and the rest are looked up. A value missing from the lookup
        // unboxes null and throws NullPointerException, which the discovered-event handler logs.
        // For example, values ["", v] with v mapped to 3 give ["3"].
        List<String> newValues = oldCriterion.getValues().stream().filter(v -> !v.isEmpty()).map(v -> Integer.toString(lookup.get(v))).collect(Collectors.toList());
        IMetaData metadata = oldCriterion.getMetaData();
        CriterionOperator op = oldCriterion.getOperator();
        return new Criterion(op, metadata, newValues);
    }

    /**
     * Parses the listener's JSON filter with the default locale and converts the enum values. It
     * then adds the asset's IP and name as extra criteria and searches. The asset passes only if
     * it is among the results and meets any last scan date criterion.
     */
    private boolean passesFilters(final AssetID assetID, final String ipAddress, final String fqdn, final IAssetDiscoveredListener listener) {
        final String assetFilterCriteria = listener.getAssetFilterCriteria();
        final SearchCriteria searchCriteria = new SearchCriteriaAssembler().unmarshalSearchCriteriaJSON(assetFilterCriteria, Locale.getDefault());
        replaceFilterEnumInConfig(searchCriteria);

        // The scan date criterion is taken out of the search and later checked against this
        // asset's own scan history.
        Criterion lastScanCriterion = searchCriteria.getCriterion(BuiltInMetaData.SCAN_DATE);
        if (lastScanCriterion != null) {
            // the last scan criterion is checked separately against the scan history
            List<Criterion> searchCriterions = searchCriteria.getCriteria();
            // The criterion is removed from the list returned by getCriteria, and that list is set
            // back on the criteria.
            searchCriterions.remove(lastScanCriterion);
            searchCriteria.setCriteria(searchCriterions);
        }

        if (ipAddress != null) {
            searchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaData.IP_RANGE, Arrays.asList(ipAddress));
        }
        // A name equal to "-Unknown-" is not added as a criterion, so such assets are matched on
        // IP and the filter alone.
        if (fqdn != null && !fqdn.equals("-Unknown-")) {
            searchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaData.ASSET, Arrays.asList(fqdn));
        }

        // search for assets matching the filters and the asset's IP/FQDN
        final AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SEARCH_FILTER, ROWS_PER_PAGE, 0);
        final Pair<Integer, Collection<Asset>> data = m_assetService.getAssets(searchCriteria, pageCriteria);

        // A null result or a zero total means the filter matched nothing, so the asset fails.
        if (data == null || data.getA() == 0) {
            // no data returned, so doesn't pass filters specified
            return false;
        }

        boolean foundMatchingAssetId = false;
        // Only the rows of this single page of up to 500 are searched for the asset's ID.
        for (final Asset asset : data.getB()) {
            if (asset.getID().equals(assetID)) {
                foundMatchingAssetId = true;
                break;
            }
        }

        if (!foundMatchingAssetId) {
            // assets were found, but not the asset we're looking for
            return false;
        }

        // it's found the asset that was discovered, but still need to determine if the last scan date criterion is fulfilled
        return meetsLastScanCriterion(assetID, lastScanCriterion);
    }

    /**
     * With no criterion, or no scan history, the check passes. Otherwise it compares the
     * criterion's day count in milliseconds with the time since the most recent completed scan.
     * EARLIER_THAN passes when the scan is older than that span; any other operator passes when it
     * is newer.
     */
    private boolean meetsLastScanCriterion(AssetID assetID, Criterion lastScanCriterion) {
        if (lastScanCriterion == null) {
            return true;
        }
        final PageCriteria pageCriteria = new PageCriteria(10, 0);
        // The false preference orders the history by completion time with the newest first, so
        // records.get(0) below is the latest scan.
        pageCriteria.setColumnPreferences(Collections.singletonMap("completed", false)); // sort by completion time, most recent first

        final List<NodeSummary> records = m_assetService.getScanHistory(assetID, pageCriteria).getRecords();
        if (records.isEmpty()) {
            // no scan history, so the criterion is treated as met
            return true;
        }

        final CriterionOperator operator = lastScanCriterion.getOperator();
        final NodeSummary lastScan = records.get(0);
        final long now = System.currentTimeMillis();
        final long sinceLastScanInMillis = now - lastScan.getCompleted();
        // A non-numeric first value throws NumberFormatException. For example, "7" gives
        // 604,800,000 ms, and a scan completed 3 days ago (259,200,000 ms) fails EARLIER_THAN but
        // passes other operators. An exactly equal span fails both.
        final long daysBasedOnCriterion = Long.valueOf(lastScanCriterion.getValues().get(0));
        final long millisForDaysBasedOnCriterion = daysBasedOnCriterion * MILLISECONDS_PER_DAY;
        if (operator.equals(CriterionOperator.EARLIER_THAN)) {
            return millisForDaysBasedOnCriterion < sinceLastScanInMillis;
        }
        return millisForDaysBasedOnCriterion > sinceLastScanInMillis;
    }

    /**
     * A SCAN origin yields the single site of that scan, taken as the first key of the
     * site-to-scan map, with no agent filter. Any other origin yields all of the asset's sites
     * that are not agent sites.
     */
    private Set<Integer> getSiteIDsForThisEventOrigin(final AssetID assetID, final DataOrigin dataOrigin) {
        final Set<Integer> siteIDs = new HashSet<>();
        if (dataOrigin.getType().equals("SCAN")) {
            ScanID scanID = m_scanService.getScanIDFromOrigin(dataOrigin);
            siteIDs.add(m_scanService.getSiteIDScanMap(Collections.singleton(scanID)).keySet().iterator().next().getID());
        } else {
            m_siteService.getSite(assetID).forEach(site -> {
                if (!Site.SiteType.AGENT.equals(site.getSiteType())) {
                    siteIDs.add(site.getID().getID());
                }
            });
        }
        return siteIDs;
    }

    /**
     * Builds the union of site IDs watched by listeners in both maps for this silo. retainAll then
     * narrows the caller's set to that union, so the caller sees the reduced set afterwards.
     */
    private boolean listenerMonitoringThisSite(final Set<Integer> siteIDs, final String siloID) {
        final Set<Integer> monitoredSiteIDs = new HashSet<>();
        for (final IAssetDiscoveredListener listener : m_newUnassessedAssetDiscoveredListeners.values()) {
            if (!siloID.equals(listener.getSiloID())) {
                continue;
            }
            monitoredSiteIDs.addAll(listener.getSiteIDSet());
        }

        for (final IAssetDiscoveredListener listener : m_knownAssetDiscoveredListeners.values()) {
            if (!siloID.equals(listener.getSiloID())) {
                continue;
            }
            monitoredSiteIDs.addAll(listener.getSiteIDSet());
        }
        siteIDs.retainAll(monitoredSiteIDs);

        return !siteIDs.isEmpty();
    }

    /**
     * Returns at the first shared ID; an empty set on either side gives false.
     */
    private boolean containCommonSiteID(final Set<Integer> siteIDs, final Set<Integer> monitoredSiteIDs) {
        for (final Integer siteID : siteIDs) {
            if (monitoredSiteIDs.contains(siteID)) {
                return true;
            }
        }
        return false;
    }
}
