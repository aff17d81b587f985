/*
 * Finds sites that were marked for deletion but not fully removed, and resumes their deletion.
 * test() reads the marked IDs from the site repository into the result. fix() removes each site
 * and then clears its mark, logging a failure and moving on to the next site. Both collaborators
 * are injected through setters and must be set before use.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.site.SiteRepository;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DeletedSitesConsistencyTest implements IDiagTest<DeletedSitesResult>
{
    private ISiloIDProvider m_siloIDProvider;
    private SiteRepository m_siteRepository;

    @Override
    public String getDescription() {
        return "Deleted Sites Consistency";
    }

    @Override
    public DeletedSitesResult test() throws DiagnosticsException {
        DeletedSitesResult result = new DeletedSitesResult(this);
        // Defaults to code 1 and is raised to 2 only when partial deletions exist.
        result.setResult(1);

        Text text = null;
        ListItem listItem = null;
        UnorderedList list = null;
        Paragraph para = null;
        Set<SiteID> partialDeletions = m_siteRepository.getSitesMarkedForDeletion();
        if (partialDeletions.size() == 0) {
            para = new Paragraph();
            para.addChild(new Text("There are no partially deleted sites."));
            result.setInfo(para);
        } else {
            list = new UnorderedList();
            result.setResult(2);
            result.setInfo(list);
            for (SiteID siteID : partialDeletions) {
                text = new Text("Site with id " + siteID + " was not completely deleted.");
                listItem = new ListItem();
                listItem.addChild(text);
                list.addChild(listItem);
                result.addSite(siteID);
            }
        }

        return result;
    }

    @Override
    public void fix(DeletedSitesResult result) {
        List<SiteID> sites = result.getSites();
        for (SiteID siteID : sites) {
            LoggerConstants.DEFAULT_LOGGER.info("Partially deleted site {} was found in silo \"{}\", resuming deletion.", siteID, m_siloIDProvider.getID());
            try {
                // The site is removed before its mark is cleared. If removal throws, the mark
                // stays and the site is reported again by the next test.
                m_siteRepository.removeSite(siteID);
                m_siteRepository.removeSiteMarkedForDeletion(siteID);
            } catch (Throwable t) {
                // Any Throwable is caught per site and logged at info level, so one failure never
                // stops the loop and fix never throws.
                LoggerConstants.DEFAULT_LOGGER.info("Could not delete site {} from silo {}", siteID, m_siloIDProvider.getID(), t);
            }
        }
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo id provider cannot be null.");
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository cannot be null.");
    }
}
