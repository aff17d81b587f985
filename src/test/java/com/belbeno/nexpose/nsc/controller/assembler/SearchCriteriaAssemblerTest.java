package com.belbeno.nexpose.nsc.controller.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataAWS;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nexpose.nsc.web.config.LocalizationConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The search options of the discovered assets' pages (GET /data/discoveryAsset/metadataOptions and its
 * AWS and ActiveSync forms), with the console's messages.
 */
class SearchCriteriaAssemblerTest
{
	@Test
	void discoveryFieldsWithTheirLabels()
	{
		SearchCriteriaAssembler assembler = new SearchCriteriaAssembler();
		assembler.setMessageSource(new LocalizationConfig().messageSource());
		Map<String, Collection<?>> values = Collections.singletonMap(BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name(), Collections.emptyList());

		JSONObject vSphere = assembler.marshalCriteriaInfo(BuiltInDiscoveryMetaData.values(), CriterionOperator.values(), SearchCriteria.VALID_OPERATORS,
			values, Locale.US);
		JSONObject powerState = vSphere.getJSONArray("metadata").getJSONObject(0);
		assertEquals("POWER_STATE", powerState.getString("fieldName"));
		assertEquals("Power State", powerState.getString("displayName"));
		assertEquals("poweredOn", powerState.getJSONObject("list").getString("on"));
		assertEquals("All", vSphere.getJSONArray("critTypes").getJSONObject(0).getString("displayName"));

		JSONObject activeSync = assembler.marshalCriteriaInfo(BuiltInDiscoveryMetaDataActiveSync.values(), CriterionOperator.values(),
			SearchCriteria.VALID_OPERATORS, values, Locale.US);
		assertEquals(3, activeSync.getJSONArray("metadata").size());
		assertEquals("Last Sync Time", activeSync.getJSONArray("metadata").getJSONObject(0).getString("displayName"));

		JSONObject aws = assembler.marshalCriteriaInfo(BuiltInDiscoveryMetaDataAWS.values(), CriterionOperator.values(), SearchCriteria.VALID_OPERATORS,
			values, Locale.US);
		assertEquals("IN", aws.getJSONArray("metadata").getJSONObject(0).getJSONArray("supportedOperators").getString(0));
	}
}
