package com.belbeno.search;

/**
 * Something a search found.
 */
public interface ISearchResult
{
}
