package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds a listing nested as the main section, then a subsection per service, then a subsection
 * per node. Subclasses drive this from populate by calling onService and onNode as rows arrive.
 */
public abstract class ResourceListing extends ReportSection implements IResourceListingHandler {

    /**
     * Initialize the handler. This method will initialize the title for each report section that this handler is coded to provide.
     *
     * @param context  An object that contains objects and settings required for creating a report.
     */
    @Override
    public void initialize(ILegacyReportCreationContext context)
    {
        ResourceBundle resources = context.loadResources("com.belbeno.nexpose.report.ResourceListing");
        m_nodeSectionTitle = resources.getString("nodeSectionTitle");
        m_nodeSectionTitleWithNodeName = resources.getString("nodeSectionTitleWithNodeName");
    }

    /*
     * Builds the content of the specified resource listing section.  This will
     * add a section.
     *
     */
    protected void buildContent(ILegacyReportCreationContext context, String sectionTitle, String nothingFoundMessage)
    throws ReportException
    {
        String technicalLevel = getProperty("technicalLevel");

        // A technical level of "none" suppresses the whole listing, and no section is added to the
        // document.
        if ((technicalLevel != null) && (technicalLevel.length() > 0) &&
                "none".equals(technicalLevel)) return;

        // Otherwise, build the listing.
        Document doc = context.getMainDoc();

        // Add a section for this listing.
        m_section = new Section(sectionTitle, sectionTitle);
        m_section.setAttribute("class", "sectionTitle");
        doc.addChild(m_section);

        // Initialize some things.
        m_svcSec = null;
        // Tracking state is cleared so a previous build on this instance cannot attach nodes to an
        // old section or suppress a new header.
        m_nodeSec = null;
        m_lastSvc = null;
        m_lastNode = null;

        // Build the section.
        populate(context);

        // If there are no services or nodes, simply state that there are none.
        if ((m_lastSvc == null) && (m_lastNode == null))
        {
            // Both markers still null means populate never called onService or onNode.
            Paragraph p = new Paragraph();
            p.addChild(new Text(nothingFoundMessage));
            m_section.addChild(p);
        }
    }

    /**
     * Prepares the handler for an upcoming round of generating.
     */
    protected abstract void prepareForNewNode(ILegacyReportCreationContext context, Section nodeSection);

    /**
     * Populates the listing report section.  Derived classes implement this
     * method.
     *
     * @param   context The context for the generated report.
     *
     * @throws ReportException
     */
    protected abstract void populate(ILegacyReportCreationContext context) throws ReportException;

    protected void onService(ILegacyReportCreationContext context, String serviceName) {
        // Only a change of service name opens a new section, so rows must arrive grouped by
        // service. A service that returns after another one gets a second section.
        if ((m_lastSvc == null) || (!m_lastSvc.equals(serviceName)))
        {
            // If any current service doesn't equal last service processed, or there's no last service, then
            // start a new service.
            m_svcSec = new Section(serviceName);
            m_svcSec.setAttribute("class", "sectionSubtitle");
            m_section.addChild(m_svcSec);
            m_lastSvc = serviceName;
            // Reset to new node.
            m_lastNode = null;
            m_nodeSec = null;
        }
    }

    protected void onNode(ILegacyReportCreationContext context, long nodeID, String address) throws ReportException {
        // Nodes are told apart by address, not nodeID. Consecutive calls with different IDs but
        // the same address share one section.
        if ((m_lastNode == null) || (!m_lastNode.equals(address)))
        {
            // If any current host doesn't equal last host processed, or there's no last node, then
            // start a new node.
            String title;
            String[] nodeNames = null;
            if (context.isNodeNameEnabled())
            {
                try
                {
                    // A failed name lookup is logged, and the plain address title is used instead.
                    nodeNames = context.getDataStoreManager().getNodeNames(nodeID);
                }
                catch (SQLException sqle)
                {
                    LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node " + nodeID + ".", sqle);
                }
            }
            if (nodeNames != null && nodeNames.length > 0 && context.isNodeNameEnabled())
            {
                // The pattern receives the address as {0} and the first node name as {1}. Any
                // further names are not shown.
                title = MessageFormat.format(m_nodeSectionTitleWithNodeName, address, nodeNames[0]);
            }
            else
            {
                title = MessageFormat.format(m_nodeSectionTitle, address);
            }

            m_nodeSec = new Section(title);
            m_nodeSec.setAttribute("class", "sectionSubtitle");
            if (m_svcSec == null)
            { // Could happen if there were no services.
                // Without a current service, the node section is attached directly to the main
                // section.
                m_section.addChild(m_nodeSec);
            }
            else
            {
                m_svcSec.addChild(m_nodeSec);
            }
            // prepareForNewNode runs only when a new node section opens, after that section is
            // attached.
            m_lastNode = address;
            // Make sure the handlers are prepared
            prepareForNewNode(context, m_nodeSec);
        }
    }

    // Header for a node section.
    protected String m_nodeSectionTitle;

    // Header for a node section including friendly name.
    protected String m_nodeSectionTitleWithNodeName;

    // Section containing everything.
    protected Section m_section;

    // Subsection for each discovered service.
    protected Section m_svcSec;

    // Subsection for each discovered node.
    protected Section m_nodeSec;

    // Last discovered service.
    protected String m_lastSvc;

    // Last discovered address.
    protected String m_lastNode;
}
