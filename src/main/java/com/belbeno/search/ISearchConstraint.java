package com.belbeno.search;

/**
 * A condition on what a search finds, or on how much of it.
 */
public interface ISearchConstraint
{
}
