package com.belbeno.search;

/**
 * Receives the results of searches.
 */
public interface ISearchListener
{
   void onSearchResult(ISearchService source, ISearch search, ISearchResult result) throws SearchException;
}
