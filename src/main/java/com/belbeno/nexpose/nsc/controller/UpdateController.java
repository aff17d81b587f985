package com.belbeno.nexpose.nsc.controller;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.system.event.ConsoleUpdateEvent;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.dto.ProductUpdateDTO;
import com.belbeno.nexpose.product.info.IProductInfoProvider;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdatePackageProcessor;
import com.belbeno.updater.UpdateResult;
import com.belbeno.updater.UpdateTableEntry;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to perform and display various console update actions
 */
@PrivateAPI
public class UpdateController extends BaseController
{
	/**
	 * Matches a whole description made of an optional prefix ending in a hyphen, a three-part
	 * dotted number, and an optional suffix starting with a hyphen. "x-6.5.66-y" gives "6.5.66"
	 * and "6.5.66" alone also matches. "Product 6.5.66" gives no match, because a prefix must end
	 * in a hyphen.
	 */
	private final Pattern UPDATE_TABLE_VERSION_PATTERN = Pattern.compile("^(?:.*?-)?(\\d+\\.\\d+\\.\\d+)(?:-.*)?$");

	private AdministrationService m_administrationService;
	private NexposeLicenseManager m_licenseManager;
	private IProductInfoProvider m_productInfoProvider;
	private ScanEngineService m_scanEngineService;
	private ISiloIDProvider m_siloIDProvider;
	private IRequestUserProvider m_userProvider;

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateController.class);

	public void setAdministrationService(AdministrationService service)
	{
		m_administrationService = Contracts.nonNullValue(service, "administration service");
	}

	public void setSiloIDProvider(ISiloIDProvider provider)
	{
		m_siloIDProvider = Contracts.nonNullValue(provider, "siloID provider");
	}

	public void setRequestUserProvider(IRequestUserProvider provider)
	{
		m_userProvider = Contracts.nonNullValue(provider, "request user provider");
	}

	public void setProductInfoProvider(IProductInfoProvider provider)
	{
		m_productInfoProvider = Contracts.nonNullValue(provider, "product info provider");
	}

	public void setScanEngineService(ScanEngineService service)
	{
		m_scanEngineService = Contracts.nonNullValue(service, "scan engine service");
	}

	public void setNscLicenseManager(NexposeLicenseManager manager)
	{
		m_licenseManager = Contracts.nonNullValue(manager, "nsc license manager");
	}

	/**
	 * Updates the console immediately.
	 *
	 * @param request Http servlet request object
	 * @param response Http servlet response object
	 * @param locale Request locale
	 * @return The update results, success and what items were automatically approved
	 * @throws IOException
	 * @throws UpdateException
	 * @throws CloneNotSupportedException
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	@RequestMapping(value = "/admin/global/nsc/updateNow", method = RequestMethod.POST)
	@ResponseBody
	public String updateNow(final HttpServletRequest request,
			final HttpServletResponse response,
			final Locale locale) throws IOException, UpdateException, CloneNotSupportedException
	{
		final UpdatePackageProcessor updater = NSC.getUpdater();

		// get a copy of the update config object that nsc uses
		final UpdateConfig config = (UpdateConfig)NSC.getUpdateConfig().clone();

		final User user = m_userProvider.getUser();
		LOGGER.info(LogUtils.format("Starting manual update with all new and pending updates automatically approved.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())));

		// make sure no updates get auto approved without user intervention
		config.resetManualApprovalIDs();

		m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_PRODUCT_UPDATES);
		m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_CONTENT_UPDATES);
		// An UpdateException or IOException thrown here leaves the method and reaches
		// handleUpdateException, which fires PRODUCT_UPDATE_FAILED and answers 500. A FAIL result
		// fires the same event here instead.
		final UpdateResult result = updater.getUpdates(config);
		if (result.getStatus().equals(UpdateResult.UpdateStatus.FAIL))
		{
			m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_FAILED);
		}

		final String message = getMessageFromResult(result, locale);

		// The status is 200 even when the result is FAIL; the failure is only reported in the
		// message text.
		response.setStatus(HttpStatus.OK.value());
		LOGGER.info(LogUtils.format("Finished manual update with all new and pending updates automatically approved.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())));

		return message;
	}

	/**
	 * Retrieves a list of the information regarding the most recently downloaded product update packages.
	 *
	 * @return A collection containing the information in a list of the most recently downloaded product update packages.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	@RequestMapping(value = "/admin/updates/product", method = RequestMethod.GET)
	@ResponseBody
	public Collection<ProductUpdateDTO> getProductUpdates()
	{
		// Reloads first so that the table entries read next are current.
		NSC.reloadDescriptorRetriever();

		// Get the most recent timestamp and installed updates
		final Set<UpdateTableEntry> updateTableEntries = m_productInfoProvider.getProductUpdateTableEntries();
		final Set<ProductUpdateDTO> productUpdateDTOs = new HashSet<>();

		// -1 stands for an ID reported as "Unknown", compared case-insensitively. Any other
		// non-numeric ID makes Long.valueOf throw NumberFormatException.
		long mostRecentInstalledUpdate = -1;
		long lastUnappliedUpdate = -1;
		if (!"Unknown".equalsIgnoreCase(m_productInfoProvider.getLastProductUpdateID()))
		{
			mostRecentInstalledUpdate = Long.valueOf(m_productInfoProvider.getLastProductUpdateID());
		}
		if (!"Unknown".equalsIgnoreCase(m_productInfoProvider.getLastUnappliedProductUpdateID()))
		{
			lastUnappliedUpdate = Long.valueOf(m_productInfoProvider.getLastUnappliedProductUpdateID());
		}

		// With no unapplied update known, the installed one is used instead. With installed ID 42
		// and unapplied "Unknown", the entry with ID 42 is flagged both ways. If both are unknown,
		// both stay -1.
		if (lastUnappliedUpdate < 0)
		{
			lastUnappliedUpdate = mostRecentInstalledUpdate;
		}

		// Final copies so the lambda below can capture them.
		final long unappliedUpdateId = lastUnappliedUpdate;
		final long lastUpdateId = mostRecentInstalledUpdate;
		updateTableEntries.stream().forEach((entry) ->
		{
			productUpdateDTOs.add(new ProductUpdateDTO(getProductVersionFromDescription(entry.getDescriptor().getDescription()),
					entry.getDescriptor().getID(),
					entry.getDescriptor().getTimestamp(),
					entry.getDescriptor().getID() == unappliedUpdateId,
					entry.isApplied(),
					entry.getDescriptor().getID() == lastUpdateId));
		});

		// sort the list by most recently downloaded according to the update table entries timestamp
		// we also filter out ProductUpdateDTOs with empty version strings from admin updates
		final List<ProductUpdateDTO> returnDtoList = productUpdateDTOs.stream()
				.filter(f -> !f.getVersion().isEmpty())
				.sorted(Comparator.comparing(ProductUpdateDTO::getDate).reversed())
				.limit(10)
				.collect(Collectors.toList());

		// Searched in the full set, not the filtered list, so the current entry is kept even when
		// its version string is empty. It is appended after sorting and limiting, so it lands last
		// and the list can hold 11 entries.
		final Optional<ProductUpdateDTO> currentUpdate = productUpdateDTOs.stream()
				.filter((dto) -> dto.isCurrentVersion())
				.findFirst();

		if (currentUpdate.isPresent() && !returnDtoList.contains(currentUpdate.get()))
		{
			returnDtoList.add(currentUpdate.get());
		}

		return returnDtoList;
	}

	/**
	 * Downloads and installs a product update based on the provided updateID. The updateID parameter should match one of
	 * the updateIDs provided by {@link UpdateController#getProductUpdates()}.
	 *
	 * @param request Http servlet request object
	 * @param response Http servlet response object
	 * @param locale Request locale
	 * @param updateID The product update package to download and install.
	 * @return The update results message
	 * @throws UpdateException
	 * @throws CloneNotSupportedException
	 * @throws IOException
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	@RequestMapping(value = "/admin/updates/product", method = RequestMethod.POST)
	@ResponseBody
	public String updateProduct(final HttpServletRequest request,
			final HttpServletResponse response,
			final Locale locale,
			@RequestParam(value = "updateID") final long updateID)
					throws CloneNotSupportedException, IllegalArgumentException, NullPointerException, UpdateException, IOException
	{
		final UpdatePackageProcessor updater = NSC.getUpdater();

		// get a copy of the update config object that nsc uses
		final UpdateConfig config = (UpdateConfig)NSC.getUpdateConfig().clone();

		// Approval goes on the shared updater from NSC.getUpdater(), not on the cloned config. Per
		// the log text, the update with this timestamp and the ones before it are approved.
		final long timestamp = m_productInfoProvider.getTimestampForUpdateID(updateID);

		updater.setApprovedTimestamp(timestamp);
		updater.setManualUpdateApproved(true);

		final Date date = new Date(timestamp);
		// Formats in the JVM's default time zone and is only used for the log lines.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		final User user = m_userProvider.getUser();
		LOGGER.info(LogUtils.format("Approving update ID {} and prior updates with timestamp {}.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())), updateID, dateFormat.format(date));

		m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_PRODUCT_UPDATES);
		m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_CONTENT_UPDATES);

		final UpdateResult getUpdatesResult = updater.getUpdates(config);
		if (getUpdatesResult.getStatus() == UpdateResult.UpdateStatus.FAIL)
		{
			m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_FAILED);
		}

		final String message = getMessageFromResult(getUpdatesResult, locale);

		response.setStatus(HttpStatus.OK.value());
		LOGGER.info(LogUtils.format("Finished manual update for ID {} and prior updates.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())), updateID, dateFormat.format(date));

		return message;
	}

	/**
	 * Send a request to check the download server for any new updates to be processed later.
	 *
	 * @param action should be "check" to check for new updates
	 * @param request Http servlet request object
	 * @param response Http servlet response object
	 * @param locale Request locale
	 * @return the number of updates found on the server
	 * @throws CloneNotSupportedException
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	@RequestMapping(value = "/admin/updates", method = RequestMethod.POST)
	@ResponseBody
	public String checkForNewUpdates(@RequestParam(value = "action") final String action,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final Locale locale) throws CloneNotSupportedException
	{
		int newUpdateCount = 0;
		// Only "check", in any letter case, is accepted. Anything else answers 400 with a
		// localized message and runs no check.
		if (Strings.isNullOrEmpty(action) || !"check".equalsIgnoreCase(action))
		{
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return m_messageSource.getMessage("bad.request.error", null, locale);
		}

		try
		{
			// Force a reload of the descriptor retriever to get a fresh table of updates
			NSC.reloadDescriptorRetriever();
			// Taken before the check so the new-update count is a plain size difference. 12
			// entries before and 15 after gives 3; an unchanged table gives 0.
			final int originalSize = m_productInfoProvider.getProductUpdateTableEntries().size();

			// check for new updates
			final UpdatePackageProcessor updater = NSC.getUpdater();
			final UpdateConfig config = (UpdateConfig)NSC.getUpdateConfig().clone();

			final User user = m_userProvider.getUser();
			LOGGER.info(LogUtils.format("Checking for new updates to be processed later.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())));

			m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_PRODUCT_UPDATES);
			m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.CHECK_FOR_CONTENT_UPDATES);

			// False answers 500 and leaves the count at 0.
			if (updater.checkForNewUpdates(config))
			{
				response.setStatus(HttpStatus.OK.value());

				// calculate how many updates from the table has changed to be the number of new updates
				NSC.reloadDescriptorRetriever();
				newUpdateCount = m_productInfoProvider.getProductUpdateTableEntries().size() - originalSize;
			}
			else
			{
				response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			}

			LOGGER.info(LogUtils.format("Finished checking for new updates to be processed later. Found {} new updates.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID())), newUpdateCount);
		}
		catch (UpdateException | IOException e)
		{
			// Caught here rather than by handleUpdateException, so the body is still the count
			// ("0"). A CloneNotSupportedException is not caught and propagates.
			m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_FAILED);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}

		return String.valueOf(newUpdateCount);
	}

	/**
	 * Updates a scan engine to the latest version.
	 *
	 * @param id ID of the scan engine to update
	 * @param locale Request locale
	 * @return null on success or a string describing the error on failure.
	 * @throws ScanEngineServiceException
	 */
	@RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
	@RequestMapping(value = "/engine/{id}/update", method = RequestMethod.POST)
	@ResponseBody
	public String updateScanEngineVersion(@PathVariable(value = "id") final int id,
			final Locale locale, HttpServletResponse response
	) throws ScanEngineServiceException
	{
		// Get the scan engine with the given ID
		final ScanEngine engine = m_scanEngineService.getScanEngine(id);
		// An unknown ID answers 404 with a localized message instead of throwing.
		if (engine == null)
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return m_messageSource.getMessage("engine.update.exist.error", null, locale);
		}

		if (engine.isVirtual())
		{
			// Not handled by handleUpdateException, which covers only UpdateException and
			// IOException.
			throw new IllegalArgumentException(m_messageSource.getMessage("engine.update.virtual.exception", new Object[]{engine.getName()}, locale));
		}

		// Check if the engine is a licensed engine
		if (m_licenseManager.isLicensedEngine(engine.getName()))
		{
			final User user = m_userProvider.getUser();
			LOGGER.info(LogUtils.format("Starting manual update for scan engine.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID()), LogUtils.forEngine(engine.getName(), engine.getID())));

			// upgrade the engine
			m_scanEngineService.upgradeScanEngine(engine);

			// and refresh it
			m_scanEngineService.refreshScanEngine(engine, true);

			LOGGER.info(LogUtils.format("Finished manual update for scan engine.", LogUtils.forUser(user.getUserName(), (int)user.getID().getID(), m_siloIDProvider.getID().getID()), LogUtils.forEngine(engine.getName(), engine.getID())));
		}

		// return null upon success
		return null;
	}

	/**
	 * Handles these exceptions from this controller's request methods. The network cases are
	 * IOException subclasses and are told apart below. Only the unknown-host text passes the
	 * exception message on.
	 */
	@ExceptionHandler(value = {UpdateException.class, IOException.class})
	public void handleUpdateException(final Exception e,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final Locale locale) throws IOException
	{
		m_administrationService.fireConsoleUpdateEvent(ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_FAILED);
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		String message = "";
		if (e instanceof UnknownHostException)
		{
			message = m_messageSource.getMessage("updates.error.net.unknown_host", new Object[]{e.getMessage()}, locale);
		}
		else if (e instanceof SocketTimeoutException)
		{
			message = m_messageSource.getMessage("updates.error.net.time_out", null, locale);
		}
		else if (e instanceof NoRouteToHostException)
		{
			message = m_messageSource.getMessage("updates.error.net.no_route", null, locale);
		}
		else
		{
			message = m_messageSource.getMessage("updates.error.generic", null, locale);
		}

		LOGGER.error(message, e);
		// The body is the plain localized message, written after the status is set.
		response.getWriter().write(message);
	}

	/**
	 * parses the more specific product version (for example 6.5.66) from the update table entry description
	 *
	 * @param description
	 * @return the parsed version or an empty string if there is no match
	 */
	private String getProductVersionFromDescription(final String description)
	{
		final Matcher versionMatcher = UPDATE_TABLE_VERSION_PATTERN.matcher(description);
		// matches() needs the whole description to fit the pattern, not just part of it.
		if (versionMatcher.matches())
		{
			return versionMatcher.group(1);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Helper method to create a message string from the result of a console update.
	 *
	 * @param result The update result object
	 * @param locale Request locale
	 * @return The formated message
	 */
	private String getMessageFromResult(UpdateResult result, Locale locale)
	{
		StringBuilder builder = new StringBuilder();
		// There is no default branch, so a status other than these four adds no leading text.
		switch (result.getStatus())
		{
			case FAIL:
				builder.append(m_messageSource.getMessage("updates.completed.failed", null, locale));
				break;
			case SKIPPED:
				builder.append(m_messageSource.getMessage("updates.completed.skipped", null, locale));
				break;
			case SUCCESS:
			case NONE:
				builder.append(m_messageSource.getMessage("updates.completed.success", null, locale));
				break;
		}

		// Adds the localized error count, then every error joined by single spaces.
		if (!result.getErrors().isEmpty())
		{
			builder.append(MessageFormat.format(m_messageSource.getMessage("updates.completed.errors", null, locale), result.getErrors().size()));
			builder.append(" " + Joiner.on(" ").join(result.getErrors()));
		}

		if (result.getProductApplied() > 0)
		{
			builder.append(" " + m_messageSource.getMessage("updates.completed.restart", null, locale));
		}

		// Sums over content and product. With 3 content and 1 product downloaded out of 5 new,
		// "updates.downloaded" is formatted with 4 and 5.
		int newCount = result.getTotalNew();
		int downloaded = result.getContentDownloaded() + result.getProductDownloaded();
		int approved = result.getContentApproved() + result.getProductApproved();
		int applied = result.getContentApplied() + result.getProductApplied();

		builder.append(" " + MessageFormat.format(m_messageSource.getMessage("updates.downloaded", null, locale), downloaded, newCount));
		builder.append(" " + MessageFormat.format(m_messageSource.getMessage("updates.approved", null, locale), approved, newCount));
		builder.append(" " + MessageFormat.format(m_messageSource.getMessage("updates.applied", null, locale), applied, newCount));
		builder.append(" " + MessageFormat.format(m_messageSource.getMessage("updates.new", null, locale), newCount));

		return builder.toString();
	}
}
