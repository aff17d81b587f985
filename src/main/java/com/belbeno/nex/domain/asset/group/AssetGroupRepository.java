package com.belbeno.nex.domain.asset.group;

import com.belbeno.lang.Pair;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.IAssetCollectionRepository;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Stores the asset groups of the silo: their definitions (a dynamic group's search criteria), the
 * assets, users and tags of each, their synopses and history, and the sites that scan them. A
 * group row has the columns group_id, group_name, description, search_criteria_id and
 * search_criteria (JSON), and, where the query gives them, the synopsis columns devices,
 * risk_score, critical_vulns, severe_vulns and moderate_vulns.
 */
public class AssetGroupRepository extends DatabaseRepository<AssetGroupRepository> implements IAssetCollectionRepository<AssetGroupID>
{
	private static final List<IMetaData> TAG_METADATA = Arrays.asList(BuiltInMetaData.TAG, BuiltInMetaData.TAG_CRITICALITY,
		BuiltInMetaData.TAG_LOCATION, BuiltInMetaData.TAG_OWNER);

	@Override
	protected AssetGroupRepository self()
	{
		return this;
	}

	/**
	 * Stores the group with its assets, users and tags.
	 */
	public AssetGroupID createAssetGroup(AssetGroup assetGroup)
	{
		AssetGroupID id = m_queryExecutor.insert(getSQL("q_createAssetGroup"), groupParameters(assetGroup),
			(rs, rowNum) -> new AssetGroupID(rs.getInt(1)));
		storeMembers(id, assetGroup);
		return id;
	}

	/**
	 * Replaces the stored group, with its assets, users and tags; a dynamic group's assets are
	 * those that its criteria select.
	 *
	 * @return Whether the group was stored to update.
	 */
	public boolean updateAssetGroup(IdentifiableAssetGroup assetGroup)
	{
		boolean updated = m_queryExecutor.update(getSQL("q_updateAssetGroup"), groupParameters(assetGroup).set("groupID", assetGroup.getID().getID())) > 0;
		if (updated)
		{
			for (String query : Arrays.asList("q_removeAssetGroupAssets", "q_removeAssetGroupUsers", "q_removeAssetGroupTags"))
				m_queryExecutor.update(getSQL(query), group(assetGroup.getID()));
			storeMembers(assetGroup.getID(), assetGroup);
		}
		return updated;
	}

	/**
	 * @return Whether the group was stored to remove.
	 */
	public boolean removeAssetGroup(AssetGroupID assetGroupID)
	{
		return m_queryExecutor.update(getSQL("q_removeAssetGroup"), group(assetGroupID)) > 0;
	}

	/**
	 * Recomputes the assets of the dynamic group from its criteria.
	 */
	public void refreshDynamicAssetGroup(IdentifiableAssetGroup assetGroup)
	{
		m_queryExecutor.update(getSQL("q_removeAssetGroupAssets"), group(assetGroup.getID()));
		storeDynamicAssets(assetGroup.getID(), assetGroup.getSearchCriteria());
	}

	public IdentifiableAssetGroup getAssetGroup(AssetGroupID assetGroupID)
	{
		return loadMembers(first("q_getAssetGroup", group(assetGroupID)));
	}

	/**
	 * @param userID The user who must have access to the group, or {@code null} for any.
	 */
	public IdentifiableAssetGroup getAssetGroup(UserID userID, AssetGroupID assetGroupID)
	{
		return loadMembers(first("q_getAccessibleAssetGroup", group(assetGroupID).set("userID", userID == null ? null : userID.getID())));
	}

	public AssetGroupID getAssetGroupID(String name)
	{
		Integer id = m_queryExecutor.getInteger(getSQL("q_getAssetGroupID"), Parameters.params().set("name", name));
		return id == null ? null : new AssetGroupID(id);
	}

	/**
	 * @return The name, or the name with the first free number appended, that no group has.
	 */
	public String getAvailableAssetGroupName(String name)
	{
		String candidate = name;
		for (int number = 2; getAssetGroupID(candidate) != null; number++)
			candidate = name + " (" + number + ")";
		return candidate;
	}

	public int getAssetGroupCount()
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_getAssetGroupCount"), Parameters.noParams());
		return count == null ? 0 : count;
	}

	/**
	 * @return The number of groups of each type, "dynamic" and "static".
	 */
	public Map<String, Integer> getAssetGroupCountPerGroupType()
	{
		Map<String, Integer> counts = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getAssetGroupCountPerType"), Parameters.noParams(), rs -> {
			counts.put(rs.getBoolean("dynamic") ? "dynamic" : "static", rs.getInt("count"));
		});
		return counts;
	}

	public Collection<AssetGroupID> getAssetGroupIDs()
	{
		return groupIDs("q_getAssetGroupIDs", Parameters.noParams());
	}

	/**
	 * @return The dynamic groups whose criteria test any of the fields, with any of the operators
	 *         ({@code null} for any operator).
	 */
	public Collection<AssetGroupID> getAssetGroupIDs(Collection<IMetaData> metaData, Collection<CriterionOperator> operators)
	{
		List<AssetGroupID> ids = new ArrayList<>();
		for (Map.Entry<AssetGroupID, SearchCriteria> group : getDynamicAssetGroupCriteria(false).entrySet())
		{
			for (Criterion criterion : group.getValue().getCriteriaByMetaDatas(metaData))
			{
				if (operators == null || operators.contains(criterion.getOperator()))
				{
					ids.add(group.getKey());
					break;
				}
			}
		}
		return ids;
	}

	/**
	 * @return The IDs of the groups that the request's user may see.
	 */
	public Collection<AssetGroupID> getAssetGroupIDsByUser()
	{
		return groupIDs("q_getAccessibleAssetGroupIDs", Parameters.params().set("userID", m_userIDProvider.getID().getID()));
	}

	public Collection<AssetGroupID> getDynamicAssetGroupIDs()
	{
		return new ArrayList<>(getDynamicAssetGroupCriteria(false).keySet());
	}

	/**
	 * @param includeRC Whether to include the groups of the risk and criticality criteria that
	 *        depend on other collections.
	 * @param metaData The fields that the criteria must test, none for any.
	 */
	public Collection<AssetGroupID> getDynamicAssetGroupIDs(boolean includeRC, IMetaData... metaData)
	{
		Map<AssetGroupID, SearchCriteria> groups = getDynamicAssetGroupCriteria(includeRC);
		if (metaData.length == 0)
			return new ArrayList<>(groups.keySet());
		List<AssetGroupID> ids = new ArrayList<>();
		groups.forEach((id, criteria) -> {
			if (!criteria.getCriteriaByMetaDatas(Arrays.asList(metaData)).isEmpty())
				ids.add(id);
		});
		return ids;
	}

	/**
	 * @return The groups that the group's criteria depend on through the tags that they test:
	 *         the groups that carry those tags, and theirs in turn.
	 * @throws TagCycleException Where the group depends on itself.
	 */
	public Set<AssetGroupID> getReferencedAssetGroupIDs(IdentifiableAssetGroup assetGroup) throws TagCycleException
	{
		Set<AssetGroupID> referenced = new LinkedHashSet<>();
		Deque<SearchCriteria> pending = new ArrayDeque<>();
		if (assetGroup.getSearchCriteria() != null)
			pending.add(assetGroup.getSearchCriteria());
		while (!pending.isEmpty())
		{
			for (Criterion criterion : pending.poll().getCriteriaByMetaDatas(TAG_METADATA))
			{
				for (String value : criterion.getValues())
				{
					if (!value.trim().matches("\\d+"))
						continue;
					TagID tagID = new TagID(Integer.valueOf(value.trim()));
					for (AssetGroupID groupID : groupIDs("q_getAssetGroupIDsByTag", Parameters.params().set("tagID", tagID.getID())))
					{
						if (groupID.equals(assetGroup.getID()))
							throw new TagCycleException(tagID, assetGroup.getGroupName(), groupID,
								"The asset group " + assetGroup.getGroupName() + " would depend on itself.");
						if (referenced.add(groupID))
						{
							IdentifiableAssetGroup group = first("q_getAssetGroup", group(groupID));
							if (group != null && group.getSearchCriteria() != null)
								pending.add(group.getSearchCriteria());
						}
					}
				}
			}
		}
		return referenced;
	}

	public Collection<IdentifiableAssetCollection<AssetGroupID>> getAllAssetGroupNames()
	{
		return m_queryExecutor.query(getSQL("q_getAssetGroupNames"), Parameters.noParams(),
			(rs, rowNum) -> new IdentifiableAssetCollection<>(new AssetGroupID(rs.getInt("group_id")), rs.getString("group_name")));
	}

	/**
	 * @return The groups with an exception under review or approved for any of the vulnerabilities.
	 */
	public Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNamesWithPendingOrApprovedException(
		Set<VulnerabilityID> vulnerabilityIDs)
	{
		if (vulnerabilityIDs.isEmpty())
			return new ArrayList<>();
		return m_queryExecutor.query(getSQL("q_getAssetGroupNamesWithPendingOrApprovedException"),
			Parameters.params().setCollection("vulnerabilityIDs", ids(vulnerabilityIDs)),
			(rs, rowNum) -> new IdentifiableAssetCollection<>(new AssetGroupID(rs.getInt("group_id")), rs.getString("group_name")));
	}

	public Collection<IdentifiableAssetGroup> getAssetGroups(FTSearchCriteria searchCriteria)
	{
		Parameters parameters = Parameters.params();
		return m_queryExecutor.query(getSQL("q_searchAssetGroupsByText", searchCriteria, parameters), parameters, new AssetGroupMapper());
	}

	/**
	 * @return The groups whose names hold the term, whatever the case.
	 */
	public Page<IdentifiableAssetGroup> getAssetGroups(String searchTerm, Pageable pageable)
	{
		return page("q_getAssetGroupsByName", Parameters.params().set("name", "%" + (searchTerm == null ? "" : searchTerm.toLowerCase()
			.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%"), pageable);
	}

	public Collection<AssetGroup> getAssetGroups(Collection<AssetGroupID> assetGroupIDs)
	{
		if (assetGroupIDs.isEmpty())
			return new ArrayList<>();
		return new ArrayList<AssetGroup>(m_queryExecutor.query(getSQL("q_getAssetGroupsByIDs"),
			Parameters.params().setCollection("groupIDs", ids(assetGroupIDs)), new AssetGroupMapper()));
	}

	public Page<IdentifiableAssetGroup> getAssetGroupsByTagID(TagID tagID, Pageable pageable)
	{
		return page("q_getAssetGroupsByTag", Parameters.params().set("tagID", tagID.getID()), pageable);
	}

	public Collection<IdentifiableAssetGroup> getAssetGroupsNotTaggedBy(TagID tagID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetGroupsNotTaggedBy"), Parameters.params().set("tagID", tagID.getID()), new AssetGroupMapper());
	}

	/**
	 * @param withMembers Whether to load each group's assets, users and tags.
	 * @return The groups that the user may see, with their synopses.
	 */
	public List<IdentifiableAssetGroup> getAssetGroupsByUserID(UserID userID, boolean withMembers)
	{
		List<IdentifiableAssetGroup> groups = m_queryExecutor.query(getSQL("q_getAccessibleAssetGroups"),
			Parameters.params().set("userID", userID.getID()), new AssetGroupMapper());
		if (withMembers)
			groups.forEach(this::loadMembers);
		return groups;
	}

	public Set<AssetGroupID> getAssetGroupsForAssets(Collection<AssetID> assetIDs)
	{
		return assetIDs.isEmpty() ? new HashSet<>()
			: new HashSet<>(groupIDs("q_getAssetGroupIDsByAssets", Parameters.params().setCollection("assetIDs", ids(assetIDs))));
	}

	public Set<AssetGroupID> getAssetGroupsForSite(SiteID siteID)
	{
		return new HashSet<>(groupIDs("q_getAssetGroupIDsBySite", Parameters.params().set("siteID", siteID.getID())));
	}

	public Set<AssetGroupID> getAssetGroupsWithoutSynopsis()
	{
		return new HashSet<>(groupIDs("q_getAssetGroupIDsWithoutSynopsis", Parameters.noParams()));
	}

	/**
	 * @return The static groups that hold assets of the scan.
	 */
	public Set<AssetGroupID> getStaticAssetGroupIDs(ScanID scanID)
	{
		return new HashSet<>(groupIDs("q_getStaticAssetGroupIDsByScan", Parameters.params().set("scanID", scanID.getID())));
	}

	/**
	 * @return Whether the request's user may see each of the groups.
	 */
	public Map<AssetGroupID, Boolean> getAssetGroupAccessForCurrentUser(Collection<AssetGroupID> assetGroupIDs)
	{
		Map<AssetGroupID, Boolean> access = new LinkedHashMap<>();
		Collection<AssetGroupID> accessible = getAssetGroupIDsByUser();
		assetGroupIDs.forEach(id -> access.put(id, accessible.contains(id)));
		return access;
	}

	public Set<AssetID> getAssetIDs(Collection<AssetGroupID> assetGroupIDs)
	{
		Set<AssetID> assets = new HashSet<>();
		if (assetGroupIDs.isEmpty())
			return assets;
		for (Long id : m_queryExecutor.queryForList(getSQL("q_getAssetGroupAssetIDs"),
			Parameters.params().setCollection("groupIDs", ids(assetGroupIDs)), Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	/**
	 * @return The group's assets that the user may see.
	 */
	public List<AssetID> getAssets(UserID userID, AssetGroupID assetGroupID)
	{
		List<AssetID> assets = new ArrayList<>();
		for (Long id : m_queryExecutor.queryForList(getSQL("q_getAccessibleAssetGroupAssetIDs"),
			group(assetGroupID).set("userID", userID.getID()), Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	/**
	 * @return The UUIDs of the group's assets.
	 */
	public Set<UUID> getAssets(int assetGroupID)
	{
		Set<UUID> assets = new HashSet<>();
		for (String uuid : m_queryExecutor.queryForList(getSQL("q_getAssetGroupAssetUUIDs"), Parameters.params().set("groupID", assetGroupID),
			String.class))
			assets.add(UUID.fromString(uuid));
		return assets;
	}

	public List<UserID> getUsers(AssetGroupID assetGroupID)
	{
		List<UserID> users = new ArrayList<>();
		for (Integer id : m_queryExecutor.queryForList(getSQL("q_getAssetGroupUserIDs"), group(assetGroupID), Integer.class))
			users.add(new UserID(id));
		return users;
	}

	public Set<UserID> getNonSystemUsersForGroup(AssetGroupID assetGroupID)
	{
		Set<UserID> users = new HashSet<>();
		for (Integer id : m_queryExecutor.queryForList(getSQL("q_getAssetGroupNonSystemUserIDs"), group(assetGroupID), Integer.class))
			users.add(new UserID(id));
		return users;
	}

	/**
	 * Gives the user access to the group.
	 */
	public void addGroupAccess(Integer userID, AssetGroupID assetGroupID)
	{
		m_queryExecutor.update(getSQL("q_addAssetGroupUser"), group(assetGroupID).set("userID", userID));
	}

	public void removeGroupAccess(Integer userID, AssetGroupID assetGroupID)
	{
		m_queryExecutor.update(getSQL("q_removeAssetGroupUser"), group(assetGroupID).set("userID", userID));
	}

	/**
	 * Ends the user's access to all groups, which the user's role then grants instead.
	 */
	public void disableGroupAccess(Integer userID)
	{
		m_queryExecutor.update(getSQL("q_disableAssetGroupAccess"), Parameters.params().set("userID", userID));
	}

	/**
	 * @return The number of reports whose scope holds the group.
	 */
	public int getReportCountForGroup(AssetGroupID assetGroupID)
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_getReportCountForAssetGroup"), group(assetGroupID));
		return count == null ? 0 : count;
	}

	/**
	 * @return The sites of the group's assets, by ID and name.
	 */
	public List<Pair<SiteID, String>> getSiteIDAndName(AssetGroupID assetGroupID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetGroupSites"), group(assetGroupID),
			(rs, rowNum) -> new Pair<>(new SiteID(rs.getInt("site_id")), rs.getString("site_name")));
	}

	/**
	 * @return The groups that the site scans, and those that it excludes.
	 */
	public Pair<List<IdentifiableAssetGroup>, List<IdentifiableAssetGroup>> getSiteAssetGroupTargets(SiteID siteID)
	{
		List<IdentifiableAssetGroup> included = new ArrayList<>();
		List<IdentifiableAssetGroup> excluded = new ArrayList<>();
		AssetGroupMapper mapper = new AssetGroupMapper();
		m_queryExecutor.query(getSQL("q_getSiteAssetGroupTargets"), Parameters.params().set("siteID", siteID.getID()), rs -> {
			(rs.getBoolean("included") ? included : excluded).add(mapper.mapRow(rs, 0));
		});
		return new Pair<>(included, excluded);
	}

	public void createAssetGroupScanTargets(SiteID siteID, Collection<AssetGroupID> assetGroupIDs, boolean included)
	{
		for (AssetGroupID id : assetGroupIDs)
			m_queryExecutor.update(getSQL("q_createAssetGroupScanTarget"), group(id).set("siteID", siteID.getID()).set("included", included));
	}

	public void removeAssetGroupScanTargets(SiteID siteID, Collection<AssetGroupID> assetGroupIDs)
	{
		for (AssetGroupID id : assetGroupIDs)
			m_queryExecutor.update(getSQL("q_removeAssetGroupScanTarget"), group(id).set("siteID", siteID.getID()));
	}

	public void removeAssetGroupScanTargets(SiteID siteID, Collection<AssetGroupID> assetGroupIDs, boolean included)
	{
		for (AssetGroupID id : assetGroupIDs)
			m_queryExecutor.update(getSQL("q_removeIncludedAssetGroupScanTarget"), group(id).set("siteID", siteID.getID()).set("included", included));
	}

	public void removeAllAssetGroupScanTargets(SiteID siteID)
	{
		m_queryExecutor.update(getSQL("q_removeAllAssetGroupScanTargets"), Parameters.params().set("siteID", siteID.getID()));
	}

	/**
	 * Computes the synopses of the groups that have none.
	 */
	public void insertAssetGroupSynopsis(Set<AssetGroupID> assetGroupIDs)
	{
		if (!assetGroupIDs.isEmpty())
			m_queryExecutor.update(getSQL("q_insertAssetGroupSynopsis"), Parameters.params().setCollection("groupIDs", ids(assetGroupIDs)));
	}

	/**
	 * @return The number of synopses recomputed.
	 */
	public int updateAssetGroupSynopsis(Set<AssetGroupID> assetGroupIDs)
	{
		return assetGroupIDs.isEmpty() ? 0
			: m_queryExecutor.update(getSQL("q_updateAssetGroupSynopsis"), Parameters.params().setCollection("groupIDs", ids(assetGroupIDs)));
	}

	@Override
	public void createHistoricalEntry(AssetGroupID assetGroupID, double riskScore, Date date, int assetCount)
	{
		m_queryExecutor.update(getSQL("q_createAssetGroupHistory"),
			group(assetGroupID).set("riskScore", riskScore).set("date", date).set("assetCount", assetCount));
	}

	@Override
	public Collection<AssetID> getMembership(AssetGroupID assetGroupID, Date date)
	{
		List<AssetID> assets = new ArrayList<>();
		for (Long id : m_queryExecutor.queryForList(getSQL("q_getAssetGroupMembershipForDate"), group(assetGroupID).set("date", date), Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	@Override
	public List<AssetGroupID> getUnfilledHistory(Date date)
	{
		return groupIDs("q_getAssetGroupsWithUnfilledHistory", Parameters.params().set("date", date));
	}

	@Override
	public void updateHistoricalRiskScore(AssetGroupID assetGroupID, double riskScore, Date date)
	{
		m_queryExecutor.update(getSQL("q_updateAssetGroupHistory"), group(assetGroupID).set("riskScore", riskScore).set("date", date));
	}

	@Override
	public List<AssetGroupID> getAssetCollectionHistoryForDay(Date date)
	{
		return groupIDs("q_getAssetGroupsHistoryForDay", Parameters.params().set("date", date));
	}

	/**
	 * @return The earliest day of the groups' history, or {@code null} when there is none.
	 */
	public Date getEarliestCollectionDate()
	{
		List<Date> dates = m_queryExecutor.queryForList(getSQL("q_getOldestAssetGroupDate"), Parameters.noParams(), Date.class);
		return dates.isEmpty() ? null : dates.get(0);
	}

	/**
	 * @return The days from the start to the end without a history entry.
	 */
	public List<Date> getUnfilledHistoryDates(Date startDate, Date endDate)
	{
		return m_queryExecutor.queryForList(getSQL("q_getUnfilledAssetGroupHistoryDates"),
			Parameters.params().set("startDate", startDate).set("endDate", endDate), Date.class);
	}

	/**
	 * Records the day's membership of every group, for the groups' history.
	 */
	public void updateDailyAssetCollectionMembership(Date date)
	{
		m_queryExecutor.update(getSQL("q_updateDailyAssetGroupMembership"), Parameters.params().set("date", date));
	}

	/**
	 * Fills the membership history of the groups for the days up to the date that have none.
	 */
	public void backFillAssetGroupMembership(Date newestDate)
	{
		m_queryExecutor.update(getSQL("q_backFillAssetGroupMembership"), Parameters.params().set("date", newestDate));
	}

	private Map<AssetGroupID, SearchCriteria> getDynamicAssetGroupCriteria(boolean includeRC)
	{
		Map<AssetGroupID, SearchCriteria> groups = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getDynamicAssetGroupCriteria"), Parameters.params().set("includeRC", includeRC), rs -> {
			groups.put(new AssetGroupID(rs.getInt("group_id")), new SearchCriteria(rs.getString("search_criteria")));
		});
		return groups;
	}

	private void storeMembers(AssetGroupID id, AssetGroup assetGroup)
	{
		if (assetGroup.isDynamic())
			storeDynamicAssets(id, assetGroup.getSearchCriteria());
		else if (assetGroup.getAssets() != null)
		{
			for (AssetID assetID : assetGroup.getAssets())
				m_queryExecutor.update(getSQL("q_addAssetGroupAsset"), group(id).set("assetID", assetID.getID()));
		}
		if (assetGroup.getUsers() != null)
		{
			for (UserID userID : assetGroup.getUsers())
				addGroupAccess(userID.getID(), id);
		}
		if (assetGroup.getTagsByType() != null)
		{
			for (TagID tagID : assetGroup.getTags())
				m_queryExecutor.update(getSQL("q_addAssetGroupTag"), group(id).set("tagID", tagID.getID()));
		}
	}

	private void storeDynamicAssets(AssetGroupID id, SearchCriteria criteria)
	{
		Map<String, Object> parameters = new HashMap<>();
		String condition = criteria.getWhereClause(parameters);
		m_queryExecutor.update(getSQL("q_addDynamicAssetGroupAssets").replace("$(selection_criteria)", condition),
			Parameters.params(parameters).set("groupID", id.getID()));
	}

	private IdentifiableAssetGroup loadMembers(IdentifiableAssetGroup group)
	{
		if (group == null)
			return null;
		Set<AssetID> assets = new HashSet<>();
		for (Long id : m_queryExecutor.queryForList(getSQL("q_getAssetGroupAssetIDs"),
			Parameters.params().setCollection("groupIDs", Collections.singletonList(group.getID().getID())), Long.class))
			assets.add(new AssetID(id));
		group.loadAssets(assets);
		group.loadUsers(new HashSet<>(getUsers(group.getID())));
		Map<String, Set<TagID>> tags = new HashMap<>();
		m_queryExecutor.query(getSQL("q_getAssetGroupTags"), group(group.getID()), rs -> {
			tags.computeIfAbsent(rs.getString("tag_type"), type -> new HashSet<>()).add(new TagID(rs.getInt("tag_id")));
		});
		group.loadTags(tags);
		return group;
	}

	private IdentifiableAssetGroup first(String queryName, Parameters parameters)
	{
		List<IdentifiableAssetGroup> groups = m_queryExecutor.query(getSQL(queryName), parameters, new AssetGroupMapper());
		return groups.isEmpty() ? null : groups.get(0);
	}

	private Page<IdentifiableAssetGroup> page(String queryName, Parameters parameters, Pageable pageable)
	{
		AssetGroupMapper mapper = new AssetGroupMapper();
		return m_queryExecutor.queryForPage(getSQL(queryName, pageable, mapper), parameters, pageable, mapper);
	}

	private List<AssetGroupID> groupIDs(String queryName, Parameters parameters)
	{
		List<AssetGroupID> ids = new ArrayList<>();
		for (Integer id : m_queryExecutor.queryForList(getSQL(queryName), parameters, Integer.class))
			ids.add(new AssetGroupID(id));
		return ids;
	}

	private static Parameters group(AssetGroupID assetGroupID)
	{
		return Parameters.params().set("groupID", assetGroupID.getID());
	}

	/**
	 * The group's columns; new criteria of a dynamic group are stored first, as a site's are.
	 */
	private Parameters groupParameters(AssetGroup assetGroup)
	{
		SearchCriteria criteria = assetGroup.getSearchCriteria();
		Integer searchCriteriaID = criteria instanceof IdentifiableSearchCriteria ? ((IdentifiableSearchCriteria) criteria).getID().getID() : null;
		if (assetGroup.isDynamic() && criteria != null && !(criteria instanceof IdentifiableSearchCriteria))
			searchCriteriaID = m_queryExecutor.getInteger(getSQL("q_createSearchCriteria"),
				Parameters.params().set("searchCriteria", criteria.toString()));
		return Parameters.params()
			.set("name", assetGroup.getGroupName())
			.set("description", assetGroup.getDescription())
			.set("dynamic", assetGroup.isDynamic())
			.set("searchCriteriaID", searchCriteriaID);
	}

	private static List<Object> ids(Collection<? extends TypeSafeID<?>> ids)
	{
		List<Object> values = new ArrayList<>();
		ids.forEach(id -> values.add(id.getID()));
		return values;
	}

	private static final class AssetGroupMapper extends SortablePaginatedRowMapper<IdentifiableAssetGroup>
	{
		AssetGroupMapper()
		{
			super(map("name").to("group_name"), map("description").to("description"), map("assetCount").to("devices"),
				map("riskScore").to("risk_score"));
		}

		@Override
		protected IdentifiableAssetGroup processRow(ResultSet rs) throws SQLException
		{
			String criteria = m_resultSetColumns.contains("search_criteria") ? rs.getString("search_criteria") : null;
			Integer criteriaID = m_resultSetColumns.contains("search_criteria_id") ? getInt(rs, "search_criteria_id") : null;
			SearchCriteria searchCriteria = criteria == null ? null
				: criteriaID == null ? new SearchCriteria(criteria) : new IdentifiableSearchCriteria(new SearchCriteriaID(criteriaID), criteria);
			AssetGroupID id = new AssetGroupID(rs.getInt("group_id"));
			IdentifiableAssetGroup group = new IdentifiableAssetGroup(id, rs.getString("group_name"), searchCriteria);
			group.setDescription(rs.getString("description"));
			if (m_resultSetColumns.contains("devices"))
				group.setAssetGroupSynopsis(new IdentifiableAssetGroupSynopsis(id, rs.getInt("devices"), rs.getDouble("risk_score"),
					rs.getInt("critical_vulns"), rs.getInt("severe_vulns"), rs.getInt("moderate_vulns")));
			return group;
		}
	}
}
