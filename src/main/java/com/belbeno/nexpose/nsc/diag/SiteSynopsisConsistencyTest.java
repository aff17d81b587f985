/*
 * Checks each site's synopsis and sorts problems into sites with no synopsis and sites whose
 * synopsis points at a prior scan, then repairs both groups. test() reads pairs of a site ID and a
 * second value from the site repository. A null second value marks a missing synopsis and anything
 * else an outdated one, and the ID goes into the matching set of the result. fix() inserts
 * synopses for the missing sites, then updates the outdated ones through the site service. Both
 * collaborators are set through setters that reject null.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.site.SiteService;

import java.util.List;
import java.util.Objects;

public class SiteSynopsisConsistencyTest implements IDiagTest<SiteSynopsisResult> {

    private SiteService m_siteService;
    private SiteRepository m_siteRepository;
	
    public void setSiteService(SiteService siteService) {
        m_siteService = Objects.requireNonNull(siteService, "The site service cannot be null.");
    }
    
    public void setSiteRepository(SiteRepository siteRepository) {
        m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository cannot be null.");
    }
    
    @Override
    public String getDescription() 
    {
        return "Site Synopsis Consistency"; 
    }

    @Override
    public SiteSynopsisResult test() throws DiagnosticsException {
    	
    	SiteSynopsisResult result = new SiteSynopsisResult(this);
        Text text = null;
        Paragraph p = null;
        UnorderedList list = null;

        List<? extends Pair<SiteID, ?>> flaggedSites = m_siteRepository.getSiteSynopsisConsistencyResults();
        if (flaggedSites.size() == 0) {
        	result.setResult(1);
            p = new Paragraph();            
            text = new Text("All site synopsis tables appear consistent.");
            p.addChild(text);           
            result.setInfo(p);
        } else {
        	list = new UnorderedList();
        	result.setResult(2);
        	
        	// These counts feed the summary paragraph used when debug logging is off.
        	int missingCount = 0;
        	int outdatedCount = 0;
        	
        	// Each pair lands in exactly one of the two groups, decided only by whether its second
        	// value is null.
        	for (Pair<SiteID, ?> pair : flaggedSites) {
        		// No second element means the site has no synopsis at all
        		if (pair.getB() == null) {
        			text = new Text("Site id " + pair.getA() + " is missing its synopsis.");
        			++missingCount;
        			result.addMissingSiteID(pair.getA());
        		} else {
        			text = new Text("Site id " + pair.getA() + " references a prior scan in synopsis.");
        			++outdatedCount;
        			result.addOutdatedSiteID(pair.getA());
        		}
        		
        		ListItem item = new ListItem();
        		item.addChild(text);
        		list.addChild(item);
        	}
        	
        	// With debug logging on, one line is shown per site; otherwise the summary holds one
        	// line per non-empty group, e.g. two missing and one outdated give "2 sites have
        	// missing synopsis." and "1 sites references prior scan in synopsis."
        	if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
        		result.setInfo(list);
        	} else {
        		p = new Paragraph();
        		
        		if (missingCount > 0)
        			p.addChild(new Text(missingCount + " sites have missing synopsis."));
        		
        		if (outdatedCount > 0)
        			p.addChild(new Text(outdatedCount + " sites references prior scan in synopsis."));
        		
        		result.setInfo(p);
        	}
        }
        
        return result;
    }

    @Override
    public void fix(SiteSynopsisResult result) throws DiagnosticsException {

       
    	LoggerConstants.DEFAULT_LOGGER.info("Starting repair of site synopsis.");
        final long start = System.currentTimeMillis();
        
        try {
        	// Insert runs before update, and both are called even when a set is empty; if the
        	// insert throws, the update is skipped.
        	m_siteService.insertSynopsis(result.getMissingSiteIDs());
            m_siteService.updateSynopsis(result.getOutdatedSiteIDs());

            // The finished message with elapsed time is logged only when both calls succeed.
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format(
    			"Finished repair of site synopsis.", LogUtils.withTime(start)));
        } catch (Throwable t) {
        	// Any throwable is logged and wrapped, so the caller receives a DiagnosticsException.
        	LoggerConstants.DEFAULT_LOGGER.warn("Failed repair of site synopsis.", t);
        	throw new DiagnosticsException(t);
        }
    }
}
