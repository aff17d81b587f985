/*
 * Tag nested in a loader tag that sets its parameter collection as the configuration's single div
 * attributes, replacing any set stored by an earlier such tag.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;

public final class DynTableDivAttributes 
    extends DynTableParameterizedChildTagSupport<DynTableConfiguration.ParameterizedTableAttributes> {

  public DynTableDivAttributes() {
    super(new DynTableConfiguration.ParameterizedTableAttributes());
  }

  @Override
  public void doDynTableConfiguredTag(DynTableConfiguration dynTableRendererConfig) 
      throws IOException {

    dynTableRendererConfig.setDivAttributes(m_dynTableAttributes);
  }
}
