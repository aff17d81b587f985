/*
 * Builds the remediation plan section of a report. initialize loads the localized message
 * templates that every later method formats, so it must run before build. build adds the top-level
 * plan section, which is kept in m_planSec, then an optional filter summary, and then calls
 * createPlans. The per-node processFixes override adds one section per node under m_planSec, so it
 * relies on build having run. That section holds one subsection per sorted group, and describe
 * renders each step with its estimated time, solution text and the vulnerabilities it addresses.
 */
package com.belbeno.nexpose.report;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.doc.Document;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.SolutionUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class RemediationPlan extends BaseRemediationPlan {

    private String m_title;
    private String m_nodeRemediationTitle;
    private String m_nodeRemediationTitleWithNodeName;
    private String m_nodeRemediationIntroSingle;
    private String m_nodeRemediationIntroMultiple;
    private String m_willAddressSingleSingle;
    private String m_willAddressSingleMultiple;
    private String m_willAddressMultiple;
    private String m_singleInstance;
    private String m_multipleInstances;
    private String m_estimatedTime;
    private String m_subPlanTitle;
    private String m_noMatchTitle;
    private String m_noMatchDesc;

    private Section m_planSec;


    @Override
    public String getName() {
        return "Remediation Plan";
    }

    @Override
    public void initialize(ILegacyReportCreationContext context) {

        // Every key below must exist in the bundle, or ResourceBundle.getString throws
        // MissingResourceException.
        ResourceBundle res = context.loadResources("com.belbeno.nexpose.report.RemediationPlan");

        m_title = res.getString("title");
        m_nodeRemediationTitle = res.getString("nodeRemediationTitle");
        m_nodeRemediationTitleWithNodeName = res.getString("nodeRemediationTitleWithNodeName");

        m_nodeRemediationIntroSingle = res.getString("nodeRemediationIntroSingle");
        m_nodeRemediationIntroMultiple = res.getString("nodeRemediationIntroMultiple");
        m_willAddressSingleMultiple = res.getString("willAddressSingleMultiple");
        m_willAddressSingleSingle = res.getString("willAddressSingleSingle");
        m_willAddressMultiple = res.getString("willAddressMultiple");
        m_singleInstance = res.getString("singleInstance");
        m_multipleInstances = res.getString("multipleInstances");
        m_estimatedTime = res.getString("estimatedTime");
        m_subPlanTitle = res.getString("subPlanTitle");

        m_noMatchTitle = res.getString("noMatchTitle");
        m_noMatchDesc = res.getString("noMatchDesc");
        // The no-match text is formatted once here with the product name as its argument, so later
        // uses insert it as finished text.
        m_noMatchDesc = MessageFormat.format(m_noMatchDesc, context.getOEMConfig().getProductName());
    }


    @Override
    public void build(ILegacyReportCreationContext context)
            throws ReportException {

        // When the report is disabled nothing is added and m_planSec stays unset.
        if (disableRemediationReport(context)) {
            return;
        }

        Document doc = context.getMainDoc();
        m_planSec = new Section(m_title, "RemediationPlan");
        m_planSec.setAttribute("class", "remediationPlanTitle");
        doc.addChild(m_planSec);

        // The filter summary is added before createPlans runs, so it comes before every node
        // section.
        if (context.getReportConfig().hasVulnerabilityFilters()) {
            VulnerabilityDetailListing detailsConfig = new VulnerabilityDetailListing();
            detailsConfig.initialize(context);
            m_planSec.addChild(detailsConfig.createVulnerabilityFilterSection(context));
        }

        createPlans(context);
    }

    public String getNoMatchDescResourceValue() {
        return m_noMatchDesc;
    }


    @Override
    protected void processFixes(ILegacyReportCreationContext context, long nodeID, String nodeAddress,
            Map<String, RemediationGroup> fixes,
            Map<String, RemediationGroup> noMatchFixes) throws ReportException {

        String[] hostNameArray = null;

        // If the device-name lookup fails, the error is logged, hostNameArray stays null, and the
        // title falls back to the address-only form.
        if (context.isNodeNameEnabled()) {
            try {
                hostNameArray = context.getDataStoreManager().getDeviceNames(nodeID);
            }
            catch (SQLException e) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load device information for device " + nodeID + ".", e);
            }
        }

        String desc = null;
        Object[] args = null;

        // Only the first device name is used. For example, the args are {nodeAddress,
        // hostNameArray[0]} for the title with the node name, and {nodeAddress} otherwise.
        if (hostNameArray != null && hostNameArray.length > 0 && context.isNodeNameEnabled()) {
            desc = m_nodeRemediationTitleWithNodeName;
            args = new Object[]{ nodeAddress, hostNameArray[0] };
        }
        else {
            desc = m_nodeRemediationTitle;
            args = new Object[]{ nodeAddress };
        }

        // The section id is "remediation_" followed by the node address.
        Section section = new Section(MessageFormat.format(desc, args), "remediation_" + nodeAddress);
        m_planSec.addChild(section);
        // Matched fixes are rendered first, directly in the node section. Unmatched fixes follow
        // under their own titled subsection.
        processFixes(section, fixes, false);
        processFixes(section, noMatchFixes, true);
    }


    /**
     * Adds one subsection per group in fixes. When iseNoMatch is true, the groups are nested under
     * an extra subsection that opens with the no-match description.
     */
    private void processFixes(Section section, Map<String, RemediationGroup> fixes, boolean iseNoMatch) {

        if (iseNoMatch) {
            // An empty no-match map adds nothing, not even the title.
            if (fixes.size() == 0) return;
            Section sub = new Section(m_noMatchTitle);
            section.addChild(sub);
            Paragraph pEx = new Paragraph();
            sub.addChild(pEx);
            pEx.addChild(new Text(m_noMatchDesc));
            section = sub;
        }


        // Groups are rendered in the order sortFixes returns, and steps in each group follow
        // sortSteps.
        List<RemediationGroup> groups = sortFixes(fixes);


        for (RemediationGroup group : groups) {

            String os = group.getAppliesTo();
            Section subSection = null;

            // A group with a null appliesTo gets the fixed title "General". Every other group has
            // its appliesTo value inserted into the sub-plan template.
            if (os == null) {
                subSection = new Section("General");
                section.addChild(subSection);
            }
            else {
                subSection = new Section(MessageFormat.format(m_subPlanTitle, os));
                section.addChild(subSection);
            }

            Paragraph paragraph = new Paragraph();
            subSection.addChild(paragraph);

            int steps = group.getStepCount();
            // Total seconds for the group are turned into text by TimeUtils.hms and passed to the
            // template as argument {1}, with the step count as {0}.
            String estimatedTime = TimeUtils.hms(group.getFixSeconds());

            // The singular template is used only for exactly one step. Zero steps and several
            // steps both use the plural one.
            if (steps == 1) {
                paragraph.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroSingle, new Integer(steps), estimatedTime)));
            }
            else {
                paragraph.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroMultiple, new Integer(steps), estimatedTime)));
            }

            List<RemediationStep> sorted = sortSteps(group);

            for (RemediationStep step : sorted) {
                describe(step, subSection);
            }
        }
    }


    /**
     * Adds a section for one step, titled with the solution summary. It holds the estimated time,
     * the solution details from SolutionUtils, and a paragraph stating which vulnerabilities the
     * step addresses.
     */
    private void describe(RemediationStep step, Section parent) {

        // The solution manager is looked up from the content service registry on every call.
        IVulnerabilitySolutionManager solManager = ((IContentServiceRegistry) ContentServiceRegistryFactory
                .get(IContentServiceRegistry.class)).getVulnerabilitySolutionManager();

        VulnerabilitySolution fix = step.getSolution();
        Section s = new Section(fix.getSummary());
        parent.addChild(s);

        Paragraph p1 = new Paragraph();
        s.addChild(p1);
        p1.addChild(new Text(MessageFormat.format(m_estimatedTime, TimeUtils.hms(step.getFixSeconds()))));

        SolutionUtils.addSolution(solManager, s, fix, true, false, false);

        Paragraph p = new Paragraph();
        s.addChild(p);

        Iterator<Vulnerability> vulns = step.getVulns();
        int n = step.getVulnCount();

        // With one vulnerability, the sentence switches between its singular and multiple-instance
        // forms based on that vulnerability's instance count.
        if (n == 1) {
            Vulnerability vuln = vulns.next();
            n = step.getVulnInstances(vuln);;

            if (n == 1) {
                p.addChild(new Text(MessageFormat.format(m_willAddressSingleSingle, new Integer(n), vuln.getName(), vuln.getID())));
            }
            else if (n > 1) {
                p.addChild(new Text(MessageFormat.format(m_willAddressSingleMultiple, new Integer(n), vuln.getName(), vuln.getID())));
            }
        }
        else if (n > 1) {
            // With several vulnerabilities, each one gets a list item, and their instance counts
            // are summed. For example, counts of 1 and 3 give a total of 4.
            UnorderedList list = new UnorderedList();
            s.addChild(list);

            int tot = 0;

            while (vulns.hasNext()) {

                ListItem li = new ListItem();
                list.addChild(li);
                Vulnerability vuln = vulns.next();
                n = step.getVulnInstances(vuln);

                if (n == 1) {
                    li.addChild(new Text(MessageFormat.format(m_singleInstance, vuln.getName(), vuln.getID())));
                }
                else if (n > 1) {
                    li.addChild(new Text(MessageFormat.format(m_multipleInstances, new Integer(n), vuln.getName(), vuln.getID())));
                }

                tot += n;
            }

            // Paragraph p was added to s before the list, so the total appears above the list even
            // though its text is set last.
            p.addChild(new Text(MessageFormat.format(m_willAddressMultiple, new Integer(tot))));
        }
    }
}
