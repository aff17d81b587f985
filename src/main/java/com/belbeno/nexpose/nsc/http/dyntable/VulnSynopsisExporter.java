/*
 * Writes a 22-column DynTable of vulnerability synopses, including details of each row's first
 * vulnerability exception. Both export overloads share the same steps: writePreamble opens the
 * table and the Data element, a loop hands each synopsis to processVulnSynopsis, and the caller
 * then closes Data and DynTable and flushes. The overloads differ only in where the synopses come
 * from, either per-asset results or a filter query.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.datastore.filter.FilterCriteria;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.nexpose.vuln.VulnerabilitySynopsis;

import java.io.IOException;
import java.util.List;

public class VulnSynopsisExporter {

    /**
     * criteriaId is wrapped as an AssetID, and excludeHidden is passed to the service unchanged to
     * choose which results come back.
     */
    public void export(BufferedFormattedWriter bw, String tableID, long criteriaId, boolean excludeHidden) throws IOException, VulnerabilityServiceException {

        // writePreamble //

        this.writePreamble(bw, tableID);

        VulnerabilityService vs = NexsharedAvoidUsingMeBeanProvider
                .getVulnerabilityService();
        // The site service is fetched once and shared by all rows, where it fills the SiteAccess
        // cell.
        SiteService siteSvc = NexsharedAvoidUsingMeBeanProvider.getSiteService();

        // The unchecked cast through the raw List means a wrong element type shows up only as a
        // ClassCastException in the loop.
        List<VulnerabilitySynopsis> vulnResList = (List<VulnerabilitySynopsis>) (List) vs
                .getVulnerabilityResults(new AssetID(criteriaId), excludeHidden);

        for (VulnerabilitySynopsis vulnResult : vulnResList) {
            processVulnSynopsis(bw, vulnResult, siteSvc);
        }
        // writeFooter //

        bw.write("</Data>");
        // The Data element was opened by writePreamble, so these closing tags must follow the
        // rows.
        bw.write("</DynTable>");
        bw.flush();
    }

    /**
     * Same table as the asset overload, but the rows come from a filter-criteria query over the
     * vulnerability service.
     */
    public void export(BufferedFormattedWriter bw, String tableID, FilterCriteria fc) throws IOException, VulnerabilityServiceException {

        this.writePreamble(bw, tableID);

        VulnerabilityService vs = NexsharedAvoidUsingMeBeanProvider
                .getVulnerabilityService();
        SiteService siteSvc = NexsharedAvoidUsingMeBeanProvider.getSiteService();

        List<VulnerabilitySynopsis> vulnSynList = (List<VulnerabilitySynopsis>) (List) vs
                .getVulnerabilitySynopsis(new PageCriteria(Integer.MAX_VALUE, 0L), fc).getContent();

        for (VulnerabilitySynopsis vulnerabilitySynopsis : vulnSynList) {
            processVulnSynopsis(bw, vulnerabilitySynopsis, siteSvc);
        }

        // writeFooter //

        bw.write("</Data>");
        bw.write("</DynTable>");
        bw.flush();
    }

    /**
     * Leaves the Data element open, so every caller must write the rows and then close Data and
     * DynTable.
     */
    protected void writePreamble(BufferedFormattedWriter bw, String tableID) throws IOException {
        bw.write("<DynTable>");
        // cols is 22, and processVulnSynopsis writes exactly 22 cells in the same order as these
        // Column elements; adding a column means changing both places.
        bw.write("<MetaData cols=\"22\" id=\"");
        bw.writeEscaped(tableID);
        bw.write("\">");
        bw
                .write("<Column name=\"Vuln ID\" type=\"number\" hidden=\"true\"/>");
        bw
                .write("<Column name=\"Vulnerability\" type=\"istring\" decorator=\"decorateVulnLink\"/>");
        bw
                .write("<Column name=\"CVSS Base Vector\" type=\"string\" hidden=\"true\"/>");
        bw
                .write("<Column name=\"CVSS Score\" type=\"number\" decorator=\"Rapid7.vulnerabilities.VulnerabilityTables.decorateCVSSScore\"/>");
        bw
                .write("<Column name=\"Risk\" type=\"number\" hidden=\"false\"/>");
        bw.write("<Column name=\"Published On\" type=\"date\"/>");
        bw.write("<Column name=\"Modified On\" type=\"date\"/>");
        bw
                .write("<Column name=\"Severity\" type=\"number\" decorator=\"decorateVulnSeverity\"/>");
        bw.write("<Column name=\"Instances\" type=\"number\"/>");
        bw.write("<Column name=\"ExploitSource\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"MalwareSource\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"State\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"ReviewUserName\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"ReviewDate\" type=\"date\" hidden=\"true\"/>");
        bw.write("<Column name=\"SubmitUserName\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"SubmitDate\" type=\"date\" hidden=\"true\"/>");
        bw.write("<Column name=\"VulnExceptionID\" type=\"number\" hidden=\"true\"/>");
        bw.write("<Column name=\"Scope\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Reason\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"SubmitDesc\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"ReviewDesc\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"SiteAccess\" type=\"string\" hidden=\"true\"/>");
        bw.write("</MetaData>");
        bw.write("<Data>");

    }

    /**
     * Writes one row for a synopsis. The exception fields keep sentinel values when the synopsis
     * has no exception, and those sentinels give empty cells.
     */
    private void processVulnSynopsis(BufferedFormattedWriter bw,
            VulnerabilitySynopsis vulnSyn, SiteService siteSvc) throws IOException {

        final String vulnAttackVector = vulnSyn.getCVSSBase();
        final double cvssScore = vulnSyn.getCVSSScore();
        final long publish = vulnSyn.getPublishedDate();
        final long modified = vulnSyn.getModifiedDate();
        // A malware count above zero gives true, so a count of 3 writes "true" and a count of 0
        // writes "false" in the MalwareSource cell.
        final Boolean hasMalware = vulnSyn.getMalwareCount() > 0;
        final String exploit = vulnSyn.getMainExploit();
        // A char value of 0, a long or int value of -1, or a null reference each mean "no
        // exception value" and are checked below before anything is written.
        char state = 0;
        String reviewUserName = null;
        long reviewDate = -1;
        long submitDate = -1;
        int vulnExpId = -1;
        String submitUserName = null;
        char scope = 0;
        char reason = 0;
        String reviewDesc = null;
        String submitDesc = null;
        Long assetId = null;

        List<VulnerabilityException> vulnExceptions = vulnSyn.getVulnExceptions();
        // Only the first exception in the list is shown; any others are ignored in this table.
        if (vulnExceptions != null && !vulnExceptions.isEmpty()) {
            VulnerabilityException vulnExp = vulnExceptions.get(0);
            state = vulnExp.getState().getCode();
            reviewUserName = vulnExp.getReviewUserName();
            reviewDate = vulnExp.getReviewTimeStamp();
            submitDate = vulnExp.getSubmitTimeStamp();
            // The exception ID is unboxed from Integer, so a positive value fills VulnExceptionID
            // and the -1 default leaves the cell empty.
            vulnExpId = (Integer) vulnExp.getVulnerabilityExceptionID().getID();
            submitUserName = vulnExp.getSubmitUserName();
            scope = vulnExp.getScope().getCode();
            reason = vulnExp.getReason().getCode();
            submitDesc = vulnExp.getSubmitReasonDesc();
            reviewDesc = vulnExp.getReviewReasonDesc();
            // An asset ID is set only for an exception tied to an asset, and only then is the
            // SiteAccess cell filled.
            if (vulnExp.getAssetID() != null) {
                assetId = (Long) vulnExp.getAssetID().getID();
            }
        }

        bw.write("\n<tr><td>");
        bw.write(vulnSyn.getVulnID().getID().toString());
        bw.write("</td><td>");
        bw.writeEscaped(vulnSyn.getTitle());
        bw.write("</td><td>");

        if (vulnAttackVector != null) {
            bw.writeEscaped(vulnAttackVector);
        }

        bw.write("</td><td>");

        // The score is written only when a base vector exists, so a synopsis with no vector shows
        // an empty score instead of a default score.
        if (vulnAttackVector != null) {
            bw.write(Double.toString(cvssScore));
        }

        bw.write("</td><td>");

        // Risk is written as a Float string, for example 512.5, to fill the number-typed Risk
        // column.
        bw.write(Float.toString(vulnSyn.getRiskScore()));
        bw.write("</td><td>");
        bw.write(Long.toString(publish));
        bw.write("</td><td>");
        bw.write(Long.toString(modified));
        bw.write("</td><td>");
        bw.write(Short.toString(vulnSyn.getSeverity()));
        bw.write("</td><td>");
        bw.write(Integer.toString(vulnSyn.getVulnInstanceCount()));
        bw.write("</td><td>");
        bw.writeEscaped(exploit);
        bw.write("</td><td>");
        bw.writeEscaped(hasMalware.toString());
        bw.write("</td><td>");

        // A code of 0 means no exception state, so the cell stays empty; otherwise the single code
        // character is written.
        if (state > 0) {
            bw.write(Character.toString(state));
        }

        bw.write("</td><td>");

        if (reviewUserName != null) {
            bw.writeEscaped(reviewUserName);
        }

        bw.write("</td><td>");

        // The -1 default fails this check, so with no exception the ReviewDate cell is empty; the
        // same holds for SubmitDate below.
        if (reviewDate > 0) {
            bw.write(Long.toString(reviewDate));
        }

        bw.write("</td><td>");

        if (submitUserName != null) {
            bw.writeEscaped(submitUserName);
        }

        bw.write("</td><td>");

        if (submitDate > 0) {
            bw.write(Long.toString(submitDate));
        }

        bw.write("</td><td>");

        // The int ID is widened to long for formatting, so an ID of 42 writes "42".
        if (vulnExpId > 0) {
            bw.write(Long.toString(vulnExpId));
        }

        bw.write("</td><td>");

        if (scope > 0) {
            bw.write(Character.toString(scope));
        }

        bw.write("</td><td>");

        if (reason > 0) {
            bw.write(Character.toString(reason));
        }

        bw.write("</td><td>");

        if (submitDesc != null) {
            bw.writeEscaped(submitDesc);
        }

        bw.write("</td><td>");

        if (reviewDesc != null) {
            bw.writeEscaped(reviewDesc);
        }

        bw.write("</td><td>");

        if (assetId != null) {
            // SiteAccess is "true" when the site service returns a non-empty result for the
            // exception's asset, and "false" when it returns an empty one.
            bw.writeEscaped(Boolean.toString(!siteSvc.getSite(new AssetID(assetId)).isEmpty()));
        }

        bw.write("</td></tr>");

    }

}
