/*
 * Tag that, for an authenticated user only, exposes console analytics settings as request
 * attributes. It also writes an inline script that fills document.nxp with a key and a console
 * object holding its id, edition and analytics opt-in. Two static flags, computed once when the
 * class loads, feed the disabledForCustomer attribute.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes information about the console available on the request and to javascript on the page.
 * <p>
 * This handler only exports information if there is an authenticated user.
 */
public class ConsoleInfoTagHandler extends NexTagSupport {
    private static final String PENDO_API_KEY = "YOUR_PENDO_API_KEY";

    /**
     * True when the OEM product ID equals either of the two listed IDs. It is read at class load,
     * so a later change to the OEM config is not seen.
     */
    private static final boolean IS_CCSVM = "CCSVM".equals(NSC.getOEMConfig().getProductID()) || "symantec".equals(NSC.getOEMConfig().getProductID());
    private static final boolean IS_INTERNAL_CUSTOMER = isInternalCustomer();

    public void doTag() throws IOException {
        setup();

        // Unauthenticated requests get neither the attributes nor the script.
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        NSCConfig config = NSC.getConfig();
        FeatureSet featureSet = FeatureSet.getFeatureSet();

        m_request.setAttribute("analyticsEnabled", config.isAnalyticsEnabled());
        m_request.setAttribute("disabledForCustomer", IS_CCSVM || IS_INTERNAL_CUSTOMER);

        try {
            m_writer.write("<script type=\"text/javascript\">\n");
            m_writer.write("document.nxp = document.nxp || {};\n");

            m_writer.write("document.nxp.pendoApiKey='");
            m_writer.write(PENDO_API_KEY);
            m_writer.write("'; ");

            // Produces, for example, document.nxp.console = {id: '<uuid>', edition: '<edition>',
            // optedIn: true}; with the string values inserted between single quotes as they are.
            m_writer.write("document.nxp.console = {");

            m_writer.write("id: '");
            m_writer.write(config.getConsoleUuid());
            m_writer.write("', ");

            m_writer.write("edition: '");
            m_writer.write(featureSet.getEdition());
            m_writer.write("', ");

            m_writer.write("optedIn: ");
            m_writer.write(Boolean.toString(config.isExposureAnalyticsEnabled()));

            m_writer.write("};");

            m_writer.write("</script>\n");
            m_writer.flush();
        } catch (Exception e) {
            // Any failure while writing is only logged, so the page still renders, possibly with a
            // partial script block.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to print out console information for the session", e);
        }
    }


    private static boolean isInternalCustomer() {
        FeatureSet featureSet = FeatureSet.getFeatureSet();
        // Customer IDs that mark an internal customer.
        Set<String> customerNames = new HashSet<String>() {{
            add("Rapid7 LLC (DO NOT MERGE/REMOVE)");
            add("Rapid7 LLC");
            add("Rapid7");
        }};

        // The unchecked cast treats getCustomerIds() as strings. Null entries are skipped and each
        // ID is trimmed before lookup, so " X " matches "X".
        for (String customerId : (List<String>) (List) featureSet.getCustomerIds()) {
            if (customerId != null && customerNames.contains(customerId.trim())) {
                return true;
            }
        }

        return false;
    }
}
