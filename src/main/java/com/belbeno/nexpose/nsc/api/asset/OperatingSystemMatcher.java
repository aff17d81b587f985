package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.fingerprint.Version;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nex.nsc.asset.cpe.dictionary.CPEPart;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEWellFormedName;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.recog.RecogMatchers;
import com.belbeno.recog.RecogType;
import com.belbeno.recog.provider.IRecogMatchersProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that builds an OperatingSystem from a CPE or from free text. Free-text fingerprints
 * load on the first text match.
 */
@Component
public class OperatingSystemMatcher
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OperatingSystemMatcher.class);
	
	@Autowired private IContentServiceRegistry m_contentServiceRegistry;
	
	private RecogMatchers m_osFingerprints;
	
	private volatile boolean m_initialized = false;
	
	/**
	 * Build an operating system from the specified CPE.
	 *
	 * @param cpe The CPE of the operating system.
	 * @return The operating system, or null if not a valid CPE for an operating system.
	 */
	public OperatingSystem match(CPEWellFormedName cpe)
	{
		// Make sure it is an operating system.
		if (CPEPart.fromString(cpe.getPart()) != CPEPart.OPERATING_SYSTEM)
			return null;
		
		// Take the values from the CPE's getters.
		return new OperatingSystem(
				WordUtils.capitalizeFully(cpe.getVendor()),
				null,
				WordUtils.capitalizeFully(cpe.getProduct().replaceAll("_", " ")),
				WordUtils.capitalizeFully(cpe.getVersion()),
				null,
				null
				);
	}
	
	/**
	 * Match the specified operating system against fingerprints.
	 *
	 * @param os The operating system to match against fingerprints.
	 * @return The operating system, including possibly fingerprinted values, or null if none were found.
	 */
	public OperatingSystem match(String os)
	{
		// Loading waits until first use rather than happening at construction, which is when the
		// registry field is still uninjected.
		initialize();
		
		OperatingSystem result = null;
		// Null or empty input, or no fingerprint collection, gives null without attempting a
		// match.
		if ((os != null) && (!os.isEmpty()) && (m_osFingerprints != null))
		{
			final List<Map<String, String>> fingerprints = m_osFingerprints.getMatches(os);
			if (!fingerprints.isEmpty())
			{
				// Go with the first match.
				final Map<String, String> fingerprint = fingerprints.get(0);
				final String vendor = fingerprint.get("os.vendor");
				final String family = fingerprint.get("os.family");
				final String device = fingerprint.get("os.device");
				final String arch = fingerprint.get("os.arch");
				final String product = fingerprint.get("os.product");
				// The version is parsed only when the key is present; otherwise it stays null.
				final Version version = (fingerprint.containsKey("os.version")) ? new Version(fingerprint.get("os.version")) : null;
				
				// Any key missing from the match map becomes a null field on the result.
				result = new OperatingSystem(vendor, family, product, (version == null) ? null : version.toString(), arch, device);
			}
			// Several matches are only logged; the result is still built from the first one.
			if (fingerprints.size() > 1)
				LOGGER.warn("There were {} fingerprint matches for the specified OS '{}'.", Integer.valueOf(fingerprints.size()), os);
		}
		
		return result;
	}
	
	/** Initialize the OS fingerprints collection. */
	private void initialize()
	{
		if (!m_initialized)
		{
			// Custom matchers are added before builtin ones. A null list from the provider is
			// skipped.
			m_osFingerprints = new RecogMatchers();
			try
			{
				final IRecogMatchersProvider matcherProvider = m_contentServiceRegistry.getFingerprintMatchersProvider();
				Optional.ofNullable(matcherProvider.getMatchers("operating_system.name", RecogType.CUSTOM)).ifPresent(m_osFingerprints::addAll);
				Optional.ofNullable(matcherProvider.getMatchers("operating_system.name", RecogType.BUILTIN)).ifPresent(m_osFingerprints::addAll);
			}
			finally
			{
				// The flag is set in finally, so a failed load is never retried. Later calls match
				// against whatever was added before the failure, which may be nothing.
				m_initialized = true;			
			}
		}
	}
}
