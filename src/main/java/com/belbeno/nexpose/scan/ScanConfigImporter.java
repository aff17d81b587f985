package com.belbeno.nexpose.scan;

import com.google.common.base.Strings;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.scan.repo.ScanTemplateFileRepository;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.nexpose.scan.service.ScanTemplateService;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.nexpose.scan.service.SessionScanTemplateService;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterImporter;
import com.belbeno.scheduler.Schedule;
import com.belbeno.util.ExceptionUtils;
import com.belbeno.xml.SAXReflectImporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XMLReader which imports a ScanConfig and any associated ScanTemplate.
 **/
public class ScanConfigImporter extends SAXReflectImporter
{
	protected ScanConfig m_config;
	// if ignore bad template is specified, then it will ignore missing or non-existing templates.
	// In this case, the full-audit will be used in their place.  Otherwise the whole import will fail.
	protected boolean m_ignoreBadTemplates = false;
	
	protected IScanTemplateService m_scanTemplateService;

	/**
	 * Reads a config and re-writes it.
	 * @param args Arguments. The first must be the config file to read; the second, when given, is the
	 * scan template directory that the config's templates are read from (else the shared service)
	 */
	public static void main(final String[] args)
	{
		try
		{
			final ScanConfigImporter importer = new ScanConfigImporter(args.length > 1 ? getFileScanTemplateService(new File(args[1])) : null);
			// args[0] must name the config file. Any failure is printed, not rethrown.
			importer.parse(new File(args[0]));
			ScanConfig config = importer.getScanConfig();

			System.out.println("Exporting to system.out");
			// Writes the limited form, without templates or next run times.
			new ScanConfigExporter().export(config, false, new OutputStreamWriter(System.out));
			System.out.flush();
		}
		catch (Throwable t)
		{
			ExceptionUtils.printStackTrace(t);
		}
	}
	
	/**
	 * Returns a scan template service over the template files of the directory alone (builtin/,
	 * global/), for a run outside the console, where silos play no part. A template that needs a
	 * licence option is refused, as no licence manager is there.
	 */
	private static IScanTemplateService getFileScanTemplateService(final File directory) throws IOException
	{
		final ScanTemplateFileRepository templates = new ScanTemplateFileRepository(directory);
		return new ScanTemplateService(directory, templates, null, null, null)
		{
			@Override
			public BaseScanTemplate getScanTemplate(String id) throws UnlicensedScanTemplateException
			{
				BaseScanTemplate template = templates.getScanTemplate(id);
				if (template != null && !isLicensedForTemplate(template))
					throw new UnlicensedScanTemplateException(template.getID(), template.licenseOption(), template.getDescriptor());
				return template;
			}

			@Override
			public BaseScanTemplate getScanTemplate(SiloID siloID, String id) throws UnlicensedScanTemplateException
			{
				return getScanTemplate(id);
			}
		};
	}

	public ScanConfigImporter()
	{
		// A null service falls back to the shared ScanTemplateService instance.
		this(null);
	}
	
	public ScanConfigImporter(IScanTemplateService service)
	{
		if (service != null)
			m_scanTemplateService = service;
		else
			m_scanTemplateService = ScanTemplateService.getInstance();
	}

	/**
	 * Sets whether to ignore bad templates
	 * @param ignoreBad
	 */
	public void ignoreBadTemplates(final boolean ignoreBad)
	{
		m_ignoreBadTemplates = ignoreBad;
	}

	@Override
    public void reset()
	{
		// Every import starts from a fresh config with a null ID and an empty schedule.
		m_config = new ScanConfig();
	}

	/**
	 * Gets the scan configuration.
	 * @return The scan configuration.
	 */
	public ScanConfig getScanConfig()
	{
		return m_config;
	}
	
	/** INTERNAL
	 * Handles the ScanConfig element: name, scan template, engine and version.
	 */
	public void start_ScanConfig(final Attributes attributes) throws SAXException
	{
		// A missing or empty name leaves the current name, which is null after reset.
		final String name = attributes.getValue("name");
		if ((name!=null) && (!name.isEmpty()))
			m_config.setName(name);

		// First get the scan template that is the basis for this configuration
		final String tid = attributes.getValue("templateID");
		// A missing templateID is fatal unless bad templates are ignored, in which case full-audit
		// is used.
		if ((tid == null) || (tid.length() == 0))
		{
			if (m_ignoreBadTemplates)
				m_config.setScanTemplate(getDefaultScanTemplate());
			else
				throw new SAXParseException("templateID must be specified.", m_locator);
		}
		else
		{

			// check if the scan config has an ID
			// - NO, then use silo ID from current session to get the template
			// - YES, then use silo ID from Scanconfig ID

			BaseScanTemplate template = null;
			try
			{
				// The silo comes from the config ID first, then from the session attribute. With
				// neither, the template is looked up without a silo.
				SiloID siloID = null;
				if(m_config.getID() != null)
				{
					siloID = m_config.getID().getSiloID();
				}

				if (siloID == null && m_scanTemplateService instanceof SessionScanTemplateService)
				{
					siloID = (SiloID) (((SessionScanTemplateService)m_scanTemplateService).getSession()).getAttribute("nexpose.silo.id");
				}

				if(siloID == null)
				{
					template = m_scanTemplateService.getScanTemplate(tid);
				}
				else
				{
					template = m_scanTemplateService.getScanTemplate(siloID, tid);
				}
			}
			catch (UnlicensedScanTemplateException e)
			{
				throw new SAXParseException("Cannot use unlicensed scan template: " + tid, m_locator, e);
			}
			catch(ScanTemplateServiceException e)
			{
				throw new SAXParseException("Failed to load scan template ("+ tid + "): " + e.toString(), m_locator);
			}
			// Only a null lookup result falls back to full-audit. Unlicensed templates and service
			// errors fail even when bad templates are ignored.
			if (template == null)
			{
				if (m_ignoreBadTemplates)
					template = getDefaultScanTemplate();
				else
					throw new SAXParseException("Invalid templateID: " + tid, m_locator);
			}
			m_config.setScanTemplate(template);
		}

		// determine the engine to use
		final String engineInfo = attributes.getValue("engineID");
		// A missing or empty engineID sets the engine to -1.
		if ((engineInfo != null) && (engineInfo.length() != 0))
		{
			try
			{
				m_config.setEngine(Integer.parseInt(engineInfo));
			}
			catch(final NumberFormatException e)
			{
				throw new SAXParseException("Invalid engineID: " + engineInfo, m_locator);
			}
		}
		else
        	m_config.setEngine(-1);
		
		// determine the version. If the version is not provided assume 3.
		final String version = attributes.getValue("configVersion");
		if ((version != null) && (version.length() != 0))
			m_config.setConfigVersion(Integer.parseInt(version));
		else
			m_config.setConfigVersion(ScanConfig.SCAN_CONFIG_FILE_VERSION);		//assume version 3
	}
	
	/** INTERNAL
	 * Retrieves the default ("full-audit") scan template for this scan config. 
	 * @return The scan template.
	 */
	private BaseScanTemplate getDefaultScanTemplate()
	{		
		// if the template cannot be retrieved, throw a runtime exception
		try
		{
			SiloID siloID = null;
			if (m_config.getID() != null)
				siloID = m_config.getID().getSiloID();
			
			if(siloID == null)
				return m_scanTemplateService.getScanTemplate("full-audit");
			return m_scanTemplateService.getScanTemplate(siloID, "full-audit");
		}
		catch (Exception e)
		{
			// Any failure to fetch full-audit surfaces as an unchecked exception, not a parse
			// error.
			throw new RuntimeException("Could not retrieve default scan template.", e);
		}
	}
	
	
	/** INTERNAL
	 * Handles the ScanTriggers element; nothing to do.
	 */
	public final void start_ScanTriggers(final Attributes attributes) throws SAXException
	{
	}
	
	/** INTERNAL
	 * Handles the autoUpdate element.
	 */
	public final void start_autoUpdate(final Attributes attributes) throws SAXException
	{
		// update triggers an incremental scan if autoUpdate is enabled (enabled == 1).
		boolean enabled = isEnabled(attributes);
		// Incremental scans on relearn need both enabled="1" and incremental="1".
		m_config.updateTriggersIncrementalScan(enabled && "1".equals(attributes.getValue("incremental")));
	}
	
	/** INTERNAL
	 * Handles the Schedules element; nothing to do.
	 */
	public final void start_Schedules(final Attributes attributes) throws SAXException
	{
	}
	
	/** INTERNAL
	 * Handles the Repeater element the same way as a Schedule element.
	 */
	public final void start_Repeater(final Attributes attributes) throws SAXException
	{
		// explicitly delegate to start_Schedule.
		start_Schedule(attributes);
	}

	// this is a combination of the repeater with the duration.	
	/** INTERNAL 
	 * Handles the Schedule element and adds its repeater to this scan config
	 */
	public final void start_Schedule(final Attributes attributes) throws SAXException
	{
		final Repeater r = RepeaterImporter.parseRepeater(attributes, m_locator);
		ScanRepeater repeater = new ScanRepeater(r);
		// Only the exact value "0" disables the repeater. Any other or missing value keeps the
		// repeater's own setting.
		if ("0".equals(attributes.getValue("enabled")))
		{
			repeater.setEnabled(false);
		}
		String duration = attributes.getValue("maxDuration");
		if (duration!=null && !duration.isEmpty())
		{
			try
			{
				int minutes = Integer.parseInt(duration);
				// Values of zero or below are ignored. "90" becomes 5,400,000 ms.
				if (minutes > 0)
					repeater.setMaxExecutionMS(TimeUnit.MINUTES.toMillis(minutes));
			}
			catch (NumberFormatException ex)
			{
				throw new SAXParseException("Invalid maxDuration for schedule. Must be a number.", m_locator);
			}
		}
		String type = attributes.getValue("repeaterType");
		// Without repeaterType the ScanRepeater keeps its default end status.
		if (type != null)
			repeater.setScanWindowEndStatusCode(ScanRepeaterType.fromPrettyName(type));
		// The timezone is always the JVM default, not anything read from the file, while the
		// exporter writes start times in GMT.
		repeater.setTimezoneID(new TimezoneID(TimeZone.getDefault().getID()));
		addSchedule(attributes, repeater);
	}
	
	/** INTERNAL 
	 * Handles the AdHocSchedule element and adds its repeater to this scan config
	 */
	public final void start_AdHocSchedule(final Attributes attributes) throws SAXParseException
	{
		// Creates the config if none exists, so an ad hoc schedule can be imported without a prior
		// reset.
		if ( m_config==null )
			m_config = new ScanConfig();
		final Repeater r = RepeaterImporter.parseAdHocRepeater(attributes, m_locator);
		// Unlike start_Schedule, this sets no enabled flag, repeaterType or timezone.
		r.setAdHoc( true );
		ScanRepeater repeater = new ScanRepeater(r);	
		String duration = attributes.getValue("maxDuration");
		if (duration!=null && !duration.isEmpty())
		{
			try
			{
				int minutes = Integer.parseInt(duration);
				if (minutes > 0)
					repeater.setMaxExecutionMS(TimeUnit.MINUTES.toMillis(minutes));
			}
			catch (NumberFormatException ex)
			{
				throw new SAXParseException("Invalid maxDuration for schedule. Must be a number.", m_locator);
			}
		}
		addSchedule(attributes, repeater);
	}
	
	/**
	 * Adds a schedule to the scan config schedules
	 */
	private void addSchedule(final Attributes attributes, final ScanRepeater repeater) throws SAXParseException
	{
		String tid;
		
		SiloID siloID = null;
		if(m_config.getID() != null)
		{
			siloID = m_config.getID().getSiloID();
		}

		// Unlike start_ScanConfig, this has no silo-less fallback: the template lookup below
		// passes siloID even when it is null.
		if (siloID == null && m_scanTemplateService instanceof SessionScanTemplateService)
		{
			siloID = (SiloID) (((SessionScanTemplateService)m_scanTemplateService).getSession()).getAttribute("nexpose.silo.id");
		}
		
		// Use the id attribute for the schedule, if possible. If the id is null or empty, the schedule keeps
		// the id set by the empty constructor.
		String scheduleId = attributes.getValue("id");
        Schedule schedule = Strings.isNullOrEmpty(scheduleId) ? new Schedule() : Schedule.newSchedule(scheduleId);
		
		tid = attributes.getValue("template");
		try
		{
			if(tid != null && (!tid.equals("")))
			{
				BaseScanTemplate t = null;
			
				t = m_scanTemplateService.getScanTemplate(siloID, tid);
				if(t != null)
				{
					repeater.setTemplate(t.getID());
				}
				else
				{
					throw new SAXParseException("Invalid templateID: " + tid, m_locator);
				}				
			}
			else
			{
				// Without a template attribute the config's template is used. A ScanConfig element
				// must have set one first, or this throws NullPointerException.
				repeater.setTemplate(m_config.getScanTemplate().getID());
			}

		}
		catch (UnlicensedScanTemplateException e)
		{
			throw new SAXParseException("Cannot use unlicensed scan template: " + tid, m_locator, e);
		}
		catch(final ScanTemplateServiceException e) 
		{
			throw new SAXParseException("Failed to load scan template ("+ tid + "): " + e.toString(), m_locator);
		}
		
		// Check for forced scans
		String force = attributes.getValue("force");
		// "true" is matched case-insensitively. Any other value leaves the repeater unforced.
		if (force!=null && force.toUpperCase().equals("TRUE"))
			repeater.setForced( true );


		// attempt to keep the repeaters separate if they come in using two different Schedule elements.		
		if ("1".equals(attributes.getValue("incremental")))
		{
			// Every incremental element replaces the incremental schedule, so it holds only the
			// last incremental repeater read.
			m_config.incrementalSchedule(new Schedule());
			m_config.incrementalSchedule().addRepeater(repeater);
		}
		else
		{
			// The repeater goes into the primary schedule. The id-bearing schedule is added to the
			// list without it.
			m_config.schedule().addRepeater(repeater);
			m_config.addSchedule(schedule);
		}
	}
	
	private boolean isEnabled(final Attributes attributes)
	{
		// the schedule is enabled if enabled == 1.
		final String value = attributes.getValue("enabled");
		// Only the exact value "1" counts as enabled.
		return ((value != null) && (value.equals("1")));
	}
}
