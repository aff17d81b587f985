package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.IReteConfig;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Schedule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.xml.sax.SAXException;

/**
 * Represents a scan configuration.
 */
public class ScanConfig implements IReteConfig
{
	// NOTE: This version ONLY applies to the export of scan configurations, not to the DB definition.
	public static final int SCAN_CONFIG_FILE_VERSION = 3;
	
	/**
	 * A null ID marks a config that has not been saved yet. The exporter writes it as configID -1.
	 */
	public static final ScanConfigID NEW_CONFIG_ID = null;		// an ID that represents a new scan config
	
	protected ScanConfigID m_id;								// the ID of the scan config
	protected String m_name;
	protected BaseScanTemplate m_scanTemplate;					// the scan template to use
	protected int m_engineID; 									// the ID of the engine to scan with
	protected Schedule m_schedule;								// the scan schedule
	protected boolean m_updateTriggersIncremental;				// if true, relearns will trigger an incremental scan
	
	protected Schedule m_incrementalSchedule; 					// the incremental scan schedule
	
	// Version of this format.  Increase when substantial changes are made and maintain compatibility with import code.
	protected int m_configVersion;  
	
	/**
	 * schedule(Schedule) resets this list to hold only the primary schedule, and addSchedule
	 * appends to it. clone does not copy this list or the blackout, so a clone gets a fresh empty
	 * list and a new Blackout.
	 */
	private List<Schedule> m_schedules = new ArrayList<Schedule>();

	private Blackout m_blackout;
	
	//
	// Constructors
	//
	
	/**
	 * Constructs a scan configuration with the given scan template for the specified scan engine.
	 * A scan configuration is capable of running scans once a schedule is set.
	 * The name of the scan configuration will be the same as the name of the scan template.
	 * @param scanTemplate The scan template to use in this scan configuration.
	 * @param engineID The ID of the scan engine that these scan configurations will run on.
	 */
	public ScanConfig(final BaseScanTemplate scanTemplate, final int engineID)
	{
		// The name defaults to the template's descriptor title, so scanTemplate must not be null
		// here.
		this(scanTemplate.getDescriptor().getTitle(), scanTemplate, engineID);
	}
	
	/**
	 * Constructs a scan configuration with the given name and scan template for the specified scan engine.
	 * A scan configuration is capable of running scans once a schedule is set.
	 * @param name The name of the scan configuration.
	 * @param scanTemplate The scan template to use in this scan configuration.
	 * @param engineID The ID of the scan engine that these scan configurations will run on.
	 */
	public ScanConfig(final String name, final BaseScanTemplate scanTemplate, final int engineID)
	{
		// Runs the no-arg constructor first so the null ID, empty schedule, blackout and file
		// version are in place before these fields are set.
		this();
		m_name = name;
		m_scanTemplate = scanTemplate;
		m_engineID = engineID;
	}

	/**
	 * Constructs an empty ScanConfig.
	 * An empty scan configuration does not have either a scan template set, or an engine ID.
	 * It has a schedule, but that schedule is completely empty and will never generate any
	 * execution triggers.
	 */
	public ScanConfig()
	{
		m_id = NEW_CONFIG_ID;
		// don't enforce an empty().  Just provide an empty schedule.
		m_schedule = new com.belbeno.scheduler.Schedule();
		
		// A new config always starts with a non-null blackout, though setBlackout can later
		// replace it with any value.
		m_blackout = new com.belbeno.scheduler.Blackout();

		// A newly built config carries the current export format version. An import overwrites it
		// with the file's value.
		m_configVersion = SCAN_CONFIG_FILE_VERSION;
		m_updateTriggersIncremental = false;
	}

	//
	// Properties
	//
	
	/**
	 * Gets the ID of this scan configuration.
	 * @return The ID of this scan configuration.
	 */
	public ScanConfigID getID()
	{
		return m_id;
	}

	/**
	 * Sets the ID of this scan configuration.
	 * @param id The ID of this scan configuration.
	 */
	public void setID(final ScanConfigID id)
	{
		m_id = id;
	}

	/**
	 * Gets the version of this scan config.
	 * @return The version of this scan config.
	 */
	public int getConfigVersion()
	{
		return m_configVersion;
	}
	
	/**
	 * Sets the version of this scan config.
	 * @param version The version of this scan config.
	 */
	public void setConfigVersion(final int version)
	{
		m_configVersion = version;
	}
	
	/**
	 * Gets the scan template that defines this scan configuration.
	 * @return The scan template that defines this scan configuration.
	 */
	public BaseScanTemplate getScanTemplate()
	{
		return m_scanTemplate;
	}
	
	/**
	 * Sets the scan template that defines this scan configuration.
	 * @param scanTemplate The scan template that defines this scan configuration.
	 */
	public void setScanTemplate(final BaseScanTemplate scanTemplate)
	{
		m_scanTemplate = scanTemplate;
	}
	
	/**
	 * Sets the scan template that defines this scan configuration.
	 * @param scanTemplatePath A file containing the scan template.
	 * @throws IOException If there was an IO error reading from the file.
	 */
	public void setScanTemplate(final Path scanTemplatePath) throws IOException
	{
		if (scanTemplatePath == null)
			throw new IllegalArgumentException("The scan template path cannot be null");
		// Also rejects directories and paths that do not exist.
		if (! Files.isRegularFile(scanTemplatePath))
			throw new IllegalArgumentException("The scan template must be a file");
		
		ScanTemplateImporter importer = new ScanTemplateImporter();
		try
		{
			importer.parse(scanTemplatePath.toFile());	
		}
		catch (SAXException e)
		{
			// Wraps parse errors so callers only have to handle IOException.
			throw new IOException(e);
		}
		
		// Reached only after a successful parse, so on failure the previous template is kept.
		m_scanTemplate = importer.getScanTemplate();
	}

	/**
	 * Gets the ID of the engine that runs this scan configuration.
	 * @return The ID of the engine that runs this scan configuration.
	 */
	public int getEngine()
	{
		return m_engineID;
	}
	
	/**
	 * Sets the ID of the engine that runs this scan configuration.
	 * @param engineID The ID of the engine that runs this scan configuration.
	 */
	public void setEngine(final int engineID)
	{
		m_engineID = engineID;
	}

	/**
	 * Sets the scan schedule.
	 * A scan configuration may have one or more {@link com.belbeno.scheduler.Repeater repeaters}. Each repeater determines
	 * when scans are run with this configuration; the earliest repeater's next run time determines the
	 * time the next scan will be run.
	 * The caller must not make future modifications to m_schedule.
	 * @param schedule The schedule to set. It must not be null. 
	 */
	public void schedule(final Schedule schedule)
	{
		if (schedule == null)
			throw new NullPointerException("schedule must be specified (may be empty, though)");
		m_schedule = schedule;

		// Replacing the primary schedule also discards any schedules added through addSchedule.
		m_schedules.clear();
		m_schedules.add(schedule);
	}

	/**
	 * Gets the scan schedule.
	 * @return The scan schedule. It is not null (although it may be empty if no repeaters have been set).
	 */
	public Schedule schedule()
	{
		return m_schedule;
	}
	
	/**
	 * Returns the next run time (which may be <b>null</b>).
	 * Calls {@link com.belbeno.scheduler.Schedule#nextRunTime()}.getNextRunTime()
	 */
	public Calendar nextRunTime()
	{
		com.belbeno.scheduler.ScheduleTime next = m_schedule.nextRunTime();
		// Null when the schedule has no upcoming run, for example when it has no repeaters.
		return next!=null ? next.getNextRunTime() : null;
	}
	
	/**
	 * Indicates that relearns on this scan configuration will trigger an incremental scan.
	 * @return <b>true</b> if relearns should trigger an incremental scan.
	 */
	public boolean updateTriggersIncrementalScan()
	{
		return m_updateTriggersIncremental;
	}
	
	/**
	 * Specifies that relearns on hosts in this scan configuration will trigger an incremental scan.
	 * @param updateTriggersIncrementalScan Indicates whether or not updates trigger incremental scan.  If <b>true</b>, update
	 * will always trigger an incremental scan.
	 */
	public void updateTriggersIncrementalScan(final boolean updateTriggersIncrementalScan)
	{
		m_updateTriggersIncremental = updateTriggersIncrementalScan;
	}
	
	/**
	 * Sets the incremental scan schedule.
	 * A scan configuration may have one or more {@link com.belbeno.scheduler.Repeater repeaters}. Each repeater determines
	 * when scans are run with this configuration; the earliest repeater's next run time determines the
	 * time the next scan will be run.
	 * The caller must not make future modifications to m_schedule.
	 * @param schedule The schedule to set. It must not be null. 
	 */
	public void incrementalSchedule(final Schedule schedule)
	{
		if (schedule == null)
			throw new NullPointerException("incremental schedule must be specified (may be empty, though)");
		// The incremental schedule stays null until this is called. The exporter skips it while it
		// is null.
		m_incrementalSchedule = schedule;
	}

	/**
	 * Gets the incremental scan schedule.
	 * @return The scan schedule. It is null if no schedule has been set.
	 */
	public Schedule incrementalSchedule()
	{
		return m_incrementalSchedule;
	}
	
	/**
	 * Gets the name of this scan configuration.
	 * If none is provided when the scan configuration is constructed it will default
	 * to the scan templates name.  The name is not unique.
	 * @return The name of this scan configuration.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Sets the name of the scan config.
	 * @param name the name of the scan config. Must not be null.
	 */
	public void setName(String name)
	{
		if ( name==null )
			throw new IllegalArgumentException( "name cannot be null" );
		m_name = name;
	}
	
	/**
	 * Adds a schedule to the list of schedules.
	 * @param schedule
	 */
	public void addSchedule( Schedule schedule )
	{
		m_schedules.add(schedule);
	}
	
	/**
	 * Sets the blackout for a scan config
	 * @param blackout
	 */
	public void setBlackout( Blackout blackout )
	{
		m_blackout = blackout;
	}

	/**
	 * Gets the blackout for a scan config
	 * @return
	 */
	public Blackout getBlackout() 
	{
		return m_blackout;
	}

	/**
	 * Gets the list of schedules for the scan config.
	 */
	public List<Schedule> getSchedules()
	{
		return m_schedules;
	}
	
	//
	// Public Methods
	//

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object other)
	{
		// Uses instanceof, so a subclass instance can equal a plain ScanConfig with the same name.
		if(!(other instanceof ScanConfig))
		{
			return false;
		}
		final ScanConfig otherConfig = (ScanConfig)other;
		
		// compare the string version
		if(!Objects.equals(m_name, otherConfig.m_name))
		{
			return false;
		}
		
		// don't bother to compare the schedule or scan templates.  Prevent need for equals on templates and schedules.
		return true;
	}
	
	/* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Apart from the runtime class, only the name contributes, mirroring equals.
        int hashCode = 2 * this.getClass().hashCode();

        if (m_name != null)
        {
        	hashCode ^= m_name.hashCode();
        }
        //don't hash the schedule or scan templates.  Prevent need for equals on templates and schedules.

        return hashCode;
    }
	

    /* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
    public Object clone() throws CloneNotSupportedException
    {
		// Starting from a new instance means fields not copied below keep constructor defaults. No
		// super.clone call is made, so this never throws CloneNotSupportedException.
		final ScanConfig generatedClone = new ScanConfig();
		generatedClone.m_id = m_id;
		generatedClone.m_name = m_name;
		// The template is shared with the clone, not copied.
		generatedClone.m_scanTemplate = m_scanTemplate;
		generatedClone.m_engineID = m_engineID;
		generatedClone.m_updateTriggersIncremental = m_updateTriggersIncremental;
		generatedClone.m_configVersion = m_configVersion;
		
		// unless the schedule is null, we add a clone of the schedule
		if (m_schedule != null)
		{
			// Schedules are cloned, so changing the clone's repeaters leaves this config's
			// schedule untouched.
			generatedClone.m_schedule = (com.belbeno.scheduler.Schedule)m_schedule.clone();
		}
		
		// unless the incremental schedule is null, we add a clone of the schedule
		if (m_incrementalSchedule != null)
		{
			generatedClone.m_incrementalSchedule = (com.belbeno.scheduler.Schedule)m_incrementalSchedule.clone();
		}

		return generatedClone;
	}

}
