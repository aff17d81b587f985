package com.belbeno.nex.domain.search.criteria.metadata;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Finds the searchable fields by name, and lists those that a silo may search.
 */
public final class MetaDataFactory
{
	private static final List<IMetaData[]> ALL_METADATA = Arrays.asList(
		BuiltInMetaData.values(), BuiltInMetaDataInternal.values(), BuiltInDiscoveryMetaData.values(),
		BuiltInDiscoveryMetaDataAWS.values(), BuiltInDiscoveryMetaDataActiveSync.values(),
		BuiltInDiscoveryMetaDataSONAR.values(), BuiltInDiscoveryMetaDataDHCP.values(),
		BuiltInVulnerabilityMetaData.values());

	private MetaDataFactory()
	{
	}

	/**
	 * @param fieldName The name of a field.
	 * @return The field of that name; the asset fields come first.
	 * @throws IllegalArgumentException For an unknown name.
	 */
	public static IMetaData getMetaData(String fieldName)
	{
		for (IMetaData[] metaData : ALL_METADATA)
		{
			for (IMetaData metaDatum : metaData)
			{
				if (metaDatum.getFieldName().equals(fieldName))
					return metaDatum;
			}
		}
		throw new IllegalArgumentException("Unknown search field: " + fieldName);
	}

	/**
	 * @param featureSet The features of the silo.
	 * @param virtualization The option that the virtual asset fields need.
	 * @return The asset fields that the silo may search: the virtual asset fields only where the
	 *         option is licensed.
	 */
	public static Collection<IMetaData> metadataValues(IFeatureSet<?> featureSet, LicensedOption virtualization)
	{
		List<IMetaData> result = new ArrayList<>();
		boolean virtual = featureSet.isLicensedOption(virtualization);
		for (BuiltInMetaData metaData : BuiltInMetaData.values())
		{
			if (virtual || !metaData.name().startsWith("VASSET_"))
				result.add(metaData);
		}
		return result;
	}
}
