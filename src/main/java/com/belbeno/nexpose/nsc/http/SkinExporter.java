package com.belbeno.nexpose.nsc.http;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.util.StringUtils;

import java.io.IOException;

/**
 * Utility class for exporting the OEM skin to an external nexpose-skin.js file.
 */
public class SkinExporter
{
  /**
   * Writes a script that defines a global NeXposeSkin instance at document.nxp.skin. Its getDomain()
   * returns the OEM domain, or "" when the OEM configuration sets none.
   */
  public void export(BufferedFormattedWriter out, OEMConfig oemConfig) throws IOException
  {
    String domain = oemConfig.getDomain() == null ? "" : oemConfig.getDomain();
    out.write("document.nxp = document.nxp || {};"); out.newLine();
    out.write("document.nxp.skin = new NeXposeSkin();"); out.newLine();
    out.write("function NeXposeSkin ()"); out.newLine();
    out.write("{"); out.newLine();
    out.write("this.domain=\""); out.write(StringUtils.javaScriptEscape(domain)); out.write("\";"); out.newLine();
    out.write("}"); out.newLine();
    out.write("NeXposeSkin.prototype.getDomain = function(){return document.nxp.skin.domain;}"); out.newLine();
    out.flush();
  }
}
