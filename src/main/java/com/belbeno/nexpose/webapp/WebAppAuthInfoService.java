package com.belbeno.nexpose.webapp;

import com.belbeno.nex.nsc.site.SiteID;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WebAppAuthInfoService
{
    private WebAppAuthInfoRepository m_webConfigRepo;

    /**
     * The repository is injected through the constructor and never replaced.
     */
    public WebAppAuthInfoService(WebAppAuthInfoRepository webConfigRepo)
    {
        m_webConfigRepo = webConfigRepo;
    }
    /**
     * Creates a web config.
     *
     * @param webAppAuthInfo the web config to create.
     * @param siteID         the ID of the site to which the web config is associated.
     * @throws WebAppAuthInfoServiceException Thrown when the web config cannot be created.
     */
    @Transactional(rollbackFor = WebAppAuthInfoServiceException.class)
    public void createWebAppConfig(WebAppAuthInfo webAppAuthInfo, SiteID siteID) throws WebAppAuthInfoServiceException
    {
        // Checked here because the repository calls getID() on the site ID without checking it.
        if (siteID == null)
        {
            throw new IllegalArgumentException("The site ID must not be null");
        }
        // rollbackFor is needed because WebAppAuthInfoServiceException is checked, and Spring
        // rolls back only on unchecked exceptions by default.
        try
        {
            m_webConfigRepo.createWebAppConfig(webAppAuthInfo, siteID);
        }
        catch (WebAppAuthInfoRepositoryException e)
        {
            throw new WebAppAuthInfoServiceException("Unable to create web config", e);
        }
    }

    /**
     * Deletes all web configs that is associated with a site.
     *
     * @param siteID The site ID to which the web config is related to.
     * @throws WebAppAuthInfoServiceException Thrown when the web configs could not be deleted.
     */
    @Transactional(rollbackFor = WebAppAuthInfoServiceException.class)
    public void deleteWebAppConfigs(SiteID siteID) throws WebAppAuthInfoServiceException
    {
        try
        {
            // Removing a site with no configs succeeds, since the repository does not check the
            // row count here.
            m_webConfigRepo.deleteWebAppConfigs(siteID);
        }
        catch (WebAppAuthInfoRepositoryException e)
        {
            throw new WebAppAuthInfoServiceException("Unable to delete web configs for site with ID: " + siteID.getID(), e);
        }
    }

    /**
     * Gets all web configs for a site.
     *
     * @param siteID The site ID of the web configs.
     * @return a list of the web app auth infos for the site.
     * @throws WebAppAuthInfoServiceException Thrown when the configs cannot be retrieved.
     */
    public List<WebAppAuthInfo> getWebAppConfigs(SiteID siteID) throws WebAppAuthInfoServiceException
    {
        try
        {
            // Not transactional, unlike the writing methods.
            return m_webConfigRepo.getWebAppConfigs(siteID);
        }
        catch (WebAppAuthInfoRepositoryException e)
        {
            throw new WebAppAuthInfoServiceException("Unable to get web application configs", e);
        }
    }

    /**
     * Deletes a web app config with a given ID.
     *
     * @param webConfigID the unique ID of the web app auth info.
     * @throws NoSuchWebAuthInfoServiceException Thrown if no web config with the ID exists.
     * @throws WebAppAuthInfoServiceException Thrown if the database could not be updated.
     */
    @Transactional(rollbackFor = WebAppAuthInfoServiceException.class)
    public void deleteWebAppConfig(WebAppAuthInfoID webConfigID) throws WebAppAuthInfoServiceException, NoSuchWebAuthInfoServiceException
    {
        try
        {
           // Catch order matters: the NoSuch subclass must come first, and Java rejects the
           // reverse as unreachable. Both map to service exceptions, which roll back.
           m_webConfigRepo.deleteWebAppConfig(webConfigID);
        }
        catch (NoSuchWebAuthInfoRepositoryException e)
        {
            throw new NoSuchWebAuthInfoServiceException("Could not find record for web config ID: " + webConfigID.getID(), e);
        }
        catch (WebAppAuthInfoRepositoryException e)
        {
            throw new WebAppAuthInfoServiceException("A problem occured when trying to delete web config with ID: " + webConfigID.getID(), e);
        }
    }

}
