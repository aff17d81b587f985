package com.belbeno.nex.domain.tag;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A tag that marks assets: a custom tag, or a location, owner or criticality. A criticality tag
 * holds its risk modifier as its value. A tag with search criteria applies to every asset that
 * they match. The assets, asset groups and sites that a tag is on are loaded on demand; each
 * is {@code null} until it is. Each asset is on the tag from one or more sources: "T" where it
 * was tagged directly, another code where a search, group or site brought it. Jackson reads it with
 * {@link TagDeserializer}.
 */
@JsonDeserialize(using = TagDeserializer.class)
public class Tag
{
	public static final String CUSTOM = "CUSTOM";
	public static final String LOCATION = "LOCATION";
	public static final String OWNER = "OWNER";
	public static final String CRITICALITY = "CRITICALITY";

	/** The tag types. */
	public static final String[] VALID_TYPES = { CUSTOM, LOCATION, OWNER, CRITICALITY };

	/** The attributes that a tag's exported configuration holds. */
	public static final String[] VALID_ATTRIBUTES = { "RISK_MODIFIER", "COLOR", "SOURCE", "CREATOR_USER_ID", "CREATION_DATE" };

	/** The source of an asset that was tagged directly. */
	public static final String DIRECT_ASSET_SOURCE = "T";

	/** The source of the tags that the product creates. */
	public static final String BUILT_IN_SOURCE = "BUILT-IN";

	private String m_name;
	private String m_type;
	private String m_value;
	private String m_source;
	private UserID m_creatorUserID;
	private Date m_creationDate;
	private String m_color;
	private SearchCriteria m_searchCriteria;
	private Set<AssetID> m_assets;
	private Set<AssetGroupID> m_assetGroups;
	private Set<SiteID> m_sites;
	private Map<AssetID, Collection<String>> m_assetSources = new HashMap<>();

	public Tag(String name, String type, String value, String source, UserID creatorUserID, Date creationDate)
	{
		m_name = name;
		// the types are upper case, whatever case a request gives
		m_type = type == null ? null : type.toUpperCase(Locale.US);
		m_value = value;
		m_source = source;
		m_creatorUserID = creatorUserID;
		m_creationDate = creationDate;
	}

	protected Tag(Tag tag)
	{
		this(tag.m_name, tag.m_type, tag.m_value, tag.m_source, tag.m_creatorUserID, tag.m_creationDate);
		m_color = tag.m_color;
		m_searchCriteria = tag.m_searchCriteria;
		m_assets = tag.m_assets;
		m_assetGroups = tag.m_assetGroups;
		m_sites = tag.m_sites;
		m_assetSources = tag.m_assetSources;
	}

	/**
	 * @return Whether the type (upper case) is a tag type.
	 */
	public static boolean isValidType(String type)
	{
		return Arrays.asList(VALID_TYPES).contains(type);
	}

	/**
	 * @return The ID of the stored tag ({@link IdentifiableTag}); {@code null} for a tag that is not stored.
	 */
	public TagID getID()
	{
		return null;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getType()
	{
		return m_type;
	}

	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	public String getSource()
	{
		return m_source;
	}

	public void setSource(String source)
	{
		m_source = source;
	}

	public UserID getCreatorUserID()
	{
		return m_creatorUserID;
	}

	public void setCreatorUserID(UserID creatorUserID)
	{
		m_creatorUserID = creatorUserID;
	}

	public Date getCreationDate()
	{
		return m_creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		m_creationDate = creationDate;
	}

	public String getColor()
	{
		return m_color;
	}

	public void setColor(String color)
	{
		m_color = color;
	}

	public SearchCriteria getSearchCriteria()
	{
		return m_searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria)
	{
		m_searchCriteria = searchCriteria;
	}

	public Set<AssetID> getAssets()
	{
		return m_assets;
	}

	public void loadAssets(Set<AssetID> assets)
	{
		m_assets = assets;
	}

	public Set<AssetGroupID> getAssetGroups()
	{
		return m_assetGroups == null ? Collections.<AssetGroupID>emptySet() : m_assetGroups;
	}

	public void loadAssetGroups(Set<AssetGroupID> assetGroups)
	{
		m_assetGroups = assetGroups;
	}

	public Set<SiteID> getSites()
	{
		return m_sites;
	}

	public void loadSites(Set<SiteID> sites)
	{
		m_sites = sites;
	}

	public void addSite(SiteID siteID)
	{
		if (m_sites == null)
			m_sites = new HashSet<>();
		m_sites.add(siteID);
	}

	/**
	 * Records the sources that brought each asset onto the tag.
	 */
	public void loadAssetSources(Map<AssetID, Collection<String>> assetSources)
	{
		m_assetSources = new HashMap<>(assetSources);
	}

	/**
	 * @return Whether the asset is on the tag from the source.
	 */
	public boolean hasAssetForSource(String source, AssetID assetID)
	{
		Collection<String> sources = m_assetSources.get(assetID);
		return sources != null && sources.contains(source);
	}

	/**
	 * @return Whether an asset is on the tag from a source other than direct tagging, or the tag
	 *         has search criteria that bring assets.
	 */
	public boolean hasDynamicAssetSource()
	{
		if (m_searchCriteria != null && !m_searchCriteria.isEmpty())
			return true;
		for (Collection<String> sources : m_assetSources.values())
		{
			for (String source : sources)
			{
				if (!DIRECT_ASSET_SOURCE.equals(source))
					return true;
			}
		}
		return false;
	}

	/**
	 * @param name One of {@link #VALID_ATTRIBUTES}.
	 * @return The attribute's value as text, or {@code null}.
	 */
	public String getAttribute(String name)
	{
		switch (name)
		{
			case "RISK_MODIFIER":
				return isCriticality() ? m_value : null;
			case "COLOR":
				return m_color;
			case "SOURCE":
				return m_source;
			case "CREATOR_USER_ID":
				return m_creatorUserID == null ? null : String.valueOf(m_creatorUserID.getID());
			case "CREATION_DATE":
				return m_creationDate == null ? null : String.valueOf(m_creationDate.getTime());
			default:
				return null;
		}
	}

	/**
	 * Sets an attribute from its text, as an imported configuration holds it.
	 *
	 * @param name One of {@link #VALID_ATTRIBUTES}; another name is ignored.
	 */
	public void setAttribute(String name, String value)
	{
		switch (name)
		{
			case "RISK_MODIFIER":
				m_value = value;
				break;
			case "COLOR":
				m_color = value;
				break;
			case "SOURCE":
				m_source = value;
				break;
			case "CREATOR_USER_ID":
				m_creatorUserID = new UserID(Integer.valueOf(value));
				break;
			case "CREATION_DATE":
				m_creationDate = new Date(Long.parseLong(value));
				break;
			default:
				break;
		}
	}

	/**
	 * Checks that the tag has a name and a valid type, and that a criticality tag has a numeric
	 * risk modifier.
	 *
	 * @throws TagException Where it does not.
	 */
	public void validate() throws TagException
	{
		if (m_name == null || m_name.trim().isEmpty())
			throw new TagException(TagException.ErrorCode.INVALID_TAG_TYPE, "A tag needs a name.");
		if (m_type == null || !isValidType(m_type.toUpperCase()))
			throw new TagException(TagException.ErrorCode.INVALID_TAG_TYPE, "Invalid tag type: " + m_type, m_type);
		if (isCriticality())
		{
			try
			{
				Double.parseDouble(m_value);
			}
			catch (NumberFormatException | NullPointerException exception)
			{
				throw new TagException(TagException.ErrorCode.INVALID_TAG_TYPE, "A criticality tag needs a numeric risk modifier.", m_name);
			}
		}
	}

	public boolean isCriticality()
	{
		return CRITICALITY.equalsIgnoreCase(m_type);
	}

	/**
	 * @return The risk modifier of a criticality tag, {@code null} for another tag.
	 */
	public Double getRiskModifier()
	{
		return isCriticality() && m_value != null ? Double.valueOf(m_value) : null;
	}

	public void setRiskModifier(Double riskModifier)
	{
		m_value = String.valueOf(riskModifier);
	}

	/**
	 * Compares the risk modifiers of two criticality tags; a tag without one ranks lowest.
	 */
	public int compareRiskModifier(Tag other)
	{
		Double mine = getRiskModifier();
		Double theirs = other == null ? null : other.getRiskModifier();
		if (mine == null || theirs == null)
			return mine == null ? (theirs == null ? 0 : -1) : 1;
		return mine.compareTo(theirs);
	}

	/**
	 * @return Whether the product created the tag.
	 */
	public boolean isBuiltInTag()
	{
		return BUILT_IN_SOURCE.equalsIgnoreCase(m_source);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Tag))
			return false;
		Tag that = (Tag) other;
		return Objects.equals(m_name, that.m_name) && Objects.equals(m_type, that.m_type);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_name, m_type);
	}

	@Override
	public String toString()
	{
		return m_type + ":" + m_name;
	}
}
