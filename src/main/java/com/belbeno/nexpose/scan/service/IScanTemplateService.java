package com.belbeno.nexpose.scan.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.service.IService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Collection;

/**
 * This interface declares operations for managing scan templates.
 */
@Deprecated
public interface IScanTemplateService extends IService {
	/**
	 * Checks whether or not a scan template is built-in or not.
	 * 
	 * @param id The ID of the scan template to check.
	 * 
	 * @return true if the scan template is built-in, false if not.
	 */
	boolean isBuiltinScanTemplate(String id);

	/**
	 * Checks whether or not a scan template is global or not.
	 *
	 * @param id The ID of the scan template to check.
	 *
	 * @return true if the scan template is global, false if not.
	 */
    boolean isGlobalScanTemplate(String id);

	/**
	 * Returns the list of available scan templates for the specified silo.
	 * 
	 * @return The list of available scan templates for the specified silo.
	 */
	Collection<BaseScanTemplate> getAvailableScanTemplates(SiloID siloID) throws ScanTemplateServiceException;
	
	/**
	 * Returns a scan template given its unique ID. The unique ID is not the same as the script file name.
	 * The unique ID identifies the scan template regardless of its language, while the script file name
	 * is specialized to its language.
	 * 
	 * @param id  The unique ID of the scan template to fetch.
     * 
	 * @throws ScanTemplateServiceException Thrown when the scan template cannot be retrieved.
	 * @throws UnlicensedScanTemplateException Thrown when a scan template exists for the specified ID, but the
	 *                                         Nexpose license does not include the required product features.
	 * 
	 * @see com.belbeno.scan.config.BaseScanTemplate#nameToID(String)
	 * @see com.belbeno.scan.config.BaseScanTemplate#isValidID(String)
	 */
	BaseScanTemplate getScanTemplate(String id) throws ScanTemplateServiceException, UnlicensedScanTemplateException;

	/**
	 * Returns a scan template given its unique ID. The unique ID is not the same as the script file name.
	 * The unique ID identifies the scan template regardless of its language, while the script file name
	 * is specialized to its language.
	 *
	 * @param siloID  The ID of the silo.
	 * @param id  The unique ID of the scan template to fetch.
	 *
	 * @throws ScanTemplateServiceException Thrown when the scan template cannot be retrieved.
	 * @throws UnlicensedScanTemplateException Thrown when a scan template exists for the specified ID, but the
	 *                                         Nexpose license does not include the required product features.
	 *
	 * @see com.belbeno.scan.config.BaseScanTemplate#nameToID(String)
	 * @see com.belbeno.scan.config.BaseScanTemplate#isValidID(String)
	 */
	BaseScanTemplate getScanTemplate(SiloID siloID, String id) throws ScanTemplateServiceException, UnlicensedScanTemplateException;

	/**
	 * Tests whether or not the Nexpose license permits usage of this scan template.
	 * 
	 * @param template The scan template to test.
	 * 
	 * @return true if the scan template requires no license option. Otherwise, returns false if a
	 *         license manager is not instantiated, or whether the license permits the option.
	 *
	 * @see com.belbeno.scan.config.BaseScanTemplate#licenseOption()
	 * @see com.belbeno.nexpose.license.NexposeLicenseManager#isLicensedOption(String)
	 */
	boolean isLicensedForTemplate(BaseScanTemplate template);
	
	/**
	 * Removes the scan template from the scan template repository.
	 * 
	 * @param template The scan template to remove.
	 *
	 * @throws ScanTemplateServiceException Thrown when the scan template cannot be deleted.
	 */
	void removeCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException;

	/**
	 * Removes the scan template from the scan template repository.
	 *
	 * @param siloID   The ID of the silo.
	 * @param template The scan template to remove.
	 *
	 * @throws ScanTemplateServiceException Thrown when the scan template cannot be deleted.
	 */
	void removeCustomScanTemplate(SiloID siloID, BaseScanTemplate template) throws ScanTemplateServiceException;


    /**
     * Adds the scan template to the scan template repository. A template with a new ID is given
     * an ID derived from its title.
     * 
     * @param template The scan template to create.
     *
     * @throws ScanTemplateServiceException Thrown when the template could not be created.
     */
    void createCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException;

    /**
     * Adds the scan template to the scan template repository. A template with a new ID is given
     * an ID derived from its title.
     *
     * @param siloID The ID of the silo.
     * @param template The scan template to create.
     *
     * @throws ScanTemplateServiceException Thrown when the template could not be created.
     */
    void createCustomScanTemplate(SiloID siloID, BaseScanTemplate template) throws ScanTemplateServiceException;


    /**
     * Updates an existing scan template in the scan template repository.
     *
     * @param template The scan template to update.
     *
     * @throws ScanTemplateServiceException Thrown when the template cannot be updated.
     */
    void updateCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateServiceException;

    /**
     * Updates an existing scan template in the scan template repository.
     *
     * @param siloID The ID of the silo.
     * @param template The scan template to update.
     *
     * @throws ScanTemplateServiceException Thrown when the template cannot be updated.
     */
    void updateCustomScanTemplate(SiloID siloID, BaseScanTemplate template) throws ScanTemplateServiceException;

	/**
	 * Copies the specified scan template and names the copy the specified name.
	 *
	 * @param template The scan template to copy.
	 * @param name The name of the new copy.
	 *
	 * @return The new scan template.
	 * @throws ScanTemplateServiceException Thrown when the copy cannot be created.
	 */
	BaseScanTemplate copyScanTemplate(BaseScanTemplate template, String name) throws ScanTemplateServiceException;

	/**
	 * Copies the specified scan template and names the copy the specified name.
	 *
	 * @param template The scan template to copy.
	 * @param siloID The id of the silo.
	 * @param name The name of the new copy.
	 *
	 * @return The new scan template.
	 * @throws ScanTemplateServiceException Thrown when the copy cannot be created.
	 */
	BaseScanTemplate copyScanTemplate(BaseScanTemplate template, SiloID siloID, String name) throws ScanTemplateServiceException;

	/**
	 * Synchronizes the file scan template repository with the database scan template repository.
	 *
	 * @throws ScanTemplateServiceException Thrown when a synchronization error occurs.
	 */
    void syncRepositories() throws ScanTemplateServiceException;
}
