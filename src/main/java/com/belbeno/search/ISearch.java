package com.belbeno.search;

import java.util.Collection;

/**
 * A named search: what it finds must meet all its mandatory constraints; its optional constraints
 * are applied where the searching service supports them.
 */
public interface ISearch
{
   String getName();

   Collection<ISearchConstraint> getMandatoryConstraints();

   Collection<ISearchConstraint> getOptionalConstraints();
}
