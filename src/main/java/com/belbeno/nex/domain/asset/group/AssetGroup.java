package com.belbeno.nex.domain.asset.group;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A group of assets: a static group lists its assets, a dynamic group holds the search criteria
 * that select them. Its assets, users and tags are loaded on demand; each is {@code null} until
 * it is.
 */
public class AssetGroup
{
	/**
	 * The changes to a group that its update takes into account, as bits.
	 */
	public enum ChangeType
	{
		RECALCULATE_MEMBERSHIP(0x00001);

		private final int m_changeType;

		ChangeType(int changeType)
		{
			m_changeType = changeType;
		}

		public int getChangeType()
		{
			return m_changeType;
		}
	}

	private String m_groupName;
	private String m_description;
	private SearchCriteria m_searchCriteria;
	private Set<AssetID> m_assets;
	private Set<UserID> m_users;
	private Map<String, Set<TagID>> m_tagsByType;
	private AssetGroupSynopsis m_assetGroupSynopsis;

	public AssetGroup(String groupName, SearchCriteria searchCriteria)
	{
		m_groupName = groupName;
		m_searchCriteria = searchCriteria;
	}

	protected AssetGroup(AssetGroup assetGroup)
	{
		this(assetGroup.m_groupName, assetGroup.m_searchCriteria);
		m_description = assetGroup.m_description;
		m_assets = assetGroup.m_assets;
		m_users = assetGroup.m_users;
		m_tagsByType = assetGroup.m_tagsByType;
		m_assetGroupSynopsis = assetGroup.m_assetGroupSynopsis;
	}

	public String getGroupName()
	{
		return m_groupName;
	}

	public void setGroupName(String groupName)
	{
		m_groupName = groupName;
	}

	/**
	 * @return The name of the group, as {@link #getGroupName()}.
	 */
	public String getName()
	{
		return m_groupName;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public SearchCriteria getSearchCriteria()
	{
		return m_searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria)
	{
		m_searchCriteria = searchCriteria;
	}

	/**
	 * @return Whether search criteria select the group's assets.
	 */
	public boolean isDynamic()
	{
		return m_searchCriteria != null;
	}

	public Set<AssetID> getAssets()
	{
		return m_assets;
	}

	public void loadAssets(Set<AssetID> assets)
	{
		m_assets = assets;
	}

	public void addAsset(AssetID assetID)
	{
		if (m_assets == null)
			m_assets = new HashSet<>();
		m_assets.add(assetID);
	}

	/**
	 * Empties the group's list of assets.
	 */
	public void clearAssets()
	{
		m_assets = new HashSet<>();
	}

	public Set<UserID> getUsers()
	{
		return m_users;
	}

	public void loadUsers(Set<UserID> users)
	{
		m_users = users;
	}

	public void addUser(UserID userID)
	{
		if (m_users == null)
			m_users = new HashSet<>();
		m_users.add(userID);
	}

	public void removeUser(UserID userID)
	{
		if (m_users != null)
			m_users.remove(userID);
	}

	/**
	 * Empties the group's list of users.
	 */
	public void clearUsers()
	{
		m_users = new HashSet<>();
	}

	/**
	 * @return The IDs of the group's tags by tag type, or {@code null} before they are loaded.
	 */
	public Map<String, Set<TagID>> getTagsByType()
	{
		return m_tagsByType;
	}

	/**
	 * @return The IDs of all the group's tags, or {@code null} before they are loaded.
	 */
	public Set<TagID> getTags()
	{
		if (m_tagsByType == null)
			return null;
		Set<TagID> tags = new HashSet<>();
		m_tagsByType.values().forEach(tags::addAll);
		return tags;
	}

	/**
	 * @return The IDs of the group's tags of the type, or {@code null} before they are loaded.
	 */
	public Set<TagID> getTags(String tagType)
	{
		if (m_tagsByType == null)
			return null;
		Set<TagID> tags = m_tagsByType.get(tagType);
		return tags == null ? new HashSet<>() : tags;
	}

	public void loadTags(Map<String, Set<TagID>> tagsByType)
	{
		m_tagsByType = tagsByType;
	}

	public void addTag(TagID tagID, String tagType)
	{
		if (m_tagsByType == null)
			m_tagsByType = new HashMap<>();
		m_tagsByType.computeIfAbsent(tagType, type -> new HashSet<>()).add(tagID);
	}

	public AssetGroupSynopsis getAssetGroupSynopsis()
	{
		return m_assetGroupSynopsis;
	}

	public void setAssetGroupSynopsis(AssetGroupSynopsis assetGroupSynopsis)
	{
		m_assetGroupSynopsis = assetGroupSynopsis;
	}

	@Override
	public String toString()
	{
		return m_groupName;
	}
}
