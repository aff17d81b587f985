package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IResourceListingHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Helper class for other reports that generate lists of resources as
 * subsections by service and device.
 */
public abstract class ResourceListing extends ReportSection implements IResourceListingHandler
{
	/**
	 * m_lastSvc and m_lastNode hold the most recent service and node seen. populate must therefore
	 * send resources grouped by service, then by node. A service or node that comes back after a
	 * different one gets a second section.
	 */
	protected String m_nodeSectionTitle;
	protected String m_nodeSectionTitleWithNodeName;

	protected Section m_section;

	protected Section m_svcSec;
	protected Section m_nodeSec;

	protected String m_lastSvc;
	protected String m_lastNode;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(final ILegacyReportCreationContext context)
	{
		final ResourceBundle res = context
				.loadResources("com.belbeno.nexpose.report.ResourceListing");

		m_nodeSectionTitle = res.getString("nodeSectionTitle");
		m_nodeSectionTitleWithNodeName = res.getString(
				"nodeSectionTitleWithNodeName");
	}
	
	/**
	 * Build this section for the report.
	 * 
	 * @param context Report creation context.
	 * @param title Title of the section.
	 * @param empty Text shown when no resources are listed.
	 * @throws ReportException If report section construction fails.
	 */
	protected void buildContent(final ILegacyReportCreationContext context, final String title,
			final String empty)
			throws ReportException
	{
		String technicalLevel = getProperty("technicalLevel");
		
		// Only the value "none" skips the section entirely, and then nothing is added to the
		// document.
		if(technicalLevel != null && technicalLevel.length() > 0 && "none".equals(technicalLevel)){
			return;
		}
		
		
		final Document doc = context.getMainDoc();

		m_section = new Section(title, title);
		m_section.setAttribute("class", "sectionTitle");
		doc.addChild(m_section);

		// Tracking state is cleared on each build so that sections from an earlier run are never
		// added to.
		m_svcSec = null;
		m_nodeSec = null;
		m_lastSvc = null;
		m_lastNode = null;

		populate(context);

		// The empty text is shown only when populate never called onService or onNode.
		if ((m_lastSvc == null) && (m_lastNode == null))
		{
			final Paragraph p = new Paragraph();
			p.addChild(new Text(empty));
			m_section.addChild(p);
		}
	}

	/**
	 * Populate report details.
	 * 
	 * @param context Report creation context.
	 * @throws ReportException If report section construction fails.
	 */
	protected abstract void populate(ILegacyReportCreationContext context) throws ReportException;

	/**
	 * Process shift to new service.
	 *
	 * @param context Report creation context.
	 * @param service Name of new service.
	 */
	protected void onService(final ILegacyReportCreationContext context, final String service)
	{
		if ((m_lastSvc == null) || !m_lastSvc.equals(service))
		{
			m_svcSec = new Section(service);
			m_svcSec.setAttribute("class", "sectionSubtitle");
			m_section.addChild(m_svcSec);
			m_lastSvc = service;

			// Changing service resets the node, so the same node name under the next service
			// starts its own section.
			m_lastNode = null;
			m_nodeSec = null;
		}
	}

	/**
	 * Process shift to new node.
	 *
	 * @param context Report creation context.
	 * @param nodeId Identifier for node
	 * @param nodeName Name of new node
	 * @throws ReportException If report section construction fails.
	 */
	protected void onNode(final ILegacyReportCreationContext context, final long nodeId, final String nodeName)
			throws ReportException
	{
		// A new node is detected by comparing nodeName, not nodeId.
		if ((m_lastNode == null) || !m_lastNode.equals(nodeName))
		{
			String[] deviceNames = null;
			if (context.isNodeNameEnabled())
			{
				try
				{
					// A SQL failure is logged, and the title falls back to the form without a
					// name. Only the first asset name is used.
					deviceNames = context.getCumulativeReportDataStoreManager().getAssetNames(
							nodeId);
				} catch (final SQLException e)
				{
					LoggerConstants.DEFAULT_LOGGER.error(
							"Failed to load asset information for asset " + nodeId
									+ ".", e);
				}
			}

			// Create a section for the assets
			String sectionTitle = null;
			Object[] formatArgs = null;

			if ((deviceNames == null) || (deviceNames.length <= 0)
					|| (!context.isNodeNameEnabled()))
			{
				sectionTitle = m_nodeSectionTitle;
				formatArgs = new Object[] { nodeName };
			} else
			{
				sectionTitle = m_nodeSectionTitleWithNodeName;
				formatArgs = new Object[] { nodeName, deviceNames[0] };
			}

			m_nodeSec = new Section(MessageFormat.format(sectionTitle,
					formatArgs));
			m_nodeSec.setAttribute("class", "sectionSubtitle");
			// A node reported before any service goes directly under the top section.
			if (m_svcSec == null)
			{
				m_section.addChild(m_nodeSec);
			} else
			{
				m_svcSec.addChild(m_nodeSec);
			}
			m_lastNode = nodeName;

			// This is called after the node section is attached and m_lastNode is updated, so
			// subclasses can add content to it straight away.
			prepareForNewNode(context, m_nodeSec);
		}
	}

	/**
	 * Initialize report details for a new node.
	 * 
	 * @param context Report creation context.
	 * @param section Container for section output
	 */
	protected abstract void prepareForNewNode(ILegacyReportCreationContext context,
			Section section);
}
