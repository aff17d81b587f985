package com.belbeno.nex.domain.asset;

import static com.belbeno.spring.jdbc.mapper.column.ColumnMapping.map;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.WebPage;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.assessment.vulnerability.exception.VulnerabilityExceptionID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.LinkType;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.model.vulnerability.CVSSSeverity;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.PolicyAssetSummary;
import com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.aggregation.asset.AssetSynopsis;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.asset.VersionID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.dao.FingerprintIdentifiableOperatingSystemRowMapper;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nex.nsc.asset.service.ServiceID;
import com.belbeno.nex.nsc.asset.web.IdentifiableWebApplication;
import com.belbeno.nex.nsc.asset.web.WebApplicationID;
import com.belbeno.nex.nsc.asset.service.ServiceTypeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.spring.jdbc.mapper.PaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Reads the assets of the silo: their versions (one for each data origin that changed them),
 * their history by day, their CPEs and the counts that the usage statistics report; and keeps
 * their history.
 */
public class AssetRepository extends DatabaseRepository<AssetRepository>
{
	@Override
	protected AssetRepository self()
	{
		return this;
	}

	/**
	 * @return The assets that the criteria select among those that the user may see.
	 */
	public List<AssetID> executeSearchCriteriaForUser(UserID userID, SearchCriteria searchCriteria)
	{
		Map<String, Object> values = new HashMap<>();
		String condition = searchCriteria.getWhereClause(values);
		return assetIDs(getSQL("q_getAccessibleAssetsBySearchCriteria").replace("$(selection_criteria)", condition),
			Parameters.params(values).set("userID", userID.getID()));
	}

	/**
	 * @return The assets that existed on the day.
	 */
	public Collection<AssetID> getAssets(Date date)
	{
		return assetIDs(getSQL("q_getAssetsForDate"), Parameters.params().set("date", date));
	}

	public Collection<AssetID> getAssets(SiteID siteID)
	{
		return assetIDs(getSQL("q_getSiteAssetIDs"), Parameters.params().set("siteID", siteID.getID()));
	}

	/**
	 * @return The assets whose primary node is of the scan.
	 */
	public Set<AssetID> getAssetsWithPrimaryNodeFromScan(ScanID scanID)
	{
		return new HashSet<>(assetIDs(getSQL("q_getAssetsWithPrimaryNodeFromScan"), Parameters.params().set("scanID", scanID.getID())));
	}

	/**
	 * @return The assets with any of the unique IDs.
	 */
	public Set<AssetID> getAssetIDs(Collection<UniqueID> uniqueIDs)
	{
		Set<AssetID> assets = new HashSet<>();
		for (UniqueID uniqueID : uniqueIDs)
			assets.addAll(assetIDs(getSQL("q_getAssetIDsByUniqueID"),
				Parameters.params().set("source", uniqueID.getSource()).set("value", uniqueID.getValue())));
		return assets;
	}

	public List<UniqueID> getAssetUniqueIDs(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetUniqueIDs"), asset(assetID),
			(rs, rowNum) -> new UniqueID(rs.getString("source"), rs.getString("value")));
	}

	/**
	 * @return The CPE of the asset's operating system, or {@code null}.
	 */
	public String getAssetCPE(AssetID assetID)
	{
		return m_queryExecutor.getString(getSQL("q_getAssetCPE"), asset(assetID));
	}

	public int getAssetCount()
	{
		return count("q_getAssetCount");
	}

	public int getTaggedAssetCount()
	{
		return count("q_getTaggedAssetCount");
	}

	/**
	 * @return The number of assets that only discovery found.
	 */
	public Long getDiscoveryOnlyAssetCount()
	{
		return Long.valueOf(count("q_getDiscoveryOnlyAssetCount"));
	}

	/**
	 * @return The user accounts found on the asset.
	 */
	public List<User> getAssetUsers(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetUsers"), asset(assetID), (rs, rowNum) -> user(rs));
	}

	/**
	 * @return The user groups found on the asset.
	 */
	public List<UserGroup> getAssetUserGroups(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetUserGroups"), asset(assetID), (rs, rowNum) -> userGroup(rs));
	}

	/**
	 * @return The user accounts found through the service of the asset's endpoint.
	 */
	public List<User> getAssetEndpointUsers(AssetID assetID, EndpointNaturalID endpointID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetEndpointUsers"), endpoint(assetID, endpointID), (rs, rowNum) -> user(rs));
	}

	/**
	 * @return The user groups found through the service of the asset's endpoint.
	 */
	public List<UserGroup> getAssetEndpointUserGroups(AssetID assetID, EndpointNaturalID endpointID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetEndpointUserGroups"), endpoint(assetID, endpointID), (rs, rowNum) -> userGroup(rs));
	}

	/**
	 * @return The number of vulnerabilities found on the asset's endpoint.
	 */
	public int getAssetEndpointVulnerabilitiesCount(AssetID assetID, EndpointNaturalID endpointID)
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_getAssetEndpointVulnerabilitiesCount"), endpoint(assetID, endpointID));
		return count == null ? 0 : count;
	}

	/**
	 * @return The services found on the asset, by the endpoint that runs each.
	 */
	public Map<Endpoint, IdentifiableService> getAssetServices(AssetID assetID)
	{
		Map<Endpoint, IdentifiableService> services = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getAssetServices"), asset(assetID), rs -> {
			services.put(new Endpoint(rs.getInt("port"), ProtocolType.valueOf(rs.getString("protocol")), rs.getString("name")), service(rs));
		});
		return services;
	}

	/**
	 * @return Each service found on the assets, with the number of assets that run it.
	 */
	public Map<IdentifiableService, Integer> getAssetServices()
	{
		Map<IdentifiableService, Integer> services = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getServiceAssetCounts"), Parameters.noParams(), rs -> {
			services.put(service(rs), rs.getInt("count"));
		});
		return services;
	}

	/**
	 * @return The page of the services found on the assets, with the number of assets that run each.
	 */
	public Map<IdentifiableService, Integer> getAssetServices(PageCriteria criteria)
	{
		Map<IdentifiableService, Integer> services = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getServiceAssetCountsPage", criteria, null), PageCriteriaParameterBuilder.parameters(criteria), rs -> {
			services.put(service(rs), rs.getInt("count"));
		});
		return services;
	}

	/**
	 * @return The web applications found on the asset's endpoint, with their pages.
	 */
	public Set<IdentifiableWebApplication> getAssetWebApplications(AssetID assetID, EndpointNaturalID endpointID)
	{
		return new LinkedHashSet<>(webApplications("q_getAssetWebApplications", endpoint(assetID, endpointID)));
	}

	/**
	 * @return The web application, with its pages, or {@code null}.
	 */
	public IdentifiableWebApplication getAssetWebApplication(WebApplicationID webApplicationID)
	{
		List<IdentifiableWebApplication> applications = webApplications("q_getWebApplication",
			Parameters.params().set("webApplicationID", webApplicationID.getID()));
		return applications.isEmpty() ? null : applications.get(0);
	}

	/**
	 * @return The page of the assets, each with its addresses, host names, unique IDs, endpoints, users,
	 *         user groups, databases and files.
	 */
	public org.springframework.data.domain.Page<IdentifiableAsset> getAssets(Pageable pageable)
	{
		return assetPage(m_queryExecutor.queryForPage(getSQL("q_getAssetPage", pageable, null), Parameters.params(), pageable,
			new AssetIDMapper()), pageable);
	}

	/**
	 * @return The page of the site's assets, as {@link #getAssets(Pageable)}.
	 */
	public org.springframework.data.domain.Page<IdentifiableAsset> getAssetsForSite(SiteID siteID, Pageable pageable)
	{
		return assetPage(m_queryExecutor.queryForPage(getSQL("q_getSiteAssetPage", pageable, null),
			Parameters.params().set("siteID", siteID.getID()), pageable, new AssetIDMapper()), pageable);
	}

	/**
	 * @return The asset with its addresses, host names, unique IDs, endpoints and the users, user groups,
	 *         databases and files found on it, or {@code null} if there is no such asset.
	 */
	public com.belbeno.model.asset.Asset getAsset(AssetID assetID)
	{
		if (getAssetCreationTime(assetID) == null)
			return null;
		com.belbeno.model.asset.Asset asset = getAssetSystemNames(Collections.singletonList(assetID)).get(assetID);
		asset.addUniqueIDs(getAssetUniqueIDs(assetID));
		asset.addEndpoints(getAssetServices(assetID).keySet());
		asset.addUsers(getAssetUsers(assetID));
		asset.addUserGroups(getAssetUserGroups(assetID));
		asset.addDatabases(getAssetDatabases(assetID));
		asset.addFiles(getAssetFiles(assetID));
		m_queryExecutor.query(getSQL("q_getAssetOperatingSystems"), asset(assetID), new FingerprintIdentifiableOperatingSystemRowMapper())
			.forEach(os -> asset.addOperatingSystem(new Fingerprint<OperatingSystem>(os.getCertainty(), os.getData(), os.getSource())));
		return asset;
	}

	/**
	 * @return Each of the assets with the names it is reached by: its primary and alternate addresses
	 *         and its host names.
	 */
	public Map<AssetID, com.belbeno.model.asset.Asset> getAssetSystemNames(List<AssetID> assetIDs)
	{
		Map<AssetID, com.belbeno.model.asset.Asset> assets = new LinkedHashMap<>();
		if (assetIDs.isEmpty())
			return assets;
		for (AssetID assetID : assetIDs)
			assets.put(assetID, new com.belbeno.model.asset.Asset());
		Parameters parameters = Parameters.params().setCollection("assetIDs", ids(assetIDs));
		m_queryExecutor.query(getSQL("q_getAssetAddresses"), parameters, rs -> {
			com.belbeno.model.asset.Asset asset = assets.get(new AssetID(rs.getLong("asset_id")));
			IPAddress ip = rs.getString("ip_address") == null ? null : new IPAddress(rs.getString("ip_address"));
			MACAddress mac = rs.getString("mac_address") == null ? null : new MACAddress(rs.getString("mac_address"));
			if (rs.getBoolean("primary_address"))
			{
				asset.setIP(ip);
				asset.setMAC(mac);
			}
			else
				asset.addAlternateAddress(ip, mac);
		});
		m_queryExecutor.query(getSQL("q_getAssetHostNames"), parameters, rs -> {
			assets.get(new AssetID(rs.getLong("asset_id"))).addHostName(new HostName(rs.getString("source"), rs.getString("name")));
		});
		return assets;
	}

	/**
	 * @return The files and directories found on the asset.
	 */
	public List<File> getAssetFiles(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetFiles"), asset(assetID),
			(rs, rowNum) -> new File(rs.getString("name"), rs.getLong("size"), rs.getBoolean("directory")));
	}

	/**
	 * @return The databases found on the asset.
	 */
	public List<Database> getAssetDatabases(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetDatabases"), asset(assetID),
			(rs, rowNum) -> new Database(rs.getInt("database_id"), rs.getString("name"), rs.getString("description")));
	}

	/**
	 * @return The versions of assets that the import (of the scope) made.
	 */
	public Collection<AssetVersion> getAssetVersionsForOrigin(String scope, long importID)
	{
		return versions("q_getAssetVersionsForImport", Parameters.params().set("scope", scope).set("importID", importID));
	}

	/**
	 * @return The configuration values of the asset's services of the type, by endpoint.
	 */
	public Map<EndpointNaturalID, Map<String, String>> getServiceConfigurations(AssetID assetID, ServiceTypeID serviceTypeID)
	{
		Map<EndpointNaturalID, Map<String, String>> configurations = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getAssetServiceConfigurations"), asset(assetID).set("serviceTypeID", serviceTypeID.getID()), rs -> {
			configurations.computeIfAbsent(new EndpointNaturalID(rs.getInt("port"), ProtocolType.valueOf(rs.getString("protocol"))),
				key -> new LinkedHashMap<>()).put(rs.getString("name"), rs.getString("value"));
		});
		return configurations;
	}

	/**
	 * Recomputes the synopses (counts, risk, last scan) of the assets.
	 */
	public void updateAssetSynopsis(Set<AssetID> assetIDs)
	{
		if (!assetIDs.isEmpty())
			m_queryExecutor.update(getSQL("q_updateAssetSynopsis"), Parameters.params().setCollection("assetIDs", ids(assetIDs)));
	}

	/**
	 * Records the day's history entry of every asset from its synopsis.
	 */
	public void createAllHistoricalEntries(Date date)
	{
		m_queryExecutor.update(getSQL("q_createAllAssetHistory"), Parameters.params().set("date", date));
	}

	public Set<AssetID> getAssetsWithoutSynopsis()
	{
		return new HashSet<>(assetIDs(getSQL("q_getAssetsWithoutSynopsis"), Parameters.noParams()));
	}

	/**
	 * @return The UUIDs of the assets with the site of each.
	 */
	public Map<UUID, Integer> getAssetUUIDSiteID(Collection<AssetID> assetIDs)
	{
		Map<UUID, Integer> sites = new LinkedHashMap<>();
		if (assetIDs.isEmpty())
			return sites;
		m_queryExecutor.query(getSQL("q_getAssetUUIDSiteID"), Parameters.params().setCollection("assetIDs", ids(assetIDs)), rs -> {
			sites.put(UUID.fromString(rs.getString("asset_uuid")), rs.getInt("site_id"));
		});
		return sites;
	}

	public Date getAssetCreationTime(AssetID assetID)
	{
		return date("q_getAssetCreationTime", asset(assetID));
	}

	/**
	 * @return The earliest day that any asset was scanned, or {@code null}.
	 */
	public Date getEarliestAssetDate()
	{
		return date("q_getEarliestAssetDate", Parameters.noParams());
	}

	public Date getAssetScanStartTime(AssetID assetID, DataOrigin origin)
	{
		return date("q_getAssetScanStartTime", asset(assetID).set("eventID", origin.getEventID()));
	}

	public Date getAssetScanEndTime(AssetID assetID, DataOrigin origin)
	{
		return date("q_getAssetScanEndTime", asset(assetID).set("eventID", origin.getEventID()));
	}

	public AssetVersion getLatestVersionForAsset(AssetID assetID)
	{
		List<AssetVersion> versions = versions("q_getLatestAssetVersion", asset(assetID));
		return versions.isEmpty() ? null : versions.get(0);
	}

	/**
	 * @return The versions of the asset since the time.
	 */
	public Collection<AssetVersion> getVersionsForAsset(AssetID assetID, LocalDateTime since)
	{
		return versions("q_getAssetVersionsSince", asset(assetID).set("since", Timestamp.valueOf(since)));
	}

	/**
	 * @return The version of the asset that the origin made, or {@code null}.
	 */
	public AssetVersion getAssetVersionForOrigin(AssetID assetID, DataOrigin origin)
	{
		List<AssetVersion> versions = versions("q_getAssetVersionForOrigin", asset(assetID).set("eventID", origin.getEventID()));
		return versions.isEmpty() ? null : versions.get(0);
	}

	/**
	 * @return The highest CVSS severity of the vulnerabilities of the asset's version, or
	 *         {@code null} when it has none.
	 */
	public CVSSSeverity getHighestCVSSSeverity(AssetID assetID, VersionID versionID)
	{
		String severity = m_queryExecutor.getString(getSQL("q_getHighestCVSSSeverity"), asset(assetID).set("version", versionID.getID()));
		return severity == null ? null : CVSSSeverity.valueOf(severity);
	}

	public List<String> getCPEs(AssetID assetID)
	{
		return m_queryExecutor.queryForList(getSQL("q_getAssetCPEs"), asset(assetID), String.class);
	}

	/**
	 * @return The number of the nodes' assets with each CPE.
	 */
	public Map<String, Integer> getAssetCountsByCPE(Collection<NodeID> nodeIDs)
	{
		if (nodeIDs.isEmpty())
			return new LinkedHashMap<>();
		return counts("q_getAssetCountsByCPE", Parameters.params().setCollection("nodeIDs", ids(nodeIDs)));
	}

	/**
	 * @return The counts of assets that the usage statistics report, by name.
	 */
	public Map<String, Integer> getStatistics()
	{
		return counts("q_getAssetStatistics", Parameters.noParams());
	}

	public Map<String, Integer> getAssetCountPerHostType()
	{
		return counts("q_getAssetCountPerHostType", Parameters.noParams());
	}

	public Map<String, Integer> getAssetCountByOrigin()
	{
		return counts("q_getAssetCountByOrigin", Parameters.noParams());
	}

	/**
	 * @return How many assets were and were not assessed for policies, and how many rose or fell in
	 *         compliance.
	 */
	public PolicyAssetSummary getPolicyAssetOverallSummary()
	{
		return m_queryExecutor.query(getSQL("q_getPolicyAssetOverallSummary"), Parameters.noParams(),
			rs -> rs.next() ? new PolicyAssetSummary(rs.getInt("assets_with_policy"), rs.getInt("assets_without_policy"),
				rs.getInt("increased_compliance"), rs.getInt("decreased_compliance")) : new PolicyAssetSummary(0, 0, 0, 0));
	}

	public Page<AssetHistory> getAssetHistory(AssetID assetID, PageCriteria criteria)
	{
		Parameters parameters = asset(assetID).set("rowsPerPage", criteria.isLoadAll() ? Integer.MAX_VALUE : criteria.getRowsPerPage())
			.set("startIndex", criteria.getStartIndex());
		Integer total = m_queryExecutor.getInteger(getSQL("q_getAssetHistoryCount"), asset(assetID));
		List<AssetHistory> history = m_queryExecutor.query(getSQL("q_getAssetHistory", criteria, property -> "date".equals(property)
			? "date" : "riskScore".equals(property) ? "risk_score" : null), parameters,
			(rs, rowNum) -> new AssetHistory(rs.getTimestamp("date"), rs.getDouble("risk_score"), rs.getInt("critical_vulns"),
				rs.getInt("severe_vulns"), rs.getInt("moderate_vulns")));
		return Page.buildPage(total == null ? 0 : total, history, criteria);
	}

	/**
	 * @return The assets with a history entry on the day.
	 */
	public Collection<AssetID> getAssetIDsWithHistory(Date date)
	{
		return assetIDs(getSQL("q_getAssetIDsWithHistory"), Parameters.params().set("date", date));
	}

	/**
	 * @return The days from the start to the end without a history entry.
	 */
	public List<Date> getUnfilledHistoryDates(Date startDate, Date endDate)
	{
		return m_queryExecutor.queryForList(getSQL("q_getUnfilledAssetHistoryDates"),
			Parameters.params().set("startDate", startDate).set("endDate", endDate), Date.class);
	}

	public void createHistoricalEntry(AssetID assetID, NodeID nodeID, Date date, double riskScore, int moderate, int severe, int critical)
	{
		m_queryExecutor.update(getSQL("q_createAssetHistory"), history(assetID, date, riskScore, moderate, severe, critical)
			.set("nodeID", nodeID == null ? null : nodeID.getID()));
	}

	public void updateHistory(AssetID assetID, Date date, double riskScore, int moderate, int severe, int critical)
	{
		m_queryExecutor.update(getSQL("q_updateAssetHistory"), history(assetID, date, riskScore, moderate, severe, critical));
	}

	/**
	 * Takes the risk scores of the day's history entries from their nodes.
	 */
	public void updateHistoricalRiskScoresFromNodes(Date date)
	{
		m_queryExecutor.update(getSQL("q_updateAssetHistoryFromNodes"), Parameters.params().set("date", date));
	}

	/**
	 * Makes the day's missing history entries from the assets' nodes.
	 */
	public void createHistoricalRiskScoresFromNodes(Date date)
	{
		m_queryExecutor.update(getSQL("q_createAssetHistoryFromNodes"), Parameters.params().set("date", date));
	}

	/**
	 * @return The current synopsis of the asset, or null when it has none.
	 */
	public AssetSynopsis getAssetSynopsis(AssetID assetID)
	{
		return synopsis("q_getAssetSynopsis", asset(assetID));
	}

	/**
	 * @return The synopsis of the asset as its history kept it on the date, or null when it has none then.
	 */
	public AssetSynopsis getAssetSynopsis(AssetID assetID, Date date)
	{
		return synopsis("q_getAssetSynopsisForDate", asset(assetID).set("date", date));
	}

	/**
	 * @return The asset with the vulnerabilities that it has now.
	 */
	public AssetAssessment getAssetAssessment(AssetID assetID)
	{
		return new AssetAssessment(getAsset(assetID), getVulnerabilityAssessment(assetID));
	}

	/**
	 * @return The asset with the vulnerabilities that the scan of the version found.
	 */
	public AssetAssessment getAssetAssessment(AssetID assetID, VersionID versionID)
	{
		return new AssetAssessment(getAsset(assetID),
			vulnerabilityAssessment("q_getAssetVersionVulnerabilityResults", asset(assetID).set("version", versionID.getID())));
	}

	/**
	 * @return The asset with the vulnerabilities that it has now, each result with the approved vulnerability
	 *         exceptions that apply to it.
	 */
	public AssetAssessment getAssetAssessmentWithAppliedVulnerabilityExceptions(AssetID assetID)
	{
		AssetAssessment assessment = getAssetAssessment(assetID);
		Map<String, Set<VulnerabilityExceptionID>> exceptions = new HashMap<>();
		m_queryExecutor.query(getSQL("q_getAssetVulnerabilityExceptions"), asset(assetID), rs -> {
			exceptions.computeIfAbsent(rs.getString("vulnerability_id"), id -> new LinkedHashSet<>())
				.add(new VulnerabilityExceptionID(rs.getInt("exception_id")));
		});
		List<VulnerabilityCheckResult> results = new ArrayList<>(assessment.getVulnerabilityAssessment().getAssetResults());
		assessment.getVulnerabilityAssessment().getResultsByEndpoints().values().forEach(results::addAll);
		for (VulnerabilityCheckResult result : results)
		{
			Set<VulnerabilityExceptionID> applied = exceptions.get(result.getAssessmentID().getID());
			if (applied != null)
				result.getResultModifierIDs().addAll(applied);
		}
		return assessment;
	}

	/**
	 * @return The vulnerability results that the asset has now, on the asset and on its endpoints.
	 */
	public VulnerabilityAssessment getVulnerabilityAssessment(AssetID assetID)
	{
		return vulnerabilityAssessment("q_getAssetVulnerabilityResults", asset(assetID));
	}

	/**
	 * @return The asset with the synopsis of its policy assessments, or null when there is no such asset.
	 */
	public PolicyAsset getAssetWithPolicySynopsis(AssetID assetID)
	{
		List<PolicyAsset> assets = m_queryExecutor.query(getSQL("q_getAssetWithPolicySynopsis"), asset(assetID), new PolicyAssetMapper());
		return assets.isEmpty() ? null : assets.get(0);
	}

	/**
	 * @return The page of the assets that were assessed for policies and match the search.
	 */
	public org.springframework.data.domain.Page<PolicyAsset> getAssetsWithPolicyAssessments(FTSearchCriteria searchCriteria,
		Pageable pageable)
	{
		return policyAssets("q_getAssetsWithPolicyAssessments", searchCriteria, pageable);
	}

	/**
	 * @return The page of the assets that were not assessed for policies and match the search.
	 */
	public org.springframework.data.domain.Page<PolicyAsset> getAssetsWithoutPolicyAssessments(FTSearchCriteria searchCriteria,
		Pageable pageable)
	{
		return policyAssets("q_getAssetsWithoutPolicyAssessments", searchCriteria, pageable);
	}

	private org.springframework.data.domain.Page<PolicyAsset> policyAssets(String queryName, FTSearchCriteria searchCriteria,
		Pageable pageable)
	{
		PolicyAssetMapper mapper = new PolicyAssetMapper();
		Parameters parameters = Parameters.params().set(TEXT_SEARCH_PARAMETER, searchCriteria.toTextSearchQuery());
		return m_queryExecutor.queryForPage(getSQL(queryName, pageable, mapper), parameters, pageable, mapper);
	}

	private AssetSynopsis synopsis(String queryName, Parameters parameters)
	{
		List<AssetSynopsis> synopses = m_queryExecutor.query(getSQL(queryName), parameters, (rs, rowNum) -> {
			Timestamp assessed = rs.getTimestamp("assessed_for_vulnerabilities");
			String ip = rs.getString("ip_address");
			String mac = rs.getString("mac_address");
			return new AssetSynopsis(new AssetID(rs.getLong("asset_id")), assessed == null ? null : assessed.toInstant(),
				rs.getBoolean("assessed_for_policies"), rs.getInt("critical_vulnerabilities"), rs.getInt("severe_vulnerabilities"),
				rs.getInt("moderate_vulnerabilities"), rs.getInt("exploit_count"), rs.getInt("malware_count"), rs.getDouble("riskscore"),
				rs.getDouble("raw_riskscore"), ip == null ? null : new IPAddress(ip), mac == null ? null : new MACAddress(mac),
				rs.getString("host_name"));
		});
		return synopses.isEmpty() ? null : synopses.get(0);
	}

	/**
	 * Reads results from rows of "vulnerability_id", "check_id", "status", "result_key", "proof", and "port" and
	 * "protocol", which are NULL for a result on the asset itself.
	 */
	private VulnerabilityAssessment vulnerabilityAssessment(String queryName, Parameters parameters)
	{
		VulnerabilityAssessment assessment = new VulnerabilityAssessment();
		m_queryExecutor.query(getSQL(queryName), parameters, rs -> {
			VulnerabilityCheckResult result = new VulnerabilityCheckResult(new VulnerabilityCheckID(rs.getString("check_id")),
				new VulnerabilityNaturalID(rs.getString("vulnerability_id")), AssessmentResultStatus.valueOf(rs.getString("status")),
				rs.getString("result_key"), rs.getString("proof"));
			int port = rs.getInt("port");
			if (rs.wasNull())
				assessment.addAssetResult(result);
			else
				assessment.addEndpointResults(new EndpointNaturalID(port, ProtocolType.valueOf(rs.getString("protocol"))),
					Collections.singletonList(result));
		});
		return assessment;
	}

	private static Parameters history(AssetID assetID, Date date, double riskScore, int moderate, int severe, int critical)
	{
		return asset(assetID).set("date", date).set("riskScore", riskScore).set("moderate", moderate).set("severe", severe)
			.set("critical", critical);
	}

	private List<AssetVersion> versions(String queryName, Parameters parameters)
	{
		return m_queryExecutor.query(getSQL(queryName), parameters, (rs, rowNum) -> version(rs));
	}

	private static AssetVersion version(ResultSet rs) throws SQLException
	{
		long eventID = rs.getLong("event_id");
		DataOrigin origin = rs.wasNull() ? null
			: new DataOrigin(eventID, rs.getString("origin_type"), rs.getString("origin_path"), rs.getTimestamp("origin_time"));
		return new AssetVersion(new AssetID(rs.getLong("asset_id")), new VersionID(rs.getInt("version")), rs.getTimestamp("version_date"), origin);
	}

	private Date date(String queryName, Parameters parameters)
	{
		List<Date> dates = m_queryExecutor.queryForList(getSQL(queryName), parameters, Date.class);
		return dates.isEmpty() ? null : dates.get(0);
	}

	private List<AssetID> assetIDs(String sql, Parameters parameters)
	{
		List<AssetID> assets = new ArrayList<>();
		for (Long id : m_queryExecutor.queryForList(sql, parameters, Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	private int count(String queryName)
	{
		Integer count = m_queryExecutor.getInteger(getSQL(queryName), Parameters.noParams());
		return count == null ? 0 : count;
	}

	private Map<String, Integer> counts(String queryName, Parameters parameters)
	{
		Map<String, Integer> counts = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL(queryName), parameters, rs -> {
			counts.put(rs.getString("name"), rs.getInt("count"));
		});
		return counts;
	}

	private static Parameters asset(AssetID assetID)
	{
		return Parameters.params().set("assetID", assetID.getID());
	}

	private static Parameters endpoint(AssetID assetID, EndpointNaturalID endpointID)
	{
		return asset(assetID).set("port", endpointID.getPort()).set("protocol", endpointID.getProtocol().name());
	}

	private static User user(ResultSet rs) throws SQLException
	{
		return new User(rs.getInt("user_id"), rs.getString("name"), rs.getString("full_name"));
	}

	private List<IdentifiableWebApplication> webApplications(String queryName, Parameters parameters)
	{
		List<IdentifiableWebApplication> applications = m_queryExecutor.query(getSQL(queryName), parameters,
			(rs, rowNum) -> new IdentifiableWebApplication(new WebApplicationID(rs.getLong("web_application_id")),
				new WebApplication(rs.getString("virtual_host"), rs.getString("web_root"), new ArrayList<>())));
		List<IdentifiableWebApplication> withPages = new ArrayList<>();
		for (IdentifiableWebApplication application : applications)
		{
			List<WebPage> pages = m_queryExecutor.query(getSQL("q_getWebApplicationPages"),
				Parameters.params().set("webApplicationID", application.getWebApplicationID().getID()),
				(rs, rowNum) -> new WebPage(rs.getShort("response_code"), rs.getString("path"), LinkType.valueOf(rs.getString("link_type"))));
			withPages.add(new IdentifiableWebApplication(application.getWebApplicationID(),
				new WebApplication(application.getVirtualHost(), application.getWebRoot(), pages)));
		}
		return withPages;
	}

	private org.springframework.data.domain.Page<IdentifiableAsset> assetPage(org.springframework.data.domain.Page<AssetID> assetIDs,
		Pageable pageable)
	{
		List<IdentifiableAsset> assets = new ArrayList<>();
		for (AssetID assetID : assetIDs.getContent())
			assets.add(new IdentifiableAsset(assetID, getAsset(assetID)));
		return new PageImpl<>(assets, pageable, assetIDs.getTotalElements());
	}

	private static IdentifiableService service(ResultSet rs) throws SQLException
	{
		return new IdentifiableService(new ServiceID(rs.getLong("service_id")), new Service(rs.getString("vendor"), rs.getString("family"),
			rs.getString("product"), rs.getString("version"), rs.getString("name")));
	}

	private static UserGroup userGroup(ResultSet rs) throws SQLException
	{
		return new UserGroup(rs.getInt("group_id"), rs.getString("name"));
	}

	private static List<Object> ids(Collection<? extends TypeSafeID<?>> ids)
	{
		List<Object> values = new ArrayList<>();
		ids.forEach(id -> values.add(id.getID()));
		return values;
	}

	/**
	 * Maps the asset_id column of a page of assets.
	 */
	private static class AssetIDMapper extends PaginatedRowMapper<AssetID>
	{
		@Override
		protected AssetID processRow(ResultSet rs) throws SQLException
		{
			return new AssetID(rs.getLong("asset_id"));
		}
	}

	/**
	 * Maps an asset with the synopsis of its policy assessments: its rules passed, failed and not applicable.
	 */
	private static class PolicyAssetMapper extends SortablePaginatedRowMapper<PolicyAsset>
	{
		PolicyAssetMapper()
		{
			super(map("ipAddress").to("ip_address"), map("hostname").to("hostname"), map("lastScanDate").to("last_scan_date"));
		}

		@Override
		protected PolicyAsset processRow(ResultSet rs) throws SQLException
		{
			PolicyAsset asset = new PolicyAsset(new AssetID(rs.getLong("asset_id")), null, null, rs.getString("ip_address"),
				rs.getString("hostname"), null, rs.getString("cpe_name"));
			Timestamp lastScan = rs.getTimestamp("last_scan_date");
			asset.setLastScanDate(lastScan == null ? null : lastScan.toInstant());
			asset.setPolicyCount(rs.getInt("policy_count"));
			asset.setAssessment(IdentifiablePolicyRuleRowMapper.assetAssessment(rs));
			return asset;
		}
	}
}
