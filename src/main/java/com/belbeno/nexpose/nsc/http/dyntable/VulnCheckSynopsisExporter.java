/*
 * Writes a seven-column DynTable of vulnerability checks, one row per check. The first export
 * picks one of three row sources: full-text search results when search criteria are given, else
 * the checks of one vulnerability ID, else every check the check manager knows by resource name.
 * Each path ends in the five-argument export, which formats one row and looks up the check's
 * sorted type names. processVulnerabilitySynopsis links search results to that row writer.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.google.common.collect.Lists;
import com.belbeno.framework.plugin.vulnck.VulnerabilityCheck;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.nexpose.vuln.VulnerabilitySynopsis;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class VulnCheckSynopsisExporter {

    /**
     * Search criteria take precedence, so when ftsc is non-null the id argument is ignored, and
     * only when both are null are all checks exported.
     */
    public void export(BufferedFormattedWriter bw, String tableID,
            VulnerabilityNaturalID id, FTSearchCriteria ftsc) throws IOException, VulnerabilityServiceException {

        bw.write("<DynTable>");
        // The seven declared columns match the seven td cells written by the five-argument export.
        bw.write("<MetaData cols=\"7\" id=\"");
        bw.writeEscaped(tableID);
        bw.write("\">");
        bw.write("<Column name=\"Vuln Check ID\" type=\"istring\" hidden=\"false\"/>");
        bw.write("<Column name=\"Vuln ID\" type=\"istring\" hidden=\"true\"/>");
        bw.write("<Column name=\"Vulnerability\" type=\"istring\" decorator=\"decorateVulnLink\"/>");
        bw.write("<Column name=\"OS Affected\" type=\"istring\"/>");
        bw.write("<Column name=\"Severity\" type=\"number\"/>");
        bw.write("<Column name=\"Category\" type=\"string\"/>");
        bw.write("<Column name=\"Check Type\" type=\"string\"/>");
        bw.write("</MetaData>");
        bw.write("<Data>");
        if (ftsc != null) {
            VulnerabilityService vs = NexsharedAvoidUsingMeBeanProvider
                    .getVulnerabilityService();
            // The double cast through the raw List is unchecked, so a content element of another
            // type would only fail with a ClassCastException inside the loop.
            List<VulnerabilitySynopsis> vulnSynList = (List<VulnerabilitySynopsis>) (List) vs
                    .getVulnerabilitySynopsis(new PageCriteria(Integer.MAX_VALUE, 0L), ftsc).getContent();
            for (VulnerabilitySynopsis vulnerabilitySynopsis : vulnSynList) {
                processVulnerabilitySynopsis(bw, vulnerabilitySynopsis);
            }

        } else if (id != null) {
            IContentServiceRegistry cs = NexsharedAvoidUsingMeBeanProvider
                    .getContentServiceRegistry();
            VulnerabilityManager vm = cs.getVulnerabilityManager();
            VulnerabilityCheckManager vcm = cs.getVulnerabilityCheckManager();
            // If the vulnerability is not found, the table is closed with no rows and nothing is
            // logged.
            Vulnerability vulnerability = vm.getVulnerability(id);
            if (vulnerability != null) {
                Iterator<VulnerabilityCheckID> checks = vcm.getChecksForVulnerability(id);
                while (checks.hasNext()) {
                    VulnerabilityCheck check = vcm.getVulnerabilityCheck(checks.next());
                    // Every check of this vulnerability shares the same name and severity, which
                    // come from the vulnerability manager.
                    export(bw, check, id, vulnerability.getName(), vulnerability.getVulnerabilitySeverity());
                }
            }
        } else {
            IContentServiceRegistry cs = NexsharedAvoidUsingMeBeanProvider
                    .getContentServiceRegistry();
            VulnerabilityManager vm = cs.getVulnerabilityManager();
            VulnerabilityCheckManager vcm = cs.getVulnerabilityCheckManager();
            // Each resource name is treated as a check ID, so every check the manager knows is
            // visited.
            Iterator<String> vulnCheckNames = vcm.getResourceNames();
            while (vulnCheckNames.hasNext()) {
                VulnerabilityCheck check = vcm.getVulnerabilityCheck(new VulnerabilityCheckID(vulnCheckNames.next()));
                VulnerabilityNaturalID vulnerabilityID = check.getVulnerabilityID();
                Vulnerability vulnerability = vm.getVulnerability(vulnerabilityID);
                // Checks whose vulnerability is missing are logged and skipped, so one bad check
                // does not stop the table.
                if (vulnerability != null) {
                    export(bw, check, vulnerabilityID, vulnerability.getName(), vulnerability.getVulnerabilitySeverity());
                } else {
                    LoggerConstants.DEFAULT_LOGGER.error("Failed to load vuln: {}", vulnerabilityID);
                }
            }
        }
        bw.write("</Data>");
        bw.write("</DynTable>");
        bw.flush();
    }

    /**
     * Writes one row for a check, using the caller's vulnerability ID, name and severity. A null
     * check is logged and skipped, so no half-written row breaks the table.
     */
    public void export(BufferedFormattedWriter bw, VulnerabilityCheck check, VulnerabilityNaturalID vulnNaturalId, String vulnName, int vulnSeverity) throws IOException {
        if (check == null) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to load check for vuln: {}", vulnNaturalId);
            return;
        }
        VulnerabilityCheckManager vcm = NexsharedAvoidUsingMeBeanProvider
                .getContentServiceRegistry().getVulnerabilityCheckManager();
        // The ID is cast through Object to VulnerabilityCheckID because getID's declared type does
        // not allow a direct cast.
        VulnerabilityCheckID checkId = (VulnerabilityCheckID) (Object) check.getID();
        List<String> checkTypes = Lists
                .newArrayList(vcm.getVulnerabilityCheckTypes(checkId));
        // Sorting with a null comparator uses natural String order, so the types "remote" and
        // "local" come out as "local, remote", which keeps the Category cell stable between runs.
        checkTypes.sort(null);
        String checkTypesJoined = checkTypes.stream().collect(Collectors.joining(", "));
        bw.write("\n<tr>");
        bw.write("<td>");
        bw.writeEscaped((String) checkId.getID());
        bw.write("</td><td>");
        bw.writeEscaped((String) vulnNaturalId.getID());
        bw.write("</td><td>");
        bw.writeEscaped(vulnName);
        bw.write("</td><td>");
        bw.write("All");
        bw.write("</td><td>");
        // Severity is written as a plain decimal to fit the number-typed Severity column.
        bw.write(Integer.toString(vulnSeverity));
        bw.write("</td><td>");
        bw.writeEscaped(checkTypesJoined);
        bw.write("</td><td>");
        bw.write(check.isSafe() ? "Safe Check" : "Unsafe Exploit");
        bw.write("</td>");
        bw.write("</tr>");
    }

    /**
     * Exports the checks of one search result, taking the title and severity from the synopsis
     * instead of the vulnerability manager. An IOException becomes a RuntimeException with a
     * message, so the for loop in export does not have to handle a checked exception.
     */
    private void processVulnerabilitySynopsis(BufferedFormattedWriter bw,
            VulnerabilitySynopsis vulnSyn) {
        try {
            VulnerabilityCheckManager vcm = NexsharedAvoidUsingMeBeanProvider
                    .getContentServiceRegistry().getVulnerabilityCheckManager();
            Iterator<VulnerabilityCheckID> checks = vcm.getChecksForVulnerability(vulnSyn
                    .getNexVulnID());
            while (checks.hasNext()) {
                VulnerabilityCheck check = vcm.getVulnerabilityCheck(checks.next());
                export(bw, check, vulnSyn.getNexVulnID(), vulnSyn.getTitle(), vulnSyn.getSeverity());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failure processing vulnerability.", e);
        }
    }

}
