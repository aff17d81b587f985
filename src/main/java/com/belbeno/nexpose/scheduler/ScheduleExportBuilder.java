/*
 * Produces the ICS calendar of a silo's scan schedules, gated by the silo's subscription UID. The
 * public two-argument export runs its work inside an AdminSiloTask for the given silo and waits
 * for it. That work checks that a subscription exists and that the given UID matches the stored
 * one, and otherwise throws ScheduleExportException. The no-argument export passes every site ID
 * and every available scan template to ScheduleExportService. It returns the resulting calendar
 * even when ical4j validation fails, and logs that failure only at debug level.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Collection;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;

import org.springframework.stereotype.Service;

@Service
public class ScheduleExportBuilder
{

	private ScheduleExportService m_scheduleExportService;
	private SiteService m_siteService;
	private ISiloIDProvider m_siloIDProvider;
	private ScanTemplateService m_scanTemplateService;

	public void setScanTemplateService(ScanTemplateService scanTemplateService)
	{
		m_scanTemplateService = scanTemplateService;
	}

	public void setSiteService(SiteService siteService)
	{
		m_siteService = Contracts.nonNullValue(siteService, "siteService");
	}

	public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "siloIDProvider");
	}

	public void setScheduleExportService(ScheduleExportService scheduleExportService)
	{
		m_scheduleExportService = Contracts.nonNullValue(scheduleExportService, "scheduleExportService");
	}

	public Calendar exportSiloSchedule()
	{
		List<SiteID> siteIDS = m_siteService.getSiteIDs();
		Collection<BaseScanTemplate> scanTemplates = m_scanTemplateService.getAvailableScanTemplates();
		Calendar calendar = m_scheduleExportService.createActiveEvents(siteIDS, scanTemplates);
		try
		{
			calendar.validate();
		}
		catch (ValidationException exception)
		{
			LoggerConstants.DEFAULT_LOGGER.debug(
				LogMessageBuilder.log("Invalid ICS calendar created. Ensure active schedules are present.")
					.with(LogContext.context(m_siloIDProvider.getID())), exception);
		}
		return calendar;
	}

	private Calendar exportSiloSchedule(ScheduleExportUID scheduleExportUID) throws ScheduleExportException
	{
		// Both conditions must hold, and a missing subscription and a mismatched UID lead to the
		// same exception.
		if (m_scheduleExportService.doesICSSubscriptionAlreadyExistForSilo()
			&& m_scheduleExportService.isICSSubscriptionUIDValid(scheduleExportUID))
			return exportSiloSchedule();

		throw new ScheduleExportException("ICS subscription UID does not exist");
	}

	public Calendar exportSiloSchedule(SiloID siloID, ScheduleExportUID scheduleExportUID) throws Throwable
	{
		// The cast to Calendar matches the lambda, which returns the calendar built by the private
		// overload.
		return (Calendar)new AdminSiloTask("ScheduleExportBuilder.exportSiloSchedule", siloID,
			() -> { return exportSiloSchedule(scheduleExportUID); }).runSynchronously();
	}
}
