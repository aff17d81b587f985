package com.belbeno.nex.domain.database.querybuilder.discovery;

import java.sql.Types;
import java.util.Objects;

/**
 * A column that a discovered-asset query selects from the assets' dynamic attributes: the value
 * of one attribute (of one entity type of the discovery, or of any), under an alias. A
 * case-insensitive column selects the value in lower case, under the sort alias, to sort and
 * match by; its value is not an attribute of the asset.
 */
public class AttributeColumn
{
	private static final String SORT_ALIAS_PREFIX = "lower_";

	private final String m_attributeName;
	private final String m_entityType;
	private final String m_alias;
	private boolean m_caseInsensitive;

	public AttributeColumn(String attributeName, String alias)
	{
		this(attributeName, null, alias);
	}

	public AttributeColumn(String attributeName, String entityType, String alias)
	{
		m_attributeName = attributeName;
		m_entityType = entityType;
		m_alias = alias;
	}

	/**
	 * @return The alias of the case-insensitive column of the alias.
	 */
	public static String getSortAlias(String alias)
	{
		return SORT_ALIAS_PREFIX + alias;
	}

	public String getAttributeName()
	{
		return m_attributeName;
	}

	public String getEntityType()
	{
		return m_entityType;
	}

	/**
	 * @return The label that the query gives the column's value.
	 */
	public String getAlias()
	{
		return m_caseInsensitive ? getSortAlias(m_alias) : m_alias;
	}

	public boolean isCaseInsensitive()
	{
		return m_caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive)
	{
		m_caseInsensitive = caseInsensitive;
	}

	/**
	 * @return The SQL type of the column's value.
	 */
	public int getResultType()
	{
		return Types.VARCHAR;
	}

	/**
	 * @return The select item of the column: the value of the attribute of the discovered asset
	 *         "da" in the table dynamic_asset_attributes (asset_id, entity_type, name, value).
	 */
	@Override
	public String toString()
	{
		String value = "(SELECT daa.value FROM dynamic_asset_attributes daa WHERE daa.asset_id = da.asset_id AND daa.name = "
			+ literal(m_attributeName) + (m_entityType == null ? "" : " AND daa.entity_type = " + literal(m_entityType)) + " LIMIT 1)";
		return (m_caseInsensitive ? "LOWER(" + value + ")" : value) + " AS \"" + getAlias().replace("\"", "") + "\"";
	}

	private static String literal(String text)
	{
		return "'" + text.replace("'", "''") + "'";
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof AttributeColumn))
			return false;
		AttributeColumn that = (AttributeColumn) other;
		return m_caseInsensitive == that.m_caseInsensitive && Objects.equals(m_attributeName, that.m_attributeName)
			&& Objects.equals(m_entityType, that.m_entityType) && Objects.equals(m_alias, that.m_alias);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_attributeName, m_entityType, m_alias, m_caseInsensitive);
	}
}
