/*
 * Builds, once when the class loads, shared search criteria that select assets whose dynamic
 * metadata is DHCP or DHCP_ROOT, and a set of attribute columns for the MAC address attribute.
 * Static getters hand these out. Every caller gets the same instances, so a change made through
 * one caller is seen by all. The nested enum maps attribute name strings back to enum values.
 */
package com.belbeno.nexpose.discovery.dhcp;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides constants used by the DHCP discovery integrator
 */
public class DHCPConstants {
	public static final String DHCP = "DHCP";
	public static final String DHCP_ROOT = "DHCP_ROOT";
	public static final String MAC_ADDR = "macAddress";
	public static final String DHCP_HOST_NAME = "name";

	private static SearchCriteria ms_searchCriteria;
	private static SearchCriteria ms_rootSearchCriteria;

	private static final Set<AttributeColumn> ms_dynamicColumns = new HashSet<AttributeColumn>();

	static {
		ms_searchCriteria = new SearchCriteria();
		// The DHCP and DHCP_ROOT values here are the same strings that the integrator gives as the
		// type of ordinary and root discovery assets.
		ms_searchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaDataInternal.DYNAMIC, Arrays.asList(DHCP));
		ms_rootSearchCriteria = new SearchCriteria();
		ms_rootSearchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaDataInternal.DYNAMIC, Arrays.asList(DHCP_ROOT));
		ms_dynamicColumns.add(new AttributeColumn(DHCPAttribute.MAC_ADDR_ATTR.toString(), DHCP, MAC_ADDR));

		// The same MAC attribute is registered a second time, this copy flagged case-insensitive,
		// so the set can carry both matching modes.
		AttributeColumn caseInsensitiveCol = new AttributeColumn(DHCPAttribute.MAC_ADDR_ATTR.toString(), DHCP, MAC_ADDR);
		caseInsensitiveCol.setCaseInsensitive(true);
		ms_dynamicColumns.add(caseInsensitiveCol);
	}

	public static SearchCriteria getDHCPDeviceCriteria() {
		return ms_searchCriteria;
	}

	public static SearchCriteria getDHCPRootCriteria() {
		return ms_rootSearchCriteria;
	}
	
	/**
	 * Returns the live static set rather than a copy, so callers should not modify it.
	 */
	public static Set<AttributeColumn> getAttributeColumns() {
		return ms_dynamicColumns;
	}

	public static enum DHCPAttribute {
		MAC_ADDR_ATTR(MAC_ADDR);

		private String m_name;

		@Override
		public String toString() {
			return m_name;
		}

		/**
		 * Scans the values one by one and returns null when no name matches, including for a null
		 * argument, since equals(null) is false.
		 */
		public static DHCPAttribute getAttribute(String attributeName) {
			for (DHCPAttribute attr : DHCPAttribute.values())
				if (attr.toString().equals(attributeName))
					return attr;
			return null;
		}

		private DHCPAttribute(String name) {
			m_name = name;
		}
	}

	private DHCPConstants() {

	}
}
