/*
 * Builds localized JSON descriptions of the fields a search-criteria editor offers, and marshals
 * asset groups, sites and tags into JSON. Each marshalCriteriaInfo variant follows one path: it
 * builds option lists from optionValues entries and enum constants, mapping a display label to the
 * value that is submitted, then emits one object per metadata field with its translated
 * displayName, operators and sometimes a list, and finally adds a translated operator map and the
 * criteria-type array. Every translation goes through m_messageSource, so setMessageSource must
 * run before any method that reads it.
 */
package com.belbeno.nexpose.nsc.controller.assembler;

import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.InstanceType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.belbeno.lang.Pair;
import com.belbeno.model.vulnerability.CVSSAccessComplexity;
import com.belbeno.model.vulnerability.CVSSAccessVector;
import com.belbeno.model.vulnerability.CVSSAuthentication;
import com.belbeno.model.vulnerability.CVSSAvailabilityImpact;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.database.querybuilder.IPAddressType;
import com.belbeno.nex.domain.database.querybuilder.dag.VulnerabilityValidatedStatusQueryBuilder;
import com.belbeno.nex.domain.discovery.aws.AWSRegion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataAWS;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInVulnerabilityMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.vulnerability.exploit.IdentifiableExploitSource;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.vmware.VMPowerState;
import com.belbeno.nexpose.risk.PCIComplianceStatus;
import com.belbeno.nexpose.site.Site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.EnumMorpher;
import net.sf.json.util.JSONUtils;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;

/**
 * Reads a search criteria only by wrapping a raw string; everything else here writes JSON, using
 * json-lib for the editor payloads and Jackson nodes for groups and tags.
 */
public class SearchCriteriaAssembler extends ObjectAssembler<SearchCriteria> implements MessageSourceAware {

	/**
	 * Set once through the MessageSourceAware callback; the criteria-info methods and
	 * transformCriteriaTypesToJson dereference it without a null check.
	 */
	private MessageSource m_messageSource;

	static {
		// Runs once at class load and registers with json-lib's shared morpher registry, so
		// json-lib can convert strings into CriterionOperator constants when it morphs values.
		JSONUtils.getMorpherRegistry().registerMorpher(new EnumMorpher(CriterionOperator.class));
	}

	/**
	 * optionValues is keyed by BuiltInMetaData name(); a missing entry is skipped and leaves the
	 * matching list empty rather than failing.
	 */
	public JSONObject marshalCriteriaInfo(Collection<IMetaData> searchMetaData, CriterionOperator[] operators,
			String[] criteriaTypes, Map<String, Collection<?>> optionValues, Locale locale) {
		final List<JSONObject> metaData = new ArrayList<JSONObject>();

		final Collection<Site> siteInfoCollection = (Collection<Site>) optionValues.get(BuiltInMetaData.SITE_NAME.name());
		// Case-insensitive ordering means site names that differ only in case share one key, and
		// the later site's id wins; for example "Lab" and "lab" produce a single entry.
		final Map<String, String> siteNameList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (siteInfoCollection != null) {
			for (Site siteInfo : siteInfoCollection) {
				siteNameList.put(siteInfo.getName(), siteInfo.getID().toString());
			}
		}

		final Collection<Pair<Integer, String>> hostTypeCollection = 
				(Collection<Pair<Integer, String>>) optionValues.get(BuiltInMetaData.HOST_TYPE.name());
		// Keyed by the host type label (getB) and valued by its numeric id (getA) as text, in
		// natural, case-sensitive label order.
		final SortedMap<String, String> hostTypeList = new TreeMap<String, String>();
		if (hostTypeCollection != null) {
			for (Pair<Integer, String> hostType : hostTypeCollection) {
				hostTypeList.put(hostType.getB(), Integer.toString(hostType.getA()));
			}
		}
		
        @SuppressWarnings("unchecked")
        final Collection<Tag> criticalityCollection =
				(Collection<Tag>) optionValues.get(BuiltInMetaData.TAG_CRITICALITY.name());
        
		// Translates the five stored English criticality names into labels for the requested
		// locale.
		final Map<String, String> criticalityIds = new HashMap<String, String>();
		criticalityIds.put("Very High", m_messageSource.getMessage("tag.criticality.Very_High", null, locale));
		criticalityIds.put("High", m_messageSource.getMessage("tag.criticality.High", null, locale));
		criticalityIds.put("Medium", m_messageSource.getMessage("tag.criticality.Medium", null, locale));
		criticalityIds.put("Low", m_messageSource.getMessage("tag.criticality.Low", null, locale));
		criticalityIds.put("Very Low", m_messageSource.getMessage("tag.criticality.Very_Low", null, locale));
		
		final Map<String, String> criticalityList = new LinkedHashMap<String, String>();
		if (criticalityCollection != null) {
			for (Tag tag : criticalityCollection) {
				String name = tag.getName();
				// A tag whose name is not one of the five keys gets a null label, and all such
				// tags share that single null key; the insertion order of the collection is kept.
				String translatedName = criticalityIds.get(name); 
				criticalityList.put(translatedName, name);
			}
		}

		// Like the three CVSS lists below, this uses the lowercased enum name as the message key
		// and keeps enum declaration order, with getValue() as the submitted value.
		Map<String, String> scoreList = new LinkedHashMap<String, String>();
		for (CVSSAvailabilityImpact impact : CVSSAvailabilityImpact.values()) {
			scoreList.put(m_messageSource.getMessage(impact.name().toLowerCase(), null, locale),
					String.valueOf(impact.getValue()));
		}

		Map<String, String> vectorList = new LinkedHashMap<String, String>();
		for (CVSSAccessVector vector : CVSSAccessVector.values()) {
			vectorList.put(m_messageSource.getMessage(vector.name().toLowerCase(), null, locale),
					String.valueOf(vector.getValue()));
		}

		Map<String, String> complexityList = new LinkedHashMap<String, String>();
		for (CVSSAccessComplexity complexity : CVSSAccessComplexity.values()) {
			complexityList.put(m_messageSource.getMessage(complexity.name().toLowerCase(), null, locale),
					String.valueOf(complexity.getValue()));
		}

		Map<String, String> authenticationList = new LinkedHashMap<String, String>();
		for (CVSSAuthentication auth : CVSSAuthentication.values()) {
			authenticationList.put(m_messageSource.getMessage(auth.name().toLowerCase(), null, locale),
					String.valueOf(auth.getValue()));
		}
        
        Map<String, String> exposureList = new LinkedHashMap<String, String>();
        // The malware-kit entry always comes first; its value is a quoted type/name fragment, not
        // JSON.
        exposureList.put(m_messageSource.getMessage("malwarekit", null, locale), "type:\"malware_type\", name:\"malwarekit\"");
        @SuppressWarnings("unchecked")
        final Collection<IdentifiableExploitSource> exposureCollection =
                (Collection<IdentifiableExploitSource>) optionValues.get(BuiltInMetaData.VULNERABILITY_EXPOSURES.name());
        if (exposureCollection != null) {
            for (IdentifiableExploitSource exposure : exposureCollection) {
                // The label comes from the exploit source type alone, so two sources of the same
                // type share one key and only the last one's id survives.
                String name = exposure.getType().toString().toLowerCase();
                String translatedName = m_messageSource.getMessage(name, null, locale);
                String value = "type:\"exploit_source_type\", name:\"" + exposure.getID() + "\"";
                exposureList.put(translatedName, value);
            }
        }

        // Kept in enum order; the submitted value is the status id.
        final Map<String, String> validatedList = new LinkedHashMap<String, String>();
        for (VulnerabilityValidatedStatusQueryBuilder.ValidatedVulnerabilityStatus status : VulnerabilityValidatedStatusQueryBuilder.ValidatedVulnerabilityStatus.values()) {
            validatedList.put(
                m_messageSource.getMessage(status.toString(), null, locale),
                Integer.toString(status.getID()));
        }

        // Sorted by translated label, but the submitted value is the enum ordinal, so reordering
        // PCIComplianceStatus constants changes what existing criteria mean.
        final Map<String, String> pciComplianceList = new TreeMap<String, String>();
        for (final PCIComplianceStatus status : PCIComplianceStatus.values()) {
            pciComplianceList.put(
            	m_messageSource.getMessage(status.toString().toLowerCase(), null, locale),
            	String.valueOf(status.ordinal()));
        }

        
		final SortedMap<String, String> powerStateList = new TreeMap<String, String>();
		for (final VMPowerState state : VMPowerState.values()) { 
			// The translated label is lowercased for the key, while the enum's own string is the
			// submitted value.
			powerStateList.put(m_messageSource.getMessage(state.toString(), null, locale).toLowerCase(), state.toString());
		}

		// Shared by both the primary and alternate IP address type fields.
		final SortedMap<String, String> ipAddressTypeList = new TreeMap<String, String>();
		for (IPAddressType type : IPAddressType.values()) { 
			ipAddressTypeList.put(m_messageSource.getMessage(type.toString(), null, locale), String.valueOf(type.getID()));
		}

		// Each metadata field yields one object; a field that matches no branch below gets no
		// "list" key.
		for (IMetaData metaDatum : searchMetaData) {
			JSONObject buffer = new JSONObject();

			String name = metaDatum.getFieldName();
			buffer.put("fieldName", name);
			// This is the four-character string "null", not a JSON null.
			buffer.put("queryBuilder", "null");

			buffer.put("type", metaDatum.getType());
			buffer.put("displayName", m_messageSource.getMessage(name, null, locale));
			buffer.put("operators", JSONArray.fromObject(metaDatum.getSupportedOperators()));
			// Field names are compared with the enum constants' toString(), and the else-if chain
			// attaches at most one list.
			if (name.equals(BuiltInMetaData.SITE_NAME.toString())) {
				buffer.put("list", siteNameList);
			} else if (name.equals(BuiltInMetaData.TAG_CRITICALITY.toString())) {
				buffer.put("list", criticalityList);
			} else if (name.equals(BuiltInMetaData.HOST_TYPE.toString())) {
				buffer.put("list", hostTypeList);
            } else if (name.equals(BuiltInMetaData.VULNERABILITY_EXPOSURES.toString())) {
                buffer.put("list", exposureList);
            } else if (name.equals(BuiltInMetaData.VULNERABILITY_VALIDATED_STATUS.toString())) {
                buffer.put("list", validatedList);
            } else if (name.equals(BuiltInMetaData.PCI_COMPLIANCE_STATUS.toString())) {
                buffer.put("list", pciComplianceList);
            } else if (name.equals(BuiltInMetaData.VASSET_POWER_STATE.toString())) {
            	buffer.put("list", powerStateList);
            } else if (name.equals(BuiltInMetaData.IP_ADDRESS_TYPE.toString())) {
            	buffer.put("list", ipAddressTypeList);
			} else if (name.equals(BuiltInMetaData.IP_ALT_ADDRESS_TYPE.toString())) {
				buffer.put("list", ipAddressTypeList);
            } else if (name.equals(BuiltInMetaData.CVSS_ACCESS_COMPLEXITY.toString())) {
                buffer.put("list", complexityList);
            } else if (name.equals(BuiltInMetaData.CVSS_ACCESS_VECTOR.toString())) {
                buffer.put("list", vectorList);
            } else if (name.equals(BuiltInMetaData.CVSS_AUTHENTICATION_REQUIRED.toString())) {
                buffer.put("list", authenticationList);
            } else if (name.equals(BuiltInMetaData.CVSS_AVAILABILITY_IMPACT.toString())
                    || name.equals(BuiltInMetaData.CVSS_CONFIDENTIALITY_IMPACT.toString())
                    || name.equals(BuiltInMetaData.CVSS_INTEGRITY_IMPACT.toString())) {
                buffer.put("list", scoreList);
            }

			metaData.add(buffer);
		}

		// Built from every CriterionOperator, keyed by constant name and valued by its translated
		// label.
		JSONObject operatorsJson = new JSONObject();
		for (CriterionOperator operator : CriterionOperator.values()) {
			operatorsJson.put(operator.name(), m_messageSource.getMessage(operator.name(), null, locale));
		}

		final JSONArray criteriaTypesJson = transformCriteriaTypesToJson(criteriaTypes, locale);

		JSONObject operation = new JSONObject();
		// The payload always has the keys metadata, operators and critTypes.
		operation.put("metadata", metaData);
		operation.put("operators", operatorsJson);
        operation.put("critTypes", criteriaTypesJson);
		return operation;
	}

	/**
	 * Discovery variant with no option lists: each field starts from json-lib's bean serialization
	 * of the metadata, and displayName and operators are then overwritten.
	 */
	public JSONObject marshalCriteriaInfo(BuiltInDiscoveryMetaData[] discoveryMetaData,
			CriterionOperator[] operators, String[] criteriaTypes, Locale locale) {
		final List<JSONObject> metaData = new ArrayList<JSONObject>();
		for (IMetaData metaDatum : discoveryMetaData) {
			JSONObject buffer = JSONObject.fromObject(metaDatum);
			buffer.put("displayName", m_messageSource.getMessage(metaDatum.getFieldName(), null, locale));
			buffer.put("operators", JSONArray.fromObject(metaDatum.getSupportedOperators()));
			metaData.add(buffer);
		}

		JSONObject operatorsJson = new JSONObject();
		for (CriterionOperator operator : CriterionOperator.values()) {
			operatorsJson.put(operator.name(), m_messageSource.getMessage(operator.name(), null, locale));
		}

		final JSONArray criteriaTypesJson = transformCriteriaTypesToJson(criteriaTypes, locale);

		JSONObject operation = new JSONObject();
		operation.put("metadata", metaData);
		operation.put("operators", operatorsJson);
        operation.put("critTypes", criteriaTypesJson);
		return operation;
	}
	
	/**
	 * Unlike the main variant, the site and asset group entries must be present in optionValues,
	 * because a null collection throws when it is iterated.
	 */
	public JSONObject marshalVulnerabilityCriteriaInfo(List<BuiltInVulnerabilityMetaData> vulnerabilityMetaData,
			CriterionOperator[] operators, String[] criteriaTypes, Map<String, Collection<?>> optionValues, Locale locale) {
		final List<JSONObject> metaData = new ArrayList<JSONObject>();

		final Collection<Site> siteInfoCollection = (Collection<Site>) optionValues.get(BuiltInVulnerabilityMetaData.SITE_NAME.name());
		// Case-sensitive ordering here, so "Lab" and "lab" stay separate, unlike the site list in
		// the main variant.
		final Map<String, String> siteNameList = new TreeMap<String, String>();
		for (Site siteInfo : siteInfoCollection) {
			siteNameList.put(siteInfo.getName(), siteInfo.getID().toString());
		}
		
		// Asset groups are keyed by group name, so groups with the same name collapse and the
		// later id wins.
		final Collection<IdentifiableAssetGroup> assetGroupCollection = (Collection<IdentifiableAssetGroup>) optionValues.get(BuiltInVulnerabilityMetaData.ASSET_GROUP.name());
		final Map<String, String> assetGroupList = new TreeMap<String, String>();
		for (IdentifiableAssetGroup assetGroup : assetGroupCollection) {
			assetGroupList.put(assetGroup.getGroupName(), assetGroup.getID().toString());
		}

		for (IMetaData metaDatum : vulnerabilityMetaData) {
			JSONObject buffer = new JSONObject();
			String name = metaDatum.getFieldName();
			buffer.put("fieldName", name);
			buffer.put("type", metaDatum.getType());
			// The operators are written twice: here as the raw value and below as a JSONArray.
			buffer.put("supportedOperators", metaDatum.getSupportedOperators());
			buffer.put("displayName", m_messageSource.getMessage(name, null, locale));
			buffer.put("operators", JSONArray.fromObject(metaDatum.getSupportedOperators()));
			if (name.equals(BuiltInVulnerabilityMetaData.SITE_NAME.toString())) {
				buffer.put("list", siteNameList);
			} else if (name.equals(BuiltInVulnerabilityMetaData.ASSET_GROUP.toString())) {
				buffer.put("list", assetGroupList);
			}
			metaData.add(buffer);
		}

		JSONObject operatorsJson = new JSONObject();
		for (CriterionOperator operator : CriterionOperator.values()) {
			operatorsJson.put(operator.name(), m_messageSource.getMessage(operator.name(), null, locale));
		}

		final JSONArray criteriaTypesJson = transformCriteriaTypesToJson(criteriaTypes, locale);

		JSONObject operation = new JSONObject();
		operation.put("metadata", metaData);
		operation.put("operators", operatorsJson);
        operation.put("critTypes", criteriaTypesJson);
		return operation;
	}

	/**
	 * Returns null both for a Java null and for the literal text "null"; any other text goes
	 * unchanged to the SearchCriteria constructor.
	 */
	public SearchCriteria unmarshalSearchCriteriaJSON(String data, Locale locale) {
        if (null != data && !data.equals("null")) {
            return new SearchCriteria(data);
        } else {
            return null;
        }		
	}

	/**
	 * The searchCriteria key is present only when the group has criteria; when getUsers() is null
	 * the users key is left out, and when it is empty the result holds an empty array.
	 */
	public JsonNode marshalGroupDetails(AssetGroup assetGroup) {
		JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
		ObjectNode assetGroupJson = jsonNodeFactory.objectNode();
		if (null != assetGroup.getSearchCriteria()) {
			assetGroupJson.set("searchCriteria", assetGroup.getSearchCriteria().getJson());			
		}
		assetGroupJson.put("name", assetGroup.getGroupName());
		assetGroupJson.put("description", assetGroup.getDescription());
		assetGroupJson.put("dynamic", assetGroup.isDynamic());
		if (null != assetGroup.getUsers()) {
			ArrayNode users = jsonNodeFactory.arrayNode();
			// The cast requires each user's getID() to be an Integer at run time, or a
			// ClassCastException is thrown.
			assetGroup.getUsers().forEach(userId -> users.add((Integer) userId.getID()));
			assetGroupJson.set("users", users);
		}
		return assetGroupJson;
	}
	
	/**
	 * Describes a static group as a single criterion matching every asset ("*") joined by AND; no
	 * name or description is set.
	 */
	public JsonNode marshalStaticAssetGroup() {
		final SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaData.ASSET, Arrays.asList("*"));
        searchCriteria.setOperator("AND");
		JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
		ObjectNode assetGroupJson = jsonNodeFactory.objectNode();
		assetGroupJson.set("searchCriteria", searchCriteria.getJson());			
		assetGroupJson.put("dynamic", false);
		return assetGroupJson;
	}

	/**
	 * getDiscoveryConfig() is dereferenced unconditionally, so the site must have a discovery
	 * config.
	 */
	public JSONObject marshalSiteDetails(Site site) {
		JSONObject siteJson = new JSONObject();
		JSONObject discoveryConfigJson = new JSONObject();
		discoveryConfigJson.put("name", site.getDiscoveryConfig().getName());
		// The config id is written through getID() here, while transformDiscoveryConfigToJson
		// writes the id's toString().
		discoveryConfigJson.put("id", site.getDiscoveryConfig().getConfigID().getID());

		siteJson.put("name", site.getName());
		siteJson.put("tag", site.getTag());
		siteJson.put("dynamic", site.isDynamic());
		if (null != site.getSearchCriteria()) {
			siteJson.put("searchCriteria", site.getSearchCriteria());
		}
		siteJson.put("discoveryConfigs", discoveryConfigJson);
		// dynamicType is only added for dynamic sites.
		if (site.isDynamic()) {
			siteJson.put("dynamicType", site.getDiscoveryConfig().getType());
		}
		// Compares the site's value with ==; a value that matches none of the five types leaves
		// riskFactor out of the result.
		if (site.getRiskFactor() == Site.RiskFactorType.VERY_LOW.getRiskFactor()) {
		    siteJson.put("riskFactor", "Very Low");
		} else if (site.getRiskFactor() == Site.RiskFactorType.LOW.getRiskFactor()) {
            siteJson.put("riskFactor", "Low");
		} else if (site.getRiskFactor() == Site.RiskFactorType.NORMAL.getRiskFactor()) {
            siteJson.put("riskFactor", "Normal");
		} else if (site.getRiskFactor() == Site.RiskFactorType.HIGH.getRiskFactor()) {
            siteJson.put("riskFactor", "High");
		} else if (site.getRiskFactor() == Site.RiskFactorType.VERY_HIGH.getRiskFactor()) {
            siteJson.put("riskFactor", "Very High");
		}

		return siteJson;
	}

	/**
	 * Discovery variant that also returns the available discovery configs: the DISCOVERY_CONFIG
	 * field is not emitted as metadata and instead expands into the discoveryConfigs array.
	 */
	public JSONObject marshalCriteriaInfo(IMetaData[] discoveryMetaData,
			CriterionOperator[] operators, String[] criteriaTypes, Map<String, Collection<?>> optionValues, Locale locale) {
		final List<JSONObject> discoveryConfigs = new ArrayList<JSONObject>();

		final Collection<DiscoveryConfig> selectCollection = (Collection<DiscoveryConfig>) optionValues.get(BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name());
		// Keyed by the config id's string form, so the order is lexical ("12" sorts before "3"),
		// and configs with equal id strings collapse into one.
		final Map<String, DiscoveryConfig> discoveryConfigList = new TreeMap<String, DiscoveryConfig>();
		// Throws if optionValues has no DISCOVERY_CONFIG entry.
		for (DiscoveryConfig config : selectCollection) {
			discoveryConfigList.put(config.getConfigID().toString(), config);
		}

		final List<JSONObject> metaData = new ArrayList<JSONObject>();

		final SortedMap<String, String> powerStateList = new TreeMap<String, String>();
		for (final VMPowerState state : VMPowerState.values()) { 
			powerStateList.put(m_messageSource.getMessage(state.toString(), null, locale).toLowerCase(), state.toString());
		}
		
		for (IMetaData metaDatum : discoveryMetaData) {
			if (metaDatum.getFieldName().equals(BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name())) {
				// If DISCOVERY_CONFIG appears more than once in the metadata, every config is
				// added again for each occurrence.
				discoveryConfigList.keySet().forEach(configId -> discoveryConfigs.add(transformDiscoveryConfigToJson(discoveryConfigList.get(configId))));
			} else {
				// Starts from bean serialization, then sets the core keys explicitly so they are
				// present whatever the bean properties are.
				JSONObject buffer = JSONObject.fromObject(metaDatum);
				buffer.put("fieldName", metaDatum.getFieldName());
				buffer.put("type", metaDatum.getType());
				buffer.put("supportedOperators", metaDatum.getSupportedOperators());
				buffer.put("displayName", m_messageSource.getMessage(metaDatum.getFieldName(), null, locale));
				buffer.put("operators", JSONArray.fromObject(metaDatum.getSupportedOperators()));

                // Only the power-state field receives a list; it uses the same lowercased-label
                // mapping as the main variant.
                if (metaDatum.getFieldName().equals(BuiltInDiscoveryMetaData.POWER_STATE.name())) {
					buffer.put("list", powerStateList);
				}

                metaData.add(buffer);
			}
		}

		JSONObject operatorsJson = new JSONObject();
		for (CriterionOperator operator : CriterionOperator.values()) {
			operatorsJson.put(operator.name(), m_messageSource.getMessage(operator.name(), null, locale));
		}

		final JSONArray criteriaTypesJson = transformCriteriaTypesToJson(criteriaTypes, locale);

		JSONObject operation = new JSONObject();
		operation.put("discoveryConfigs", discoveryConfigs);
		operation.put("metadata", metaData);
		operation.put("operators", operatorsJson);
        operation.put("critTypes", criteriaTypesJson);
		return operation;
	}

	/**
	 * Returns one fieldName/displayName object per type, in input order; an empty array gives an
	 * empty result, and a null array throws.
	 */
	private JSONArray transformCriteriaTypesToJson(String[] criteriaTypes, Locale locale) {
		final JSONArray criteriaTypesJson = new JSONArray();
		for (String criteriaType : criteriaTypes) {
			final JSONObject criteriaTypeJson = new JSONObject();
			criteriaTypeJson.put("fieldName", criteriaType);
			criteriaTypeJson.put("displayName", m_messageSource.getMessage(criteriaType, null, locale));
			criteriaTypesJson.add(criteriaTypeJson);
		}
		return criteriaTypesJson;
	}

	/**
	 * Normally called by Spring before the bean is used.
	 */
	public void setMessageSource(MessageSource messageSource) {
		m_messageSource = messageSource;
	}

	/**
	 * The id is written through toString(), matching the keys of the config maps built above.
	 */
	private JSONObject transformDiscoveryConfigToJson(DiscoveryConfig config) {
		JSONObject json = new JSONObject();
		json.put("name", config.getName());
		json.put("id", config.getConfigID().toString());
		json.put("type", config.getType());
		return json;
	}

	/**
	 * dynamic is always true; searchCriteria is added only when the tag has criteria.
	 */
	public JsonNode marshalTag(Tag tag) {
		SearchCriteria searchCriteria = tag.getSearchCriteria();
		JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
		ObjectNode tagJson = jsonNodeFactory.objectNode();
		if (null != tag.getSearchCriteria()) {
			tagJson.set("searchCriteria", searchCriteria.getJson());
		}
		tagJson.put("name", tag.getName());
		tagJson.put("dynamic", true);
		return tagJson;
	}

	/**
	 * AWS discovery variant: same structure as the discovery-config variant, with option lists for
	 * region, instance type and instance state.
	 */
	public JSONObject marshalCriteriaInfo(BuiltInDiscoveryMetaDataAWS[] discoveryMetaData,
			CriterionOperator[] operators, String[] criteriaTypes, Map<String, Collection<?>> optionValues,
			Locale locale) {
		final List<JSONObject> discoveryConfigs = new ArrayList<JSONObject>();

		// Looks up and matches the config field by BuiltInDiscoveryMetaData's DISCOVERY_CONFIG
		// name, so the AWS metadata must use that same field name for configs to be listed.
		final Collection<DiscoveryConfig> selectCollection = (Collection<DiscoveryConfig>) optionValues.get(BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name());
		final Map<String, DiscoveryConfig> discoveryConfigList = new TreeMap<String, DiscoveryConfig>();
		for (DiscoveryConfig config : selectCollection) {
			discoveryConfigList.put(config.getConfigID().toString(), config);
		}

		final List<JSONObject> metaData = new ArrayList<JSONObject>();

        // Sort the AWS instance regions
        final SortedMap<String, String> regionList = new TreeMap<>();
        // Regions map from name to name, so the list is just the region names in sorted order.
        for (AWSRegion region : AWSRegion.values()) {
            final String name = region.getName();
            regionList.put(name, name);
        }

        // Don't bother internationalizing the instance types
		final SortedMap<String, String> instanceTypeList = new TreeMap<>();
        for (InstanceType type : InstanceType.values()) {
	        final String name = type.toString();
	        instanceTypeList.put(name, name);
        }

        final SortedMap<String, String> instanceStateList = new TreeMap<>();
        // Instance states are keyed by translated label and sorted by it; the submitted value
        // stays the untranslated state string.
        for (InstanceStateName state : InstanceStateName.values()) {
	        final String name = state.toString();
	        instanceStateList.put(m_messageSource.getMessage(name, null, locale), name);
        }

        // Each field outside DISCOVERY_CONFIG gets at most one of the three lists, chosen by
        // comparing its name with the AWS enum names.
        for (IMetaData metaDatum : discoveryMetaData) {
			if (metaDatum.getFieldName().equals(BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name())) {
				discoveryConfigList.keySet().forEach(configId -> discoveryConfigs.add(transformDiscoveryConfigToJson(discoveryConfigList.get(configId))));
			} else {
				JSONObject buffer = JSONObject.fromObject(metaDatum);
				buffer.put("fieldName", metaDatum.getFieldName());
				buffer.put("type", metaDatum.getType());
				buffer.put("supportedOperators", metaDatum.getSupportedOperators());
				buffer.put("displayName", m_messageSource.getMessage(metaDatum.getFieldName(), null, locale));
				buffer.put("operators", JSONArray.fromObject(metaDatum.getSupportedOperators()));
				final String fieldName = metaDatum.getFieldName();
				if (fieldName.equals(BuiltInDiscoveryMetaDataAWS.INSTANCE_STATE.name())) {
					buffer.put("list", instanceStateList);
				} else if (fieldName.equals(BuiltInDiscoveryMetaDataAWS.INSTANCE_TYPE.name())) {
					buffer.put("list", instanceTypeList);
				} else if (fieldName.equals(BuiltInDiscoveryMetaDataAWS.REGION.name())) {
					buffer.put("list", regionList);
				}

				metaData.add(buffer);
			}
		}

		JSONObject operatorsJson = new JSONObject();
		for (CriterionOperator operator : CriterionOperator.values()) {
			operatorsJson.put(operator.name(), m_messageSource.getMessage(operator.name(), null, locale));
		}

		final JSONArray criteriaTypesJson = transformCriteriaTypesToJson(criteriaTypes, locale);

		// Has the same keys as the discovery-config variant, with discoveryConfigs empty when no
		// DISCOVERY_CONFIG field was listed.
		JSONObject operation = new JSONObject();
		operation.put("discoveryConfigs", discoveryConfigs);
		operation.put("metadata", metaData);
		operation.put("operators", operatorsJson);
        operation.put("critTypes", criteriaTypesJson);
		return operation;
	}
}
