package com.belbeno.nexpose.scan.repo;

import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Collection;

/**
 * A repository implementation used to obtain scan templates.
 *
 * @deprecated This interface has been deprecated.
 */
@Deprecated
public interface IScanTemplateRepository
{
	/**
	 *
	 * @param id
	 *		The id of the resource to check.
	 * @return true if the resource with the given id is built-in.
	 */
	public boolean isBuiltinScanTemplate(String id);

	/**
	 *
	 * @param id
	 *		The id of the resource to check.
	 * @return true if the resource with the given id is a global resource
	 * and is custom.
	 */
	public boolean isCustomGlobalScanTemplate(String id);

    /**
     *
     * @return A list of all scan templates.
     * @throws com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException Caused by a repository failure.
     */
    public Collection<BaseScanTemplate> getScanTemplates() throws ScanTemplateRepositoryException;

    /**
     * @param projectID the ID of the project.
     * @return The scan templates of the given project.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     */
    public Collection<BaseScanTemplate> getScanTemplates(SiloID projectID) throws ScanTemplateRepositoryException;

    /**
     * Will return ALL project and global scan templates available to the given project ID.
     * @param projectID the ID of the project.
     * @return A list of all scan templates for the given project.
     * @throws ScanTemplateRepositoryException
     */
    public Collection<BaseScanTemplate> getAvailableScanTemplates(SiloID projectID) throws ScanTemplateRepositoryException;

    /**
     *
     * @param id The id of the template to return.
     * @return The template with the given id, or null.
     * @throws com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException Caused by a repository failure.
     */
    public BaseScanTemplate getScanTemplate(String id) throws ScanTemplateRepositoryException;

    /**
     * @param projectID
     * @param id The id of the template to return.
     * @return The template with the given id, or null.
     * @throws ScanTemplateRepositoryException the template failed to be obtained.
     */
    public BaseScanTemplate getScanTemplate(SiloID projectID, String id) throws ScanTemplateRepositoryException;

    /**
     *
     * @param name The name of the template to return id for.
     * @return The id of the template with the given name, or null.
     * @throws com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException Caused by a repository failure.
     */
    public String getScanTemplateID(String name) throws ScanTemplateRepositoryException;

    /**
     * @param projectID
     * @param name The name of the template to return id for.
     * @return The id of the template with the given name.
     * @throws ScanTemplateRepositoryException the id failed to be obtained.
     */
    public String getScanTemplateID(SiloID projectID, String name) throws ScanTemplateRepositoryException;

    /**
     *
     * @param template The custom template to remove.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     * @throws ImmutableResourceException Caused by the template being immutable.
     */
    public void removeCustomScanTemplate(BaseScanTemplate template) throws ScanTemplateRepositoryException, ImmutableResourceException;

    /**
     *
     * @param projectID
     * @param template The custom template to remove.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     * @throws ImmutableResourceException Caused by the template being immutable.
     */
    public void removeCustomScanTemplate(SiloID projectID, BaseScanTemplate template) throws ScanTemplateRepositoryException, ImmutableResourceException;

    /**
     *
     * @param template The custom template to create.
     * @throws ExistingResourceException Raised if template exists.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     */
    public void createCustomScanTemplate(BaseScanTemplate template) throws ExistingResourceException, ScanTemplateRepositoryException;

    /**
     * @param projectID
     * @param template The custom template to create.
     * @throws ExistingResourceException Raised if template exists.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     */
    public void createCustomScanTemplate(SiloID projectID, BaseScanTemplate template) throws ExistingResourceException, ScanTemplateRepositoryException;

    /**
     *
     * @param template The custom template to update.
     * @throws ImmutableResourceException Raised if the template is not custom or is immutable.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     * @throws MissingResourceException
     */
    public void updateCustomScanTemplate(BaseScanTemplate template) throws ImmutableResourceException, ScanTemplateRepositoryException, MissingResourceException;

    /**
     * @param projectID
     * @param template The custom template to update.
     * @throws ImmutableResourceException Raised if the template is not custom or is immutable.
     * @throws ScanTemplateRepositoryException Caused by a repository failure.
     * @throws MissingResourceException
     */
    public void updateCustomScanTemplate(SiloID projectID, BaseScanTemplate template) throws ScanTemplateRepositoryException, ImmutableResourceException, MissingResourceException;

	/**
	 * The name returned is guaranteed to be available.
	 * @param name The name to check.
	 * @return An available name.
	 * @throws ScanTemplateRepositoryException the name availability could not be determined.
	 */
	public String getAvailableScanTemplateName(String name) throws ScanTemplateRepositoryException;

	/**
	 * The name returned is guaranteed to be available.
 	 * @param projectID
	 * @param name The name to check.
	 * @return An available name.
	 * @throws ScanTemplateRepositoryException the name availability could not be determined.
	 */
	public String getAvailableScanTemplateName(SiloID projectID, String name) throws ScanTemplateRepositoryException;
}
