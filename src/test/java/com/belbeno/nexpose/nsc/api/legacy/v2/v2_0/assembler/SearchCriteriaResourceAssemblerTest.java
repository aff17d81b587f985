package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SearchCriteriaResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SearchCriterionResource;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The search criteria of a dynamic site as the 2.1 site configuration API sends them.
 */
class SearchCriteriaResourceAssemblerTest
{
	/**
	 * A vSphere field is found by its name in any case; a field of another discovery type is refused.
	 */
	@Test
	void discoveryFieldsByName()
	{
		SearchCriteriaResource resource = resource("power_state");
		SearchCriteria criteria = new SearchCriteriaResourceAssembler().toDiscoverySearchCriteria(resource, DiscoveryType.VSPHERE);
		assertSame(BuiltInDiscoveryMetaData.POWER_STATE, criteria.getCriteria().get(0).getMetaData());
		assertEquals(Arrays.asList("poweredOn"), criteria.getCriteria().get(0).getValues());

		assertThrows(APIRequestException.class,
			() -> new SearchCriteriaResourceAssembler().toDiscoverySearchCriteria(resource("REGION"), DiscoveryType.VSPHERE));
	}

	private static SearchCriteriaResource resource(String fieldName)
	{
		SearchCriterionResource criterion = new SearchCriterionResource();
		criterion.setFieldName(fieldName);
		criterion.setOperator("IN");
		criterion.setValues(Arrays.asList("poweredOn"));
		SearchCriteriaResource resource = new SearchCriteriaResource();
		resource.setOperator(SearchCriteria.AND);
		resource.setCriteria(Collections.singleton(criterion));
		return resource;
	}
}
