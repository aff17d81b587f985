package com.belbeno.nexpose.domain;

/**
 * Specifies the type of filter, used for grouping filters of the same type when merging their results.
 */
public enum FilterType
{
	/**
	 * Merging unions filters within a type and intersects across types.
	 */
	SITE,
	ASSET_GROUP,
	CUSTOM_TAG,
	LOCATION_TAG,
	OWNER_TAG,
	CRITICALITY_TAG,
}
