package com.belbeno.handlers.plugin.oval.collector;

import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalTest;

import java.util.List;

/**
 * A test of a check whose OVAL tests and results can be exported.
 */
public interface IExportableOvalTest extends ITest
{
   /**
    * @return the OVAL tests that it runs.
    */
   List<OvalTest> getTests();

   /**
    * @return the IDs of the OVAL definitions that it extends.
    */
   List<String> getExternalDefinitionReferences();
}
