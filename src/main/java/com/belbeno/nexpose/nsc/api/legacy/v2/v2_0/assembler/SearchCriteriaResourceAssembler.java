/*
 * Translates search filters between the API resource form and the domain SearchCriteria model.
 * toResource flattens each domain Criterion into a field name, an operator name and a list of
 * values. toSearchCriteria and toDiscoverySearchCriteria go the other way: they resolve the field
 * name and operator strings to enums and reject any operator the chosen field does not list as
 * supported. The discovery variant picks its field enum from the discovery type, so the same field
 * name string is looked up in a different enum for VSPHERE, AWS, DHCP_SERVICE, SONAR or mobile
 * connections.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.lang.Collections;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataAWS;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataDHCP;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataSONAR;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.APIEnums;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SearchCriteriaResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SearchCriterionResource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchCriteriaResourceAssembler {
    /**
     * Returns null for a null input. The criteria are collected into a HashSet, so the resource
     * does not keep the order of the domain list.
     */
    public SearchCriteriaResource toResource(SearchCriteria searchCriteria) {
        if(searchCriteria == null) {
            return null;
        }
        SearchCriteriaResource resource = new SearchCriteriaResource();
        resource.setOperator(searchCriteria.getOperator());
        Set<SearchCriterionResource> criteria = new HashSet<>();
        // getCriteria is cast through a raw List so its elements can be treated as Criterion; the
        // cast is unchecked, so an element of another type would fail with ClassCastException at
        // this loop.
        for(Criterion criterion : (List<Criterion>) (List) searchCriteria.getCriteria()) {
            SearchCriterionResource criterionResource = new SearchCriterionResource();
            criterionResource.setFieldName(criterion.getMetaData().getFieldName());
            // The operator is sent as the enum constant's name().
            criterionResource.setOperator(criterion.getOperator().name());
            criterionResource.setValues(Collections.listOf(criterion.getValues()));
            criteria.add(criterionResource);
        }
        resource.setCriteria(criteria);
        return resource;
    }

    /**
     * Unlike the discovery variant, a null resource, null criteria or empty criteria all give null
     * rather than an empty SearchCriteria, so callers must handle a null result.
     */
    public SearchCriteria toSearchCriteria(SearchCriteriaResource resource) {
        if(resource == null || resource.getCriteria() == null || resource.getCriteria().isEmpty()) {
            return null;
        } else {
            SearchCriteria searchCriteria = new SearchCriteria();
            searchCriteria.setOperator(resource.getOperator());
            for(SearchCriterionResource criterionResource : resource.getCriteria()) {
                // Both strings are resolved to enums through APIEnums.getEnum, and the field name
                // is looked up in BuiltInMetaData.
                BuiltInMetaData field = APIEnums.getEnum("field_name", criterionResource.getFieldName(), BuiltInMetaData.class);
                CriterionOperator operator = APIEnums.getEnum("operator", criterionResource.getOperator(), CriterionOperator.class);
                // Each criterion is checked against its own field's supported operators. The first
                // mismatch aborts the whole conversion with INVALID_VALUE, so no partly built
                // SearchCriteria is returned.
                if (!Arrays.asList(field.getSupportedOperators()).contains(operator)) {
                    throw new APIRequestException("Unsupported operator for search field",
                            APIRequestException.ErrorCode.INVALID_VALUE,
                            "field_name or operator");
                }
                // Values are passed through unchanged; only the field and the operator are
                // validated here.
                searchCriteria.addCriterion(operator, field, criterionResource.getValues());
            }
            return searchCriteria;
        }
    }

    /**
     * The valid field names depend on discoveryType. A missing or empty criteria set yields an
     * empty SearchCriteria, not null, and in that case discoveryType is never examined, so even a
     * type the switch would reject passes.
     */
    public SearchCriteria toDiscoverySearchCriteria(SearchCriteriaResource resource, DiscoveryType discoveryType) {
    if(resource == null || resource.getCriteria() == null || resource.getCriteria().isEmpty()) {
            return new SearchCriteria();
        } else {
            SearchCriteria searchCriteria = new SearchCriteria();
            searchCriteria.setOperator(resource.getOperator());

            for(SearchCriterionResource criterionResource : resource.getCriteria()) {
                // The operator is resolved before the field. After the switch, field and
                // supportedOperators are always set, because every branch either assigns both or
                // throws.
                CriterionOperator operator = APIEnums.getEnum("operator", criterionResource.getOperator(), CriterionOperator.class);
                IMetaData field = null;
                CriterionOperator[]supportedOperators = null;

                // The switch runs once per criterion. For example, with AWS every field name is
                // looked up only in BuiltInDiscoveryMetaDataAWS, and the cast on the next line is
                // to that same enum.
                switch(discoveryType) {
                    case VSPHERE:
                        field = APIEnums.getEnum(criterionResource.getFieldName(), BuiltInDiscoveryMetaData.class);
                        supportedOperators = ((BuiltInDiscoveryMetaData) field).getSupportedOperators();
                        break;

                    case AWS:
                        field = APIEnums.getEnum(criterionResource.getFieldName(), BuiltInDiscoveryMetaDataAWS.class);
                        supportedOperators = ((BuiltInDiscoveryMetaDataAWS) field).getSupportedOperators();
                        break;

                    case DHCP_SERVICE:
                        field = APIEnums.getEnum(criterionResource.getFieldName(), BuiltInDiscoveryMetaDataDHCP.class);
                        supportedOperators = ((BuiltInDiscoveryMetaDataDHCP)field).getSupportedOperators();
                        break;

                    case SONAR:
                        field = APIEnums.getEnum(criterionResource.getFieldName(), BuiltInDiscoveryMetaDataSONAR.class);
                        supportedOperators = ((BuiltInDiscoveryMetaDataSONAR)field).getSupportedOperators();
                        break;

                    // A type not listed above is accepted only if isMobile() is true, and it uses
                    // the ActiveSync field enum; any other type fails with INVALID_VALUE.
                    default:
                        if (discoveryType.isMobile()) {
                            field = APIEnums.getEnum(criterionResource.getFieldName(), BuiltInDiscoveryMetaDataActiveSync.class);
                            supportedOperators = ((BuiltInDiscoveryMetaDataActiveSync) field).getSupportedOperators();
                        } else
                        {
                            throw new APIRequestException("Unsupported Discovery Type",
                                    APIRequestException.ErrorCode.INVALID_VALUE,
                                    "discover type is not defined");
                        }
                        break;
                }

                // This is the same support check as in toSearchCriteria, but it uses the operator
                // list read from the discovery-specific enum.
                if (!Arrays.asList(supportedOperators).contains(operator)) {
                    throw new APIRequestException("Unsupported operator for search field",
                            APIRequestException.ErrorCode.INVALID_VALUE,
                            "field_name or operator");
                }
                // Because field is typed as IMetaData, one addCriterion call serves every
                // discovery field enum.
                searchCriteria.addCriterion(operator, field, criterionResource.getValues());
            }
            return searchCriteria;
        }
    }
}
