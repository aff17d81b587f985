/*
 * Immutable record of an asset collection: its numeric id, a dynamic flag, and its kind, which is
 * parsed case-insensitively from a string against the enum constant names; any other string
 * throws.
 */
package com.belbeno.nexpose.risk;

public class AssetCollection {
	public final int id;
	public final AssetCollectionType type;
	public final boolean dynamic;
	
	public AssetCollection(int id, String type, boolean dynamic) {
		this.id = id;
		this.dynamic = dynamic;
		// For example "site", "Site" or "SITE" all give SITE, and a null type throws
		// NullPointerException here.
		if (type.equalsIgnoreCase(AssetCollectionType.GROUP.name())) {
			this.type = AssetCollectionType.GROUP;
		}
		else if (type.equalsIgnoreCase(AssetCollectionType.SITE.name())) {
			this.type = AssetCollectionType.SITE;
		}
		else if (type.equalsIgnoreCase(AssetCollectionType.TAGGED_SEARCH_CRITERIA.name())){
			this.type = AssetCollectionType.TAGGED_SEARCH_CRITERIA;
		}
		else {
			throw new IllegalArgumentException("Invalid asset collection type, must be one of the following: group, site or tagged_search_criteria.");
		}
	}
	
	public enum AssetCollectionType {
		SITE,
		GROUP,
		TAGGED_SEARCH_CRITERIA
	}
}
