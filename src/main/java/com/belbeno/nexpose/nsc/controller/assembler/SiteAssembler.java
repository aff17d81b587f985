package com.belbeno.nexpose.nsc.controller.assembler;

import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.site.Site;

import java.util.HashMap;
import java.util.Map;

public class SiteAssembler extends ObjectAssembler<Site> {

	/**
	 * Unmarshal a JSON string representing a site, mapping the nested
	 * searchCriteria, criteria and metadata fields to the classes used
	 * to deserialize them.
	 *
	 * @param siteString The JSON string to be unmarshalled.
	 * @return The new site object.
	 */
	public Site unmarshalSiteJSON(String siteString) {
		Map<String, Class<?>> fields = new HashMap<String, Class<?>>();
		fields.put("searchCriteria", SearchCriteria.class);
		fields.put("criteria", Criterion.class);
		// Metadata entries stay plain Strings. Criteria elements become Criterion objects, and the
		// nested searchCriteria becomes a SearchCriteria.
		fields.put("metadata", String.class);
		return unmarshalObject(siteString, Site.class, fields);
	}
}
