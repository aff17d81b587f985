/*
 * Records this tag's collected column attributes in the configuration's list of added columns,
 * once the inherited tag handling has run the body.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

public final class DynTableAddColumn extends DynTableColumnFormatTagSupport {

  public DynTableAddColumn() {
    super();
  }

  @Override
  protected void storeFormattedColumnAttributes(DynTableConfiguration dynTableRendererConfig, 
                                                DynTableConfiguration.FormattedColumnAttributes dynTableAttributes) {
    dynTableRendererConfig.addAddColumnAttributes(dynTableAttributes);
  }
}
