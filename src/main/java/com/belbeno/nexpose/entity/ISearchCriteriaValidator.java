package com.belbeno.nexpose.entity;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.AssetCollectionID;

/**
 * Checks the search criteria of a dynamic asset collection before the collection is refreshed.
 * A validator rejects criteria by throwing an unchecked exception.
 */
public interface ISearchCriteriaValidator
{
    void validateSearchCriteria(AssetCollectionID collectionID, SearchCriteria criteria);
}
