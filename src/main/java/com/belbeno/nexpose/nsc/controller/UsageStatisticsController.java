/*
 * Receives usage statistics as JSON on a PUT, checks each one with the validator registered in
 * initBinder, and passes it to the statistics service unless multi-tenant support is enabled. Any
 * exception thrown by this controller is logged at debug level and answered with a 400 status.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.controller.validation.ExternalStatisticValidator;
import com.belbeno.nexpose.statistics.ExternalStatistic;
import com.belbeno.nexpose.statistics.StatisticsService;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@PrivateAPI
public class UsageStatisticsController
{

	private StatisticsService m_statisticsService;


	public void setStatisticsService(final StatisticsService statisticsService)
	{
		this.m_statisticsService = Objects.requireNonNull(statisticsService);
	}

	@InitBinder
	public void initBinder(final WebDataBinder binder)
	{
		Objects.requireNonNull(binder);
		// The binder validator runs for the @Valid parameter, so every statistic passes
		// ExternalStatisticValidator before sendStatistic is called.
		binder.setValidator(new ExternalStatisticValidator());
	}

	/**
	 * This resource will not be enabled in multi-tenant.
	 *
	 * @param statistic
	 * @param response
	 * @throws IOException
	 */
	@RequestMapping(value = "/external/statistic", method = RequestMethod.PUT, consumes = "application/json")
	public void sendStatistic(@RequestBody @Valid final ExternalStatistic statistic, final HttpServletResponse response) throws IOException
	{
		if (FeatureSet.getFeatureSet().isMultiTenantSupported())
		{
			// Returns with the default status and stores nothing.
			return;
		}
		// Append the product to the statistic key unless it is empty or already part of the key
		if (!"".equals(statistic.getProduct()) && !statistic.getStatisticKey().contains(statistic.getProduct()))
		{
			// Key "scan.count" with product "nsc" becomes "scan.count.nsc". The substring test
			// also leaves "a.nsc" unchanged for product "nsc".
			statistic.setStatisticKey(String.join(".", statistic.getStatisticKey(), statistic.getProduct()));
		}
		m_statisticsService.storeStatistic(statistic);
	}

	/**
	 * With no types listed, the handler takes the parameter type Exception, so every exception
	 * here, including validation failures, becomes a 400.
	 */
	@ExceptionHandler
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public void handleExternalStatisticException(final Exception e)
	{
		LoggerConstants.DEFAULT_LOGGER.debug("There was a problem with the external statistics sent", e);
	}


}
