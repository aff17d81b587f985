/*
 * Serves the nexpose-features.js script as a file from FeatureSetService for request paths ending
 * in /scripts/nexpose-features.js. The console-wide feature set file is used in boot mode 2 or
 * when the security context holds no silo ID; otherwise the file for the current silo is served.
 * When the service returns no file, a FeatureSetException is thrown instead of a response.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.editions.FeatureSetException;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.web.feature.FeatureSetService;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@PrivateAPI
public class FeatureSetController extends BaseController
{
    private FeatureSetService m_featureSetService;
    private MaintenanceManager m_maintenanceManager;

    /**
     * Sets the feature set service implementation.
     * 
     * @param service
     *            The feature set service implementation to set
     */
    public void setFeatureSetService(FeatureSetService service)
    {
        this.m_featureSetService = Contracts.nonNullValue(service, "feature set service");
    }

    /**
     * Sets the maintenance manager implementation.
     * 
     * @param manager
     *            The maintenance manager implementation to set
     */
    public void setMaintenanceManager(MaintenanceManager manager)
    {
        this.m_maintenanceManager = Contracts.nonNullValue(manager, "maintenance manager");
    }

    @ResponseBody
    @OverrideTypeRequestMapping
    @RequestMapping(value = "**/scripts/nexpose-features.js", method = { RequestMethod.GET, RequestMethod.HEAD })
    public FileSystemResource getFeatureSet(HttpServletRequest request, HttpServletResponse response)
            throws FeatureSetException, IOException
    {
        Object m = null;
        File file;
        
        // A maintenance manager that was never set is treated like any other boot mode and falls
        // through to the silo lookup.
        if ((m_maintenanceManager != null) && 
            (m_maintenanceManager.getBootMode() == 2))
        {
            // boot mode 2: use the console-wide feature set file
            file = m_featureSetService.getFeatureSetFile();
        }
        else
        {
            // The silo comes from the security context, not from the request path.
            SiloID siloID = SecurityContextHolderFacade.getSiloID();
            if (siloID != null)
            {
                file = m_featureSetService.getSiloFeatureSetFile(siloID);
            }
            else
            {
                file = m_featureSetService.getFeatureSetFile();
            }
        }

        // Only a null File raises the exception; a non-null one is wrapped without checking that
        // it exists on disk.
        if (file != null)
        {
            return new FileSystemResource(file);
        }
        throw new FeatureSetException("The requested feature set was not found.");
    }
}
