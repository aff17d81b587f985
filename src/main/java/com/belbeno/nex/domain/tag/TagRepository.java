package com.belbeno.nex.domain.tag;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Stores the tags of the silo and what they are on: assets (with the sources that brought each),
 * asset groups and sites. A tag row has the columns tag_id, tag_name, tag_type, tag_value,
 * tag_source, tag_creator_user_id, tag_created, tag_color and search_criteria (JSON).
 */
public class TagRepository extends DatabaseRepository<TagRepository>
{
	private static final String CRITICALITY = Tag.CRITICALITY;

	@Override
	protected TagRepository self()
	{
		return this;
	}

	public TagID createTag(Tag tag)
	{
		return m_queryExecutor.insert(getSQL("q_createTag"), tagParameters(tag), (rs, rowNum) -> new TagID(rs.getInt(1)));
	}

	/**
	 * @return Whether the tag was stored to update.
	 */
	public boolean updateTag(IdentifiableTag tag)
	{
		return m_queryExecutor.update(getSQL("q_updateTag"), tagParameters(tag).set("tagID", tag.getID().getID())) > 0;
	}

	/**
	 * @return Whether the tag was stored to delete.
	 */
	public boolean deleteTag(IdentifiableTag tag)
	{
		return m_queryExecutor.update(getSQL("q_deleteTag"), tag(tag.getID())) > 0;
	}

	/**
	 * Stores the risk modifier (the value) of a criticality tag.
	 */
	public void updateRiskModifier(IdentifiableTag tag)
	{
		m_queryExecutor.update(getSQL("q_updateTagValue"), tag(tag.getID()).set("value", tag.getValue()));
	}

	public void updateTagSearchCriteria(TagID tagID, SearchCriteria searchCriteria)
	{
		m_queryExecutor.update(getSQL("q_updateTagSearchCriteria"),
			tag(tagID).set("searchCriteria", searchCriteria == null ? null : searchCriteria.toString()));
	}

	/**
	 * @return The tag with its assets loaded.
	 */
	public IdentifiableTag getTag(TagID tagID)
	{
		return withAssets(first("q_getTag", tag(tagID)));
	}

	/**
	 * @param userID The user, or {@code null} for a task of the console that runs for no user, which sees every tag.
	 * @return The tag, with its assets loaded, if the user may see it.
	 */
	public IdentifiableTag getTag(UserID userID, TagID tagID)
	{
		if (userID == null)
			return getTag(tagID);
		return withAssets(first("q_getAccessibleTag", tag(tagID).set("userID", userID.getID())));
	}

	public IdentifiableTag getTagByNameAndType(String name, String type)
	{
		return first("q_getTagByNameAndType", Parameters.params().set("name", name).set("type", type));
	}

	public String getTagName(TagID tagID)
	{
		return m_queryExecutor.getString(getSQL("q_getTagName"), tag(tagID));
	}

	public String getTagType(TagID tagID)
	{
		return m_queryExecutor.getString(getSQL("q_getTagType"), tag(tagID));
	}

	public SearchCriteriaID getTagSearchCriteriaID(TagID tagID)
	{
		Integer id = m_queryExecutor.getInteger(getSQL("q_getTagSearchCriteriaID"), tag(tagID));
		return id == null ? null : new SearchCriteriaID(id);
	}

	/**
	 * @return The counts of what the tag is on: "assets", "assetGroups" and "sites".
	 */
	public Properties getTagSummary(TagID tagID)
	{
		Properties summary = new Properties();
		m_queryExecutor.query(getSQL("q_getTagSummary"), tag(tagID), rs -> {
			summary.setProperty("assets", String.valueOf(rs.getInt("asset_count")));
			summary.setProperty("assetGroups", String.valueOf(rs.getInt("asset_group_count")));
			summary.setProperty("sites", String.valueOf(rs.getInt("site_count")));
		});
		return summary;
	}

	public Page<IdentifiableTag> getTags(Pageable pageable)
	{
		return page("q_getTags", Parameters.params(), pageable);
	}

	public List<IdentifiableTag> getTagsByTagIDs(List<TagID> tagIDs)
	{
		return tagIDs.isEmpty() ? new ArrayList<>() : list("q_getTagsByIDs", Parameters.params().setCollection("tagIDs", ids(tagIDs)));
	}

	public List<IdentifiableTag> getTagsByTypes(List<String> types)
	{
		return list("q_getTagsByTypes", Parameters.params().setCollection("types", types));
	}

	public Collection<IdentifiableTag> getTagsByAsset(AssetID assetID)
	{
		return list("q_getTagsByAsset", Parameters.params().set("assetID", assetID.getID()));
	}

	/**
	 * @param risk The risk modifier of the criticality tags to find, or {@code null} for any.
	 * @param source The source of the tags to find, or {@code null} for any.
	 * @param types The types of the tags to find, or {@code null} (or none) for any.
	 */
	public Page<IdentifiableTag> getTagsByRiskOrSourceOrTypes(Double risk, String source, List<String> types, Pageable pageable)
	{
		return page("q_getTagsByRiskOrSourceOrTypes", types(types).set("risk", risk == null ? null : String.valueOf(risk)).set("source", source),
			pageable);
	}

	public Page<IdentifiableTag> getTagsByAccessibleAsset(UserID userID, AssetID assetID, Pageable pageable)
	{
		return getTagsByAccessibleAssetAndTypes(userID, assetID, null, pageable);
	}

	public Page<IdentifiableTag> getTagsByAccessibleAssetAndTypes(UserID userID, AssetID assetID, List<String> types, Pageable pageable)
	{
		return page("q_getTagsByAccessibleAssetAndTypes", types(types).set("userID", userID.getID()).set("assetID", assetID.getID()), pageable);
	}

	/**
	 * @param assetIDs The assets whose tags to find, or none for the tags of every asset that the user may see.
	 */
	public Page<IdentifiableTag> getTagsByAccessibleAssetsAndTypes(UserID userID, List<AssetID> assetIDs, List<String> types,
		Pageable pageable)
	{
		Parameters parameters = types(types).set("userID", userID.getID()).set("allAssets", assetIDs.isEmpty())
			.setCollection("assetIDs", assetIDs.isEmpty() ? java.util.Collections.singletonList(-1L) : ids(assetIDs));
		return page("q_getTagsByAccessibleAssetsAndTypes", parameters, pageable);
	}

	public Page<IdentifiableTag> getTagsByAccessibleAssetGroupAndTypes(UserID userID, AssetGroupID assetGroupID, List<String> types,
		Pageable pageable)
	{
		return page("q_getTagsByAccessibleAssetGroupAndTypes", types(types).set("userID", userID.getID()).set("assetGroupID",
			assetGroupID.getID()), pageable);
	}

	public Page<IdentifiableTag> getTagsByAccessibleSiteAndTypes(UserID userID, SiteID siteID, List<String> types, Pageable pageable)
	{
		return page("q_getTagsByAccessibleSiteAndTypes", types(types).set("userID", userID.getID()).set("siteID", siteID.getID()), pageable);
	}

	/**
	 * @return The tags whose names hold the query (whatever the case), of the types.
	 */
	public Page<IdentifiableTag> searchTagsByName(String query, List<String> types, Pageable pageable)
	{
		return page("q_searchTagsByName", types(types).set("name", "%" + query.toLowerCase().replace("\\", "\\\\").replace("%", "\\%")
			.replace("_", "\\_") + "%"), pageable);
	}

	public Page<Pair<IdentifiableTag, Integer>> getTagsWithAssetCount(FTSearchCriteria searchCriteria, Pageable pageable)
	{
		Parameters parameters = Parameters.params();
		String sql = getSQL("q_getTagsWithAssetCountBySearch", searchCriteria, parameters);
		TagWithAssetCountMapper mapper = new TagWithAssetCountMapper();
		return m_queryExecutor.queryForPage(expandSort(sql, pageable, mapper), parameters, pageable, mapper);
	}

	public Page<Pair<IdentifiableTag, Integer>> getTagsWithAssetCount(List<String> types, List<TagID> excludeTagIDs, Pageable pageable)
	{
		TagWithAssetCountMapper mapper = new TagWithAssetCountMapper();
		Parameters parameters = types(types).setCollection("excludeTagIDs",
			excludeTagIDs == null || excludeTagIDs.isEmpty() ? java.util.Collections.singletonList(-1) : ids(excludeTagIDs));
		return m_queryExecutor.queryForPage(getSQL("q_getTagsWithAssetCount", pageable, mapper), parameters, pageable, mapper);
	}

	/**
	 * @return How many of the tags have search criteria, and those tags.
	 */
	public Pair<Integer, List<IdentifiableTag>> getTagsWithSearchCriteria(List<TagID> tagIDs)
	{
		List<IdentifiableTag> tags = new ArrayList<>();
		for (IdentifiableTag tag : getTagsByTagIDs(tagIDs))
		{
			if (tag.getSearchCriteria() != null)
				tags.add(tag);
		}
		return new Pair<>(tags.size(), tags);
	}

	public List<TagID> getTagIDsWithSearchCriteria()
	{
		return tagIDs("q_getTagIDsWithSearchCriteria", Parameters.noParams());
	}

	/**
	 * @return The tags that the criteria test: the IDs named by their tag criteria.
	 */
	public Set<TagID> getTagIDsBySearchCriteria(SearchCriteria searchCriteria)
	{
		Set<TagID> tagIDs = new LinkedHashSet<>();
		if (searchCriteria == null)
			return tagIDs;
		for (Criterion criterion : searchCriteria.getCriteriaByMetaDatas(java.util.Arrays.asList(BuiltInMetaData.TAG, BuiltInMetaData.TAG_CRITICALITY,
			BuiltInMetaData.TAG_LOCATION, BuiltInMetaData.TAG_OWNER)))
		{
			for (String value : criterion.getValues())
			{
				try
				{
					tagIDs.add(new TagID(Integer.valueOf(value.trim())));
				}
				catch (NumberFormatException exception)
				{
					IdentifiableTag tag = getTagByNameAndType(value, criterionType(criterion));
					if (tag != null)
						tagIDs.add(tag.getID());
				}
			}
		}
		return tagIDs;
	}

	/**
	 * @return The tags that the tag's criteria depend on, directly or through other tags.
	 * @throws TagCycleException Where the tag depends on itself.
	 */
	public Set<TagID> getSubTags(UserID userID, TagID tagID) throws TagCycleException
	{
		Set<TagID> subTags = new LinkedHashSet<>();
		Deque<TagID> pending = new ArrayDeque<>();
		pending.add(tagID);
		while (!pending.isEmpty())
		{
			IdentifiableTag tag = getTag(userID, pending.poll());
			if (tag == null)
				continue;
			for (TagID subTag : getTagIDsBySearchCriteria(tag.getSearchCriteria()))
			{
				if (subTag.equals(tagID))
					throw new TagCycleException(tagID, getTagName(tagID), "The tag " + getTagName(tagID) + " would depend on itself.");
				if (subTags.add(subTag))
					pending.add(subTag);
			}
		}
		return subTags;
	}

	public Collection<TagID> getTagIDsByAssetGroup(AssetGroupID assetGroupID)
	{
		return tagIDs("q_getTagIDsByAssetGroup", Parameters.params().set("assetGroupID", assetGroupID.getID()));
	}

	public Map<TagCriticalityLevel, IdentifiableTag> getCriticalityTags()
	{
		Map<TagCriticalityLevel, IdentifiableTag> tags = new EnumMap<>(TagCriticalityLevel.class);
		for (IdentifiableTag tag : getTagsByTypes(java.util.Collections.singletonList(CRITICALITY)))
		{
			TagCriticalityLevel level = TagCriticalityLevel.fromTagName(tag.getName());
			if (level != null)
				tags.put(level, tag);
		}
		return tags;
	}

	public Map<TagCriticalityLevel, TagID> getCriticalityTagIDs()
	{
		Map<TagCriticalityLevel, TagID> tagIDs = new EnumMap<>(TagCriticalityLevel.class);
		getCriticalityTags().forEach((level, tag) -> tagIDs.put(level, tag.getID()));
		return tagIDs;
	}

	public Set<AssetID> getAssetIDs(Collection<TagID> tagIDs)
	{
		return assetIDs("q_getTagAssetIDs", tagIDs, null);
	}

	/**
	 * @return Those of the tags' assets that the request's user may see.
	 */
	public Set<AssetID> getAssetIDsForUser(Collection<TagID> tagIDs)
	{
		return assetIDs("q_getAccessibleTagAssetIDs", tagIDs, m_userIDProvider.getID());
	}

	/**
	 * @return The UUIDs of the tag's assets.
	 */
	public Set<UUID> getAssets(int tagID)
	{
		Set<UUID> assets = new HashSet<>();
		for (String uuid : m_queryExecutor.queryForList(getSQL("q_getTagAssetUUIDs"), Parameters.params().set("tagID", tagID), String.class))
			assets.add(UUID.fromString(uuid));
		return assets;
	}

	/**
	 * @return The sources that brought each of the assets onto the tag ("T" for direct tagging).
	 */
	public Map<AssetID, Collection<String>> getTagAssetSources(TagID tagID, Collection<AssetID> assetIDs)
	{
		Map<AssetID, Collection<String>> sources = new LinkedHashMap<>();
		if (assetIDs.isEmpty())
			return sources;
		m_queryExecutor.query(getSQL("q_getTagAssetSources"), tag(tagID).setCollection("assetIDs", ids(assetIDs)),
			rs -> {
				sources.computeIfAbsent(new AssetID(rs.getLong("asset_id")), id -> new ArrayList<>()).add(rs.getString("source"));
			});
		return sources;
	}

	/**
	 * @return The number of assets with a tag, by tag type: every type, 0 where no asset has a tag of it.
	 */
	public Map<String, Integer> getAssetCountByType()
	{
		Map<String, Integer> counts = countsByType("q_getTagAssetCountByType");
		for (String type : Tag.VALID_TYPES)
			counts.putIfAbsent(type, 0);
		return counts;
	}

	/**
	 * Tags the assets directly.
	 *
	 * @return The tags that were already on any of their assets (none of whose rows were added).
	 */
	public Collection<TagID> addTagToAssets(Map<TagID, List<AssetID>> assetsByTag)
	{
		Collection<TagID> conflicting = new ArrayList<>();
		for (Map.Entry<TagID, List<AssetID>> entry : assetsByTag.entrySet())
		{
			for (AssetID assetID : entry.getValue())
			{
				if (m_queryExecutor.update(getSQL("q_addTagToAsset"), tag(entry.getKey()).set("assetID", assetID.getID())) == 0
					&& !conflicting.contains(entry.getKey()))
					conflicting.add(entry.getKey());
			}
		}
		return conflicting;
	}

	/**
	 * @return Whether every asset had the tag directly to remove.
	 */
	public boolean removeTagFromAssets(TagID tagID, Collection<AssetID> assetIDs)
	{
		return update("q_removeTagFromAsset", tagID, "assetID", assetIDs);
	}

	/**
	 * @return Whether every group was tagged (none had the tag already).
	 */
	public boolean addTagToAssetGroups(TagID tagID, Collection<AssetGroupID> assetGroupIDs)
	{
		return update("q_addTagToAssetGroup", tagID, "assetGroupID", assetGroupIDs);
	}

	public boolean removeTagFromAssetGroups(TagID tagID, Collection<AssetGroupID> assetGroupIDs)
	{
		return update("q_removeTagFromAssetGroup", tagID, "assetGroupID", assetGroupIDs);
	}

	/**
	 * Takes the tag off the groups, whether they had it or not.
	 */
	public void untagAssetGroups(TagID tagID, Collection<AssetGroupID> assetGroupIDs)
	{
		update("q_removeTagFromAssetGroup", tagID, "assetGroupID", assetGroupIDs);
	}

	public boolean addTagToSites(TagID tagID, Collection<SiteID> siteIDs)
	{
		return update("q_addTagToSite", tagID, "siteID", siteIDs);
	}

	public void addTagToSite(TagID tagID, SiteID siteID)
	{
		addTagToSites(tagID, java.util.Collections.singletonList(siteID));
	}

	public boolean removeTagFromSites(TagID tagID, Collection<SiteID> siteIDs)
	{
		return update("q_removeTagFromSite", tagID, "siteID", siteIDs);
	}

	public void removeTagFromSite(TagID tagID, SiteID siteID)
	{
		removeTagFromSites(tagID, java.util.Collections.singletonList(siteID));
	}

	/**
	 * Records the day's asset membership of every tag, for the tags' history.
	 */
	public void updateDailyAssetCollectionMembership(Date date)
	{
		m_queryExecutor.update(getSQL("q_updateDailyTagMembership"), Parameters.params().set("date", date));
	}

	/**
	 * Fills the membership history of the tags for the days up to the date that have none.
	 */
	public void backFillTagMembership(Date newestDate)
	{
		m_queryExecutor.update(getSQL("q_backFillTagMembership"), Parameters.params().set("date", newestDate));
	}

	/**
	 * @return The number of tags created, by tag type.
	 */
	public Map<String, Integer> tagsCreatedByType()
	{
		return countsByType("q_getTagCountByType");
	}

	/**
	 * @return The number of tags in use (on anything), by tag type.
	 */
	public Map<String, Integer> tagUsageByType()
	{
		return countsByType("q_getUsedTagCountByType");
	}

	public Map<String, Integer> taggedAssetsByType()
	{
		return getAssetCountByType();
	}

	/**
	 * @return The number of tags in use.
	 */
	public int tagUsage()
	{
		return tagUsageByType().values().stream().mapToInt(Integer::intValue).sum();
	}

	/**
	 * @return The number of assets with any tag.
	 */
	public int taggedAssets()
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_getTaggedAssetCount"), Parameters.noParams());
		return count == null ? 0 : count;
	}

	private boolean update(String queryName, TagID tagID, String parameterName, Collection<?> ids)
	{
		boolean all = true;
		for (Object id : ids)
			all &= m_queryExecutor.update(getSQL(queryName), tag(tagID).set(parameterName, ((com.belbeno.model.identity.typesafe.TypeSafeID<?>) id).getID())) > 0;
		return all;
	}

	private Map<String, Integer> countsByType(String queryName)
	{
		Map<String, Integer> counts = new HashMap<>();
		m_queryExecutor.query(getSQL(queryName), Parameters.noParams(), rs -> {
			counts.put(rs.getString("tag_type"), rs.getInt("count"));
		});
		return counts;
	}

	private Set<AssetID> assetIDs(String queryName, Collection<TagID> tagIDs, UserID userID)
	{
		Set<AssetID> assets = new HashSet<>();
		if (tagIDs.isEmpty())
			return assets;
		Parameters parameters = Parameters.params().setCollection("tagIDs", ids(tagIDs)).set("userID", userID == null ? null : userID.getID());
		for (Long id : m_queryExecutor.queryForList(getSQL(queryName), parameters, Long.class))
			assets.add(new AssetID(id));
		return assets;
	}

	private List<TagID> tagIDs(String queryName, Parameters parameters)
	{
		List<TagID> tagIDs = new ArrayList<>();
		for (Integer id : m_queryExecutor.queryForList(getSQL(queryName), parameters, Integer.class))
			tagIDs.add(new TagID(id));
		return tagIDs;
	}

	private String criterionType(Criterion criterion)
	{
		String field = criterion.getMetaData().getFieldName();
		return BuiltInMetaData.TAG.name().equals(field) ? Tag.CUSTOM : field.substring("TAG_".length());
	}

	private IdentifiableTag withAssets(IdentifiableTag tag)
	{
		if (tag != null)
			tag.loadAssets(getAssetIDs(Collections.singleton(tag.getID())));
		return tag;
	}

	private IdentifiableTag first(String queryName, Parameters parameters)
	{
		List<IdentifiableTag> tags = list(queryName, parameters);
		return tags.isEmpty() ? null : tags.get(0);
	}

	private List<IdentifiableTag> list(String queryName, Parameters parameters)
	{
		return m_queryExecutor.query(getSQL(queryName), parameters, new TagMapper());
	}

	private Page<IdentifiableTag> page(String queryName, Parameters parameters, Pageable pageable)
	{
		TagMapper mapper = new TagMapper();
		return m_queryExecutor.queryForPage(getSQL(queryName, pageable, mapper), parameters, pageable, mapper);
	}

	private static Parameters tag(TagID tagID)
	{
		return Parameters.params().set("tagID", tagID.getID());
	}

	private static Parameters types(List<String> types)
	{
		boolean any = types == null || types.isEmpty();
		return Parameters.params().set("allTypes", any).setCollection("types", any ? java.util.Collections.singletonList("") : types);
	}

	private static Parameters tagParameters(Tag tag)
	{
		return Parameters.params()
			.set("name", tag.getName())
			.set("type", tag.getType())
			.set("value", tag.getValue())
			.set("source", tag.getSource())
			.set("creatorUserID", tag.getCreatorUserID() == null ? null : tag.getCreatorUserID().getID())
			.set("created", tag.getCreationDate())
			.set("color", tag.getColor())
			.set("searchCriteria", tag.getSearchCriteria() == null ? null : tag.getSearchCriteria().toString());
	}

	private static List<Object> ids(Collection<? extends com.belbeno.model.identity.typesafe.TypeSafeID<?>> ids)
	{
		List<Object> values = new ArrayList<>();
		ids.forEach(id -> values.add(id.getID()));
		return values;
	}

	static IdentifiableTag mapTag(ResultSet rs) throws SQLException
	{
		IdentifiableTag tag = new IdentifiableTag(new TagID(rs.getInt("tag_id")), rs.getString("tag_name"), rs.getString("tag_type"),
			rs.getString("tag_value"), rs.getString("tag_source"), new UserID(rs.getInt("tag_creator_user_id")), rs.getTimestamp("tag_created"));
		tag.setColor(rs.getString("tag_color"));
		String criteria = rs.getString("search_criteria");
		tag.setSearchCriteria(criteria == null ? null : new SearchCriteria(criteria));
		return tag;
	}

	private static class TagMapper extends SortablePaginatedRowMapper<IdentifiableTag>
	{
		TagMapper()
		{
			super(map("name").to("tag_name"), map("type").to("tag_type"), map("source").to("tag_source"), map("created").to("tag_created"));
		}

		@Override
		protected IdentifiableTag processRow(ResultSet rs) throws SQLException
		{
			return mapTag(rs);
		}
	}

	private static class TagWithAssetCountMapper extends SortablePaginatedRowMapper<Pair<IdentifiableTag, Integer>>
	{
		TagWithAssetCountMapper()
		{
			super(map("name").to("tag_name"), map("type").to("tag_type"), map("assetCount").to("asset_count"));
		}

		@Override
		protected Pair<IdentifiableTag, Integer> processRow(ResultSet rs) throws SQLException
		{
			return new Pair<>(mapTag(rs), rs.getInt("asset_count"));
		}
	}
}
