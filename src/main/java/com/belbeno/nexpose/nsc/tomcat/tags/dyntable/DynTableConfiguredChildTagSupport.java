/*
 * Base for tags that must sit directly inside a loader tag: doTag runs the common setup, checks
 * the parent and passes the loader's configuration to the subclass hook.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspTag;

public abstract class DynTableConfiguredChildTagSupport extends NexTagSupport {

  /**
   * Final, so every subclass keeps the setup and parent check ahead of its own work.
   */
  public final void doTag() throws IOException, JspException {
    setup();
    JspTag parent = getParent();
    if (!(parent instanceof DynTableLoader)) {
      throw new JspTagException("Tag cannot be used in this context.");
    }

    doDynTableConfiguredTag(((DynTableLoader)parent).getDynTableConfig());
  }

  protected abstract void doDynTableConfiguredTag(DynTableConfiguration dynTableRendererConfig) 
      throws IOException, JspException;
}
