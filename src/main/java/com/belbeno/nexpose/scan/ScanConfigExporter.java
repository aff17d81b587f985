package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.MonthlyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.WeeklyRepeater;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * A helper class that exports a scan configuration to an XML stream.
 */
public class ScanConfigExporter
{
	public ScanConfigExporter()
	{
	}

	/**
	 * Exports the configuration into the given Writer.
	 * @param config The scan configuration to export. Must not be null.
	 * @param schedule Whether to export the extended schedule information. If true, also includes the template
	 * and the next run time of each enabled repeater.
	 * @param writer The writer to export data into. Must not be null.
	 * @exception java.io.IOException If an error occurs while exporting data.
	 */
	public void export(final ScanConfig config, final boolean schedule, final Writer writer) throws IOException
	{
		// The wrapper is flushed at the end of the export.
		export(config, schedule, new BufferedFormattedWriter(writer));
	}
	
	public void export(final ScanConfig config, final boolean schedule, final BufferedFormattedWriter writer) throws IOException
	{
		// write the header information
		writer.write("<ScanConfig configID=\"");
		final ScanConfigID id = config.getID();
		// An unsaved config, whose ID is null, is written as -1.
		writer.write(Integer.toString((id==null)?-1:id.getConfigID()));		//$NON-NLS-1$
		writer.write("\" name=\"");
		writer.writeEscaped(config.getName());
		
		// if exporting to disk for a site, there will be no template
		final BaseScanTemplate template = config.getScanTemplate();
		// Without a template the templateID attribute is left out. The importer then rejects the
		// file unless it ignores bad templates.
		if (template != null)
		{
			writer.write("\" templateID=\"");
			writer.writeEscaped(template.getID());
		}
		writer.write("\" engineID=\"");
		writer.write(Integer.toString(config.getEngine()));
		writer.write("\" configVersion=\"");				//$NON-NLS-1$
		writer.write(config.getConfigVersion());
		
		// Every attribute written so far goes into the opening tag. This line closes the last
		// attribute's quote and the tag.
		writer.writeln("\">");

		// Export the common schedule information
		writer.writeln("<Schedules>");
		final com.belbeno.scheduler.Schedule scanSchedule =  config.schedule();
		// The extended form adds each repeater's template and next run time. The regular schedule
		// comes first, then the incremental one.
		if (schedule)
		{
			if (scanSchedule != null)
				exportExtendedSchedule(scanSchedule, false, writer);
			final com.belbeno.scheduler.Schedule incrementalSchedule = config.incrementalSchedule();
			if (incrementalSchedule != null)
				exportExtendedSchedule(incrementalSchedule, true, writer);
		}
		else
		{
			if (scanSchedule != null)
				exportSchedule(scanSchedule, false, writer);
			final com.belbeno.scheduler.Schedule incrementalSchedule = config.incrementalSchedule();
			if (incrementalSchedule != null)
				exportSchedule(incrementalSchedule, true, writer);
		}
		
		writer.writeln("</Schedules>");

		// close the ScanConfig tag.
		writer.writeln("</ScanConfig>");
		
		writer.flush();
	}
	
	/**
	 * Exports schedules in a more limited form, without the template or the next run time.
	 * @param schedule The schedule to export.
	 * @param incremental If true, these are incremental schedules.  If false, these are regular schedules.
	 * @param writer The place to write the schedule information.
	 * @throws IOException Writing the information failed.
	 */
	private static void exportSchedule(com.belbeno.scheduler.Schedule schedule, boolean incremental, BufferedFormattedWriter writer) throws IOException
	{
		Iterator<?> scheds = schedule.getRepeaters();
		while (scheds.hasNext())
		{
			Repeater baseR = (Repeater)scheds.next();
			// Timing fields come from the wrapped Repeater. repeaterType comes from the
			// ScanRepeater wrapper.
			Repeater r = ( baseR instanceof ScanRepeater)?((ScanRepeater)baseR).getRepeater():baseR;
			writer.write("  <Schedule enabled=\"");		//$NON-NLS-1$
			writer.write(r.isEnabled()?"1":"0");			//$NON-NLS-1$ //$NON-NLS-2$
			writer.write("\" incremental=\"");	
			writer.write(incremental?"1":"0");				//$NON-NLS-1$ //$NON-NLS-2$
			writer.write("\" type=\"");					//$NON-NLS-1$
			// A repeater subtype that is not listed leaves the type attribute empty.
			if (r instanceof DailyRepeater)
				writer.write("daily");						//$NON-NLS-1$
			else if (r instanceof HourlyRepeater)
				writer.write("hourly");						//$NON-NLS-1$
			else if (r instanceof MonthlyRepeater)
			{
				writer.write("monthly-");					//$NON-NLS-1$
				if (((MonthlyRepeater)r).isByDate())
					writer.write("date");					//$NON-NLS-1$
				else
					writer.write("day");					//$NON-NLS-1$
			}
			else if (r instanceof WeeklyRepeater)
				writer.write("weekly");						//$NON-NLS-1$
			writer.write('"');
			writer.write(" interval=\"");					//$NON-NLS-1$
			writer.write(Integer.toString(r.getInterval()));
			writer.write('"');
			writer.write(" start=\"");						//$NON-NLS-1$
			DateFormatISO8601 dfiso = new DateFormatISO8601();
			// Start times are always written in GMT, whatever the server's zone is.
			dfiso.setTimeZone(TimeUtils.GMT);
			writer.writeEscaped(dfiso.format(r.getStartTime().getTime()));
			writer.write('"');
			// if the duration is too short, no one cares.  Don't save to reduce string size.
			long duration = r.getMaxExecutionMS();
			// Durations under one minute are dropped. The rest are written in whole minutes,
			// truncated: 90000 ms becomes "1", which imports back as 60000 ms.
			if (duration >= 60000L)
			{
				writer.write(" maxDuration=\"");			//$NON-NLS-1$
				writer.write(Long.toString(duration/60000L));
				writer.write('"');
			}
			
			Calendar notValidAfter = r.getNotValidAfter();
			if (notValidAfter!= null)
			{
				writer.write(" notValidAfter=\"");
				writer.writeEscaped(dfiso.format(notValidAfter.getTime()));
				writer.write('"');
			}
			
			if (baseR instanceof ScanRepeater)
			{
				ScanRepeater sr = (ScanRepeater)baseR;
				writer.write(" repeaterType=\"");			//$NON-NLS-1$
				writer.writeEscaped(sr.getScanWindowEndStatusCode().getPrettyName());
				writer.write('"');
			}
			writer.writeln("/>");
		}
	}
	
	/**
	 * Exports schedules in their full version<br>
	 * All repeaters saved with the complete information and the template name too<br>
	 * A max duration under one minute is not exported.
	 * @param schedule The schedule to export.
	 * @param incremental If true, these are incremental schedules.  If false, these are regular schedules.
	 * @param writer The place to write the schedule information.
	 * @throws IOException Writing the information failed.
	 */
	private static void exportExtendedSchedule(com.belbeno.scheduler.Schedule schedule, boolean incremental, BufferedFormattedWriter writer) throws IOException
	{
		Iterator<?> scheds = schedule.getRepeaters();
		while (scheds.hasNext())
		{
			// The extended form requires every repeater to be a ScanRepeater. A plain Repeater
			// throws ClassCastException here.
			ScanRepeater baseR = (ScanRepeater)scheds.next();
			Repeater r = baseR.getRepeater();
			writer.write("  <Schedule enabled=\"");		//$NON-NLS-1$
			writer.write(r.isEnabled()?"1":"0");			//$NON-NLS-1$ //$NON-NLS-2$
			writer.write("\" incremental=\"");	
			writer.write(incremental?"1":"0");				//$NON-NLS-1$ //$NON-NLS-2$
			writer.write("\" type=\"");					//$NON-NLS-1$
			if (r instanceof DailyRepeater)
				writer.write("daily");						//$NON-NLS-1$
			else if (r instanceof HourlyRepeater)
				writer.write("hourly");						//$NON-NLS-1$
			else if (r instanceof MonthlyRepeater)
			{
				writer.write("monthly-");					//$NON-NLS-1$
				if (((MonthlyRepeater)r).isByDate())
					writer.write("date");					//$NON-NLS-1$
				else
					writer.write("day");					//$NON-NLS-1$
			}
			else if (r instanceof WeeklyRepeater)
				writer.write("weekly");						//$NON-NLS-1$
			writer.write('"');
			writer.write(" interval=\"");					//$NON-NLS-1$
			writer.write(Integer.toString(r.getInterval()));
			writer.write('"');
			writer.write(" start=\"");						//$NON-NLS-1$
			DateFormatISO8601 dfiso = new DateFormatISO8601();
			dfiso.setTimeZone(TimeUtils.GMT);
			LoggerConstants.DEFAULT_LOGGER.debug("Time zone is {} ", dfiso.getTimeZone());
			LoggerConstants.DEFAULT_LOGGER.debug("Exporting config start date and time in millis {} ", r.getStartTime().getTimeInMillis());
			writer.writeEscaped(dfiso.format(r.getStartTime().getTime()));
			writer.write('"');
			
			// The next run time is computed against the current time and written only for enabled
			// repeaters.
			if(r.getNextRunTime(new GregorianCalendar()) != null && r.isEnabled())
			{
				writer.write(" next_run_time=\"");						//$NON-NLS-1$
				writer.write(dfiso.format(r.getNextRunTime(new GregorianCalendar()).getTime()));
				writer.write('"');
			}
			writer.write(" template=\"");						//$NON-NLS-1$
			writer.write(baseR.getTemplate());
			writer.write('"');
			
			// if the duration is too short, no one cares.  Don't save to reduce string size.
			long duration = r.getMaxExecutionMS();
			if (duration >= 60000L)
			{
				writer.write(" maxDuration=\"");			//$NON-NLS-1$
				writer.write(Long.toString(duration/60000L));
				writer.write('"');
			}
			
			Calendar notValidAfter = r.getNotValidAfter();
			if (notValidAfter != null)
			{
				writer.write(" notValidAfter=\"");
				writer.writeEscaped(dfiso.format(notValidAfter.getTime()));
				writer.write('"');
			}
			
			// Here repeaterType is written only for repeaters with a positive interval. The
			// limited form writes it for every ScanRepeater.
			if (r.getInterval() > 0)
			{
				writer.write(" repeaterType=\"");			//$NON-NLS-1$
				writer.writeEscaped(baseR.getScanWindowEndStatusCode().getPrettyName());
				writer.write('"');
			}
			writer.writeln("/>");
		}
	}
	
}
