/*
 * Column tag whose collected attributes, after its body has run, are appended to the
 * configuration's list of inserted columns in tag order.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

public final class DynTableInsertColumn extends DynTableColumnFormatTagSupport {

  public DynTableInsertColumn() {
    super();
  }

  @Override
  protected void storeFormattedColumnAttributes(DynTableConfiguration dynTableRendererConfig, 
                                                DynTableConfiguration.FormattedColumnAttributes dynTableAttributes) {
    dynTableRendererConfig.addInsertColumnAttributes(dynTableAttributes);
  }
}
