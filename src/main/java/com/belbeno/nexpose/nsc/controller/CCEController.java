package com.belbeno.nexpose.nsc.controller;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.nsc.http.dyntable.CCEResultsExporter;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.scap.cce.service.CCEService;
import com.belbeno.nexpose.scap.cce.service.CCEServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * CCEController serves CCEs.
 */
@PrivateAPI
public class CCEController extends BaseController
{
    /**
     * Sets the CCEService.
     *
     * @param cceService service to use.
     */
    public void setCceService(CCEService cceService)
    {
        m_cceService = Objects.requireNonNull(cceService, "The cce service parameter cannot be null");
    }

    /**
     * Sets the PolicyService.
     *
     * @param policyService service to use.
     */
    public void setPolicyService(PolicyService policyService)
    {
        m_policyService = Objects.requireNonNull(policyService, "The policyService parameter cannot be null");
    }

    /**
     * Serves the CCEs matching search terms.
     *
     * @param tableID table ID passed to the exporter.
     * @param allWords words that must all appear.
     * @param phrase phrase to search for.
     * @throws IOException
     */
    @RequestMapping(value = "/cce/search", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void searchCCE(@RequestParam(value = "tableID", required = false) String tableID,
        @RequestParam(value = "allWords", required = false) String allWords,
        @RequestParam(value = "phrase", required = false) String phrase, HttpServletResponse response)
        throws IOException, CCEServiceException
    {
        // Writes results directly to the response writer. allWords and phrase are optional and may
        // be null when passed to parseSearch.
        BufferedFormattedWriter bfw = new BufferedFormattedWriter(response.getWriter());
        FTSearchCriteria criteria = SearchUtils.parseSearch(allWords, phrase);
        new CCEResultsExporter().export(bfw, criteria, tableID);
    }

    /**
     * Forwards requests for CCE details to the "cceinfo" view, passing the CCE item and associated policy rules as
     * request attributes. Throws IllegalArgumentException if the requested CCEItem is not found.
     *
     * @param cce a CCE  (required).
     * @param platform a platform (required).
     * @return "cceinfo".
     * @throws CCEServiceException
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/cceinfo.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardCCEInfo(HttpServletRequest req, Locale locale, @RequestParam("cce") String cce,
        @RequestParam("platform") String platform) throws CCEServiceException
    {
        CCEItem.CCEItemID cceItemID = new CCEItem.CCEItemID(cce, platform);
        CCEItem cceItem = m_cceService.getCCEItem(cceItemID);
        // A missing item is raised as IllegalArgumentException so that handleNotFoundError answers
        // 404 with this localized message.
        if (cceItem == null)
            throw new IllegalArgumentException(m_messageSource.getMessage("cceItemNotFound.error",
                new Object[]{ cce }, locale));

        // Rules are looked up by the ID held in the loaded item.
        Collection<?> rules = m_policyService.getPolicyRules(cceItem.getCCEItemID());
        req.setAttribute("cceItem", cceItem);
        req.setAttribute("policyRules", rules);

        // View name that the request is forwarded to.
        return "cceinfo";
    }

    /**
     * Every IllegalArgumentException thrown by this controller becomes a 404 carrying the
     * exception's message, not only the not-found case above.
     */
    @ExceptionHandler({ IllegalArgumentException.class })
    public void handleNotFoundError(Throwable throwable, HttpServletResponse response) throws IOException
    {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, throwable.getMessage());
    }

    private CCEService m_cceService;
    private PolicyService m_policyService;
}
