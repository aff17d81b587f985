package com.belbeno.handlers.plugin.oval.definitions;

import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The criteria of an OVAL definition, as a test of a check: the OVAL tests that they combine and
 * the definitions that they extend.
 *
 * @param <T> the type of the OVAL tests
 */
public class OvalCriteria<T extends OvalTest> implements IExportableOvalTest
{
   private final List<T> m_tests;
   private final List<String> m_externalDefinitionReferences;

   public OvalCriteria(List<T> tests, List<String> externalDefinitionReferences)
   {
      m_tests = new ArrayList<>(tests);
      m_externalDefinitionReferences = Collections.unmodifiableList(new ArrayList<>(externalDefinitionReferences));
   }

   @Override
   public List<OvalTest> getTests()
   {
      return Collections.<OvalTest>unmodifiableList(m_tests);
   }

   @Override
   public List<String> getExternalDefinitionReferences()
   {
      return m_externalDefinitionReferences;
   }
}
