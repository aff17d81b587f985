package com.belbeno.nexpose.discovery.sonar;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class defines the assumptions for how Sonar discovery results are modeled.
 */
public class SonarConstants
{
	public static final String SONAR = "SONAR";
	public static final String SONAR_ROOT = "SONAR_ROOT";
	public static final String DOMAIN_NAME = "domain_name";
	public static final String IP_ADDRESS  = "ip_address";
	/**
	 * The getters hand out these shared instances, so a change made by any caller is seen by all
	 * callers.
	 */
	private static SearchCriteria ms_searchCriteria = new SearchCriteria();
	private static SearchCriteria ms_rootSearchCriteria = new SearchCriteria();
	private static final Set<AttributeColumn> ms_dynamicColumns = new HashSet<AttributeColumn>();

	static
	{
		// Sonar devices are matched by the dynamic value SONAR, while the top-level domain stub is
		// matched by SONAR_ROOT.
		ms_searchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaDataInternal.DYNAMIC, Arrays.asList(SONAR));
		ms_rootSearchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaDataInternal.DYNAMIC, Arrays.asList(SONAR_ROOT));
		ms_dynamicColumns.add(new AttributeColumn(SonarAttribute.DOMAIN_NAME.toString(), SONAR, DOMAIN_NAME));

		// A second domain name column, marked case-insensitive, is added next to the first.
		AttributeColumn column = new AttributeColumn(SonarAttribute.DOMAIN_NAME.toString(), SONAR, DOMAIN_NAME);
		column.setCaseInsensitive(true);
		ms_dynamicColumns.add(column);
	}

	/**
	 * Attributes of Sonar entries.
	 */
	public enum SonarAttribute
	{
		DOMAIN_NAME("name");

		private String m_name;

		@Override
		public String toString()
		{
			return m_name;
		}

		/**
		 * Matches on the stored name, not the constant name: "name" gives DOMAIN_NAME,
		 * "DOMAIN_NAME" gives null.
		 */
		public static SonarAttribute getAttribute(String str)
		{
			for (SonarAttribute attr : SonarAttribute.values())
			{
				if (attr.toString().equals(str))
				{
					return attr;
				}
			}
			return null;
		}

		private SonarAttribute(String name)
		{
			m_name = name;
		}
	}

	/**
	 * Prevent instantiation
	 */
	private SonarConstants()
	{

	}

	/**
	 * @return a valid SearchCriteria to identify assets imported from Sonar.
	 */
	public static SearchCriteria getSonarDeviceCriteria()
	{
		return ms_searchCriteria;
	}

	/**
	 * @return a valid SearchCriteria that will identify an asset imported from Sonar
	 * that serves as a stub object for top level domains.
	 */
	public static SearchCriteria getSonarRootCriteria() {
		return  ms_rootSearchCriteria;
	}

	/**
	 * @return the AttributeColumns supported by Sonar entities
	 */
	public static Set<AttributeColumn> getAttributeColumns()
	{
		// Returns the live set, not a copy.
		return ms_dynamicColumns;
	}
}
