/*
 * Serves HTTP endpoints that read and save scan blackout windows for the silo and for its sites,
 * and that report whether a blackout is in effect now. Each request resolves the current silo.
 * Writes and the site listing also resolve the current user, and a non-admin gets a 403 before any
 * scheduler call. On writes, each resource is validated, turned into a Blackout by the assembler,
 * checked for clashes and stored through the scheduler service. On reads, stored blackouts are
 * turned into resources, and addNextRunTime then fills in run times and default repeat settings.
 * Validation errors surface as BindException and scheduler errors as SchedulerException, and the
 * two handlers here turn both into a 400 with a JSON error body.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.RequestErrorMessages;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.BlackoutConfigurationAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.BlackoutResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatBlackoutSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.BlackoutResourceValidator;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.ScheduleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.SchedulerException;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Inherits m_messageSource from BaseAPIController, and handleBindException uses it to resolve
 * validation messages.
 */
@APIEndpointController
public class BlackoutResourceController extends BaseAPIController
{
	/**
	 * The request user provider.
	 */
	private IRequestUserProvider          m_requestUserProvider;
	/**
	 * The silo id provider.
	 */
	private ISiloIDProvider               m_siloIDProvider;
	/**
	 * Configuration assembler.
	 */
	private BlackoutConfigurationAssembler m_blackoutConfigurationAssembler;
	/**
	 * Configuration validator.
	 */
	private BlackoutResourceValidator     m_blackoutResourceValidator;

	/**
	 * Used to write error messages to the response.
	 */
	private ObjectMapper m_objectMapper;

	/**
	 * Supplies the silo's sites; getSiteBlackout builds one resource per site it returns.
	 */
	private SiteService      m_siteService;
	/**
	 * Stores blackouts, checks for clashes, reports whether a blackout is active and computes next
	 * run times; every endpoint goes through it.
	 */
	private SchedulerService m_schedulerService;

	/**
	 * Sets the request user provider.
	 *
	 * @param requestUserProvider The request user provider.
	 */
	public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
	{
		m_requestUserProvider = requestUserProvider;
	}

	/**
	 * Sets the silo id provider.
	 *
	 * @param siloIDProvider The silo id provider.
	 */
	public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = siloIDProvider;
	}

	/**
	 * Sets the configuration assembler.
	 *
	 * @param assembler
	 */
	public void setBlackoutConfigurationAssembler(BlackoutConfigurationAssembler assembler)
	{
		m_blackoutConfigurationAssembler = assembler;
	}

	/**
	 * Sets the configuration validator.
	 *
	 * @param validator
	 */
	public void setBlackoutResourceValidator(BlackoutResourceValidator validator)
	{
		m_blackoutResourceValidator = validator;
	}

	public void setObjectMapper(ObjectMapper objectMapper)
	{
		// Null is rejected at injection, so both exception handlers can serialize error bodies
		// without checking for null.
		m_objectMapper = Contracts.nonNullValue(objectMapper, "object mapper");
	}

	public void setSiteService(SiteService siteService)
	{
		m_siteService = siteService;
	}

	public void setSchedulerService(SchedulerService schedulerService)
	{
		m_schedulerService = schedulerService;
	}

	/**
	 * Handle bind exceptions.
	 *
	 * @param exception The bind exception.
	 * @param locale The locale.
	 * @return The model and view.
	 * @throws IOException
	 */
	@ExceptionHandler(BindException.class)
	public ModelAndView handleBindException(BindException exception, HttpServletResponse response, Locale locale)
		throws IOException
	{
		// Only field errors that are not binding failures are kept, each resolved through the
		// message source for the request locale, so type-conversion failures add nothing to the
		// body.
		RequestErrorMessages errorMessages = new RequestErrorMessages();
		// Every error is treated as a FieldError, so the validators used here must reject
		// individual fields rather than the whole object.
		for (FieldError error : (List<FieldError>) (List) exception.getAllErrors())
		{
			if (!error.isBindingFailure())
			{
				errorMessages.addError(m_messageSource.getMessage(error, locale));
			}
		}
		ModelAndView modelAndView = new ModelAndView();
		// The error list is serialized to a JSON string and handed to the jsonResponse view under
		// the key response, while the 400 status is set on the servlet response itself.
		modelAndView.addObject("response", m_objectMapper.writeValueAsString(errorMessages));
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		modelAndView.setViewName("responses/jsonResponse");
		return modelAndView;
	}

	@ExceptionHandler(SchedulerException.class)
	public ModelAndView handleSchedulerException(SchedulerException exception, HttpServletResponse response)
			throws IOException
	{
		RequestErrorMessages errorMessages = new RequestErrorMessages();
		// The scheduler exception's message is passed through unlocalized as the only error in the
		// body.
		errorMessages.addError(exception.getMessage());
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.addObject("response", m_objectMapper.writeValueAsString(errorMessages));
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		modelAndView.setViewName("responses/jsonResponse");
		return modelAndView;
	}

	/**
	 * Creates a silo blackout.
	 *
	 * @param input The input.
	 * @return 1 on success, 0 if the user may not manage blackouts.
	 * @throws BindException
	 */
	@RequestMapping(value = "/silo_blackout", method = RequestMethod.POST)
	@ResponseBody
	public int createSiloBlackout(@RequestBody BlackoutResource input,
								  HttpServletRequest request,
								  HttpServletResponse response)
		throws BindException, SchedulerException
	{
		// The silo ID and the user must both be present; Contracts.nonNullValue fails the request
		// if either is null.
		final SiloID siloID = Contracts.nonNullValue(m_siloIDProvider.getID(), "silo ID");
		final User user = Contracts.nonNullValue(m_requestUserProvider.getUser(), "user");
		if (!user.isAdmin())
		{
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("User does not have privileges to manage blackouts.",
																LogUtils.forSilo(siloID)));
			// A non-admin gets 403 with a body of 0, and nothing is validated or saved.
			response.setStatus(403);
			return 0;
		}
		// Each scan blackout is validated separately, and the first invalid one throws a
		// BindException, which the handler above turns into a 400 before anything is assembled or
		// saved.
		validate(input.getScanBlackouts(), m_blackoutResourceValidator, "ScanBlackoutResource");

		final Blackout candidateBlackout =
			m_blackoutConfigurationAssembler.toBlackout(input.getScanBlackouts());

		// The stored blackout is compared with the candidate to choose between update, save and
		// doing nothing.
		final Blackout savedBlackout = m_schedulerService.getSiloBlackout(siloID);

		// When the stored blackout has a repeater, the candidate is clash-checked and passed with
		// the stored one to updateSiloBlackouts, even if the two are equal.
		if (savedBlackout.firstRepeater() != null)
		{
			m_schedulerService.throwIfBlackoutsClash(candidateBlackout, siloID, null);
			m_schedulerService.updateSiloBlackouts(siloID, candidateBlackout, savedBlackout);
		}
		else
		{
			// With no repeater, an unchanged candidate skips both the clash check and the save, so
			// resubmitting the same settings stores nothing and still returns 1.
			if (!Objects.equals(candidateBlackout, savedBlackout))
			{
				m_schedulerService.throwIfBlackoutsClash(candidateBlackout, siloID, null);
				m_schedulerService.saveSiloBlackout(candidateBlackout, siloID);
			}
		}

		return 1;
	}

	@RequestMapping(value = "/silo_blackout", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public BlackoutResource getSiloBlackout(HttpServletRequest request, HttpServletResponse response)
		throws Throwable
	{
		SiloID siloId = Contracts.nonNullValue(m_siloIDProvider.getID(), "silo ID");
		// The stored silo blackout is handed to the assembler together with the request to build
		// the scan blackout resources.
		Blackout blackout = m_schedulerService.getSiloBlackout(siloId);

		Collection<ScanBlackoutResource> scanBlackoutResources = m_blackoutConfigurationAssembler.toResource(blackout,
																											 request);

		BlackoutResource blackoutResource = new BlackoutResource();
		blackoutResource.setScanBlackouts(scanBlackoutResources);
		// The URL is the request URI, so a GET or HEAD to /silo_blackout reports that path.
		blackoutResource.setUrl(request.getRequestURI());
		// A null site ID is what asks for silo-level next run times here; getSiteBlackout passes
		// each site's ID instead.
		addNextRunTime(blackoutResource, siloId, null);

		return blackoutResource;
	}
	/**
	 * Gets the blackouts of every site in the silo.
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/site_blackout", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public List<BlackoutResource> getSiteBlackout(HttpServletRequest request, HttpServletResponse response)
		throws Throwable
	{
		final SiloID siloID = Contracts.nonNullValue(m_siloIDProvider.getID(), "silo ID");
		final User user = Contracts.nonNullValue(m_requestUserProvider.getUser(), "user");
		if (!user.isAdmin())
		{
			LoggerConstants.DEFAULT_LOGGER.info(
				LogUtils.format("User does not have privileges to manage blackouts.",
								LogUtils.forUser(user.getUserID(), siloID.toString())));
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			// A non-admin gets 403 with a null body, before any site is read.
			return null;
		}
		// All sites are copied into a list first; the loop then builds one resource per site,
		// named after the site and carrying the same request URI.
		List<Site> sites = Lists.newArrayList(m_siteService.getSites().iterator());

		List<BlackoutResource> blackouts = new ArrayList<>();
		for (Site site : sites)
		{
			final Blackout blackout =
				m_schedulerService.getSiteBlackout(siloID, site.getID());
			Collection<ScanBlackoutResource> blackoutResources = m_blackoutConfigurationAssembler
				.toResource(blackout, request);
			BlackoutResource resource = new BlackoutResource();
			resource.setScanBlackouts(blackoutResources);
			resource.setSiteName(site.getName());
			resource.setUrl(request.getRequestURI());
			addNextRunTime(resource, siloID, site.getID());
			blackouts.add(resource);
		}
		return blackouts;
	}

	/**
	 * Gets whether there is an active site blackout.
	 *
	 * @param siteID
	 * @return
	 */
	@RequestMapping(value = "/site/{site_id}/site_blackout_active", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public boolean siteBlackoutActive(@PathVariable("site_id") int siteID)
	{
		SiloID siloID = m_siloIDProvider.getID();
		// The path integer is wrapped directly in a SiteID for the active-blackout lookup.
		return m_schedulerService.checkForSiteBlackout(siloID, new SiteID(siteID));
	}

	/**
	 * Gets whether there is an active site or silo blackout blocking the given site.
	 *
	 * @param siteID
	 * @return
	 */
	@RequestMapping(value = "/site/{site_id}/blackout_active", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public HashMap<String, Boolean> blackoutActive(@PathVariable("site_id") int siteID)
	{
		SiloID siloID = m_siloIDProvider.getID();
		boolean siteBlackoutActive = m_schedulerService.checkForSiteBlackout(siloID, new SiteID(siteID));
		boolean siloBlackoutActive = m_schedulerService.checkForSiloBlackout(siloID);
		// Both keys are always present, so a client can tell which level blocks the site; for
		// example, an active silo blackout alone yields siteBlackoutActive false and
		// siloBlackoutActive true.
		HashMap<String, Boolean> map = new HashMap<>();
		map.put("siteBlackoutActive", siteBlackoutActive);
		map.put("siloBlackoutActive", siloBlackoutActive);
		return map;
	}

	/**
	 * Gets whether there is an active silo blackout.
	 *
	 * @return
	 */
	@RequestMapping(value = "/silo/blackout_active", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public boolean siloBlackoutActive()
	{
		SiloID siloID = m_siloIDProvider.getID();
		return m_schedulerService.checkForSiloBlackout(siloID);
	}
	/**
	 * Validates the blackout resource.
	 *
	 * @param items The blackout resource.
	 * @param validator The validator.
	 * @param <T>
	 * @throws BindException
	 */
	protected <T> void validate(Collection<T> items, Validator validator, String objectName)
		throws BindException
	{
		// Stops at the first invalid item; an empty collection passes without calling the
		// validator.
		for (Object item : items)
		{
			validate(item, validator, objectName);
		}
	}

	protected <T> void validate(T item, Validator validator, String objectName)
		throws BindException
	{
		// Each item gets its own binding result under objectName, so the message codes resolved
		// later in handleBindException carry that name.
		BindingResult result = new BeanPropertyBindingResult(item, objectName);

		validator.validate(item, result);

		if (result.hasErrors())
		{
			throw new BindException(result);
		}
	}

	private void addNextRunTime(BlackoutResource resource, SiloID siloId, SiteID siteId)
	{
		// Only the list is new; its elements are the resource's own ScanBlackoutResource objects,
		// so the setters below change what the caller returns.
		ArrayList<ScanBlackoutResource> scanBlackouts = Lists.newArrayList(resource.getScanBlackouts().iterator());

		for (ScanBlackoutResource scanBlackout : scanBlackouts)
		{
			// The next run is looked up by the scan blackout's ID as a string and by its own time
			// zone; a null result leaves nextRunTime unset.
			Date nextRunTime = m_schedulerService.getNextBlackoutRuntime(siloId,
					siteId, scanBlackout.getScanBlackoutID().toString(),
					scanBlackout.getTimezone());
			if (nextRunTime != null)
			{
				// Stored as epoch milliseconds.
				scanBlackout.setNextRunTime(nextRunTime.getTime());
			}
			// Fill in default repeat settings when none are set
			if (scanBlackout.getRepeatBlackoutSettings() == null)
			{
				RepeatBlackoutSettingsResource repeatBlackoutSettingsResource = new RepeatBlackoutSettingsResource();
				// Interval 0 with the DAILY type is what a client receives for a blackout that
				// stored no repeat settings.
				repeatBlackoutSettingsResource.setInterval(0);
				repeatBlackoutSettingsResource.setType(ScheduleType.DAILY.getParseString());
				scanBlackout.setRepeatBlackoutSettings(repeatBlackoutSettingsResource);
			}
		}
	}
}
