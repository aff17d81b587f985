package com.belbeno.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A named search with one mandatory constraint and any optional ones.
 */
public class Search implements ISearch
{
   private final String m_name;
   private final List<ISearchConstraint> m_mandatoryConstraints = new ArrayList<>();
   private final List<ISearchConstraint> m_optionalConstraints = new ArrayList<>();

   public Search(ISearchConstraint mandatoryConstraint, String name)
   {
      if (mandatoryConstraint == null)
         throw new IllegalArgumentException("The search constraint cannot be null.");
      m_mandatoryConstraints.add(mandatoryConstraint);
      m_name = name;
   }

   public void addOptionalConstraint(ISearchConstraint constraint)
   {
      m_optionalConstraints.add(constraint);
   }

   @Override
   public String getName()
   {
      return m_name;
   }

   @Override
   public Collection<ISearchConstraint> getMandatoryConstraints()
   {
      return Collections.unmodifiableList(m_mandatoryConstraints);
   }

   @Override
   public Collection<ISearchConstraint> getOptionalConstraints()
   {
      return Collections.unmodifiableList(m_optionalConstraints);
   }

   @Override
   public String toString()
   {
      return "Search " + m_name + " " + m_mandatoryConstraints + " " + m_optionalConstraints;
   }
}
