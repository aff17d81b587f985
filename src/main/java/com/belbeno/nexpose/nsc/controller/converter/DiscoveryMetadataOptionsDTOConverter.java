package com.belbeno.nexpose.nsc.controller.converter;

import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.InstanceType;
import com.belbeno.nex.domain.discovery.aws.AWSRegion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataAWS;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataDHCP;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataSONAR;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.vmware.VMPowerState;
import com.belbeno.nexpose.nsc.controller.dto.discovery.DiscoveryConfigurationOptionDTO;
import com.belbeno.nexpose.nsc.controller.dto.discovery.DiscoveryMetadataDTO;
import com.belbeno.nexpose.nsc.controller.dto.discovery.DiscoveryMetadataOptionsDTO;
import com.belbeno.nexpose.nsc.controller.dto.discovery.MetadataFieldDTO;
import com.belbeno.nexpose.nsc.controller.dto.entity.OperatorDTO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Builds the options of the discovery search UI: the discovery connections, the operators, and for
 * each discovery type the fields that its search tests, with their localized labels and, for the
 * enumerated fields, the values to choose from. Labels come from the message source, keyed by the
 * field, operator or value name, as in the SearchCriteriaAssembler.
 */
public class DiscoveryMetadataOptionsDTOConverter {
    private MessageSource m_messageSource;

    public void setMessageSource(MessageSource messageSource) {
        m_messageSource = messageSource;
    }

    /**
     * @param configs the discovery connections to offer, or null for none.
     */
    public DiscoveryMetadataOptionsDTO convert(Collection<DiscoveryConfig> configs, Locale locale) {
        DiscoveryMetadataOptionsDTO options = new DiscoveryMetadataOptionsDTO();
        if (configs != null) {
            for (DiscoveryConfig config : configs) {
                options.addDiscoveryConfiguration(new DiscoveryConfigurationOptionDTO(config.getConfigID().toString(),
                    config.getName(), config.getType() == null ? null : config.getType().name()));
            }
        }
        for (String criteriaType : SearchCriteria.VALID_OPERATORS) {
            options.getMatchingCriteriaOperators().add(new OperatorDTO(criteriaType, getMessage(criteriaType, locale)));
        }
        for (CriterionOperator operator : CriterionOperator.values()) {
            options.getFieldOperators().add(new OperatorDTO(operator.name(), getMessage(operator.name(), locale)));
        }
        for (DiscoveryType type : DiscoveryType.values()) {
            IMetaData[] fields = getMetaData(type);
            DiscoveryMetadataDTO metadata = new DiscoveryMetadataDTO();
            for (IMetaData field : fields) {
                metadata.addMetadataField(toField(field, configs, locale));
            }
            options.addMetada(type, metadata);
        }
        return options;
    }

    private IMetaData[] getMetaData(DiscoveryType type) {
        switch (type) {
            case VSPHERE:
                return BuiltInDiscoveryMetaData.values();
            case AWS:
                return BuiltInDiscoveryMetaDataAWS.values();
            case DHCP_SERVICE:
                return BuiltInDiscoveryMetaDataDHCP.values();
            case SONAR:
                return BuiltInDiscoveryMetaDataSONAR.values();
            default:
                return BuiltInDiscoveryMetaDataActiveSync.values();
        }
    }

    private MetadataFieldDTO toField(IMetaData metaDatum, Collection<DiscoveryConfig> configs, Locale locale) {
        MetadataFieldDTO field = new MetadataFieldDTO();
        String name = metaDatum.getFieldName();
        field.setFieldName(name);
        field.setDisplayName(getMessage(name, locale));
        field.setType(metaDatum.getType());
        field.setOperators(Arrays.asList(metaDatum.getSupportedOperators()));
        if (BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name().equals(name) && configs != null) {
            for (DiscoveryConfig config : configs) {
                field.addSetOption(config.getConfigID().toString(), config.getName());
            }
        } else if (BuiltInDiscoveryMetaData.POWER_STATE.name().equals(name)) {
            for (VMPowerState state : VMPowerState.values()) {
                field.addSetOption(state.toString(), getMessage(state.toString(), locale).toLowerCase());
            }
        } else if (BuiltInDiscoveryMetaDataAWS.REGION.name().equals(name)) {
            for (AWSRegion region : AWSRegion.values()) {
                field.addSetOption(region.getName(), region.getName());
            }
        } else if (BuiltInDiscoveryMetaDataAWS.INSTANCE_TYPE.name().equals(name)) {
            for (InstanceType instanceType : InstanceType.values()) {
                field.addSetOption(instanceType.toString(), instanceType.toString());
            }
        } else if (BuiltInDiscoveryMetaDataAWS.INSTANCE_STATE.name().equals(name)) {
            for (InstanceStateName state : InstanceStateName.values()) {
                field.addSetOption(state.toString(), getMessage(state.toString(), locale));
            }
        }
        return field;
    }

    private String getMessage(String key, Locale locale) {
        return m_messageSource.getMessage(key, null, key, locale);
    }
}
