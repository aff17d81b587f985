/*
 * Column tag whose collected attributes, including decorators and formatters added by nested tags
 * during its body, go into the configuration's list of customized columns.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

public final class DynTableCustomizeColumn extends DynTableColumnFormatTagSupport {

  public DynTableCustomizeColumn() {
    super();
  }

  @Override
  protected void storeFormattedColumnAttributes(DynTableConfiguration dynTableRendererConfig, 
                                                DynTableConfiguration.FormattedColumnAttributes dynTableAttributes) {
    dynTableRendererConfig.addCustomizeColumnAttributes(dynTableAttributes);
  }
}
