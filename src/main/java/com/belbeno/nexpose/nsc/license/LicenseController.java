package com.belbeno.nexpose.nsc.license;

import com.google.common.base.Strings;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseUtils;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.BaseController;
import com.belbeno.nexpose.nsc.controller.PrivateAPI;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller related to license management.
 */
@PrivateAPI
public class LicenseController extends BaseController
{
   /**
    * The {@link ISiloIDProvider} for this controller
    */
   private ISiloIDProvider m_siloIDProvider;

   /**
    * Uploads a new signed clear text XML license file.
    * @param license the {@link MultipartFile}
    * @return always success
    * @throws IOException file read/write error
    */
   @RequestMapping(value = "/license/file", method = RequestMethod.POST)
   public @ResponseBody String uploadPolicy(@RequestParam("license") MultipartFile license) throws IOException
   {
      // validation
      if(Strings.isNullOrEmpty(license.getOriginalFilename()))
      {
         // Rejects a missing or blank filename before any temporary file is made;
         // handleLicenseError below turns the exception into the error response.
         throw new LicenseException("A valid license file must be provided.");
      }

      // activate the license
      File fLicense = LicenseUtils.generateTempLicenseFile(new File(".")).getAbsoluteFile();
      // The upload is written to a temporary file in the working directory because activation
      // takes a File, not a stream.
      try
      {
         license.transferTo(fLicense);
         NSC.getNSCActivator().activateFile(fLicense);
      }
      catch(Exception e) {
         // Any failure from the transfer or the activation is rethrown as a LicenseException,
         // keeping its message, so handleLicenseError answers it.
         throw new LicenseException(e.getMessage(), e);
      }
      finally
      {
         // The temporary copy is deleted whether activation succeeds or fails, so no uploaded
         // license stays in the working directory.
         Files.deleteIfExists(fLicense.toPath());
      }

      // failures are thrown above, so return success
      return "{\"success\": true}";
   }

   /**
    * Retrieve the feature set.
    * @return a JSON {@link HashMap} representation of the license feature set
    */
    @RequestMapping(value = "/license/features", method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody HashMap<String, Object> featureSet() {
        // The silo comes from the injected provider, so setSiloIDProvider must run before any
        // request arrives.
        final IFeatureSet fs;
        final SiloID siloID = this.m_siloIDProvider.getID();
        // A null silo id falls back to the global feature set rather than failing.
        if(siloID == null)
        {
            // use the default (global) features if no silo id is present
            fs = FeatureSet.getFeatureSet();
        }
        else
        {
            // retrieve the silo features if a silo id is present
            fs = SiloFeatureSet.getSiloFeatureSet(siloID);
        }

        // These key names are the JSON body of the response; renaming one changes what callers
        // receive. Edition strings are escaped for JavaScript.
        HashMap<String, Object> map = new HashMap<>();
        map.put("edition",                      StringUtils.javaScriptEscape(fs.getEdition()));
        map.put("eval",                         fs.isEval());
        map.put("maxUsers",                     fs.getMaxUsers());
        map.put("supportsConcurrentUserLogins", fs.isConcurrentUserLoginSupported());
        map.put("supportsExternalUserAuth",     fs.isExternalUserAuthSupported());
        map.put("supportsCustomRoles",          fs.isCustomRolesSupported());
        map.put("supportsAPI",                  fs.isAPISupported());
        map.put("supportsScanEngines",          fs.isScanEnginesSupported());
        map.put("supportsCustomDatastore",      fs.isCustomDatastoreSupported());
        map.put("supportsExporting",            fs.isExportingSupported());
        map.put("supportsReportDistribution",   fs.isReportDistributionSupported());
        map.put("supportsReportCopyOnServer",   fs.isReportCopyOnServerSupported());
        map.put("supportsSmtpRelayServer",      fs.isSmtpRelayServerSupported());
        map.put("supportsTicketing",            fs.isTicketingSupported());
        map.put("supportsAlerting",             fs.isAlertingSupported());
        map.put("supportsCustomScanTemplates",  fs.isCustomScanTemplatesSupported());
        map.put("supportsCustomReportTemplates",fs.isCustomReportTemplatesSupported());
        map.put("supportsCustomRiskModels",     fs.isCustomRiskModelsSupported());
        map.put("supportsHostedEngine",         fs.isHostedEngineSupported());
        map.put("supportsVirtualization",       fs.isLicensedOption(LicensedOption.VIRTUALIZATION));
        map.put("supportsMobile",               fs.isLicensedOption(LicensedOption.MOBILE));
        map.put("supportsAllBuiltInReportTemplates", fs.allowsAllBuiltInReportTemplates());
        map.put("supportsMultiTenant",          fs.isMultiTenantSupported());
        map.put("supportsScanEnginePool",       fs.isEnginePoolSupported());
        map.put("defaultEdition",               StringUtils.javaScriptEscape(fs.getDefaultEdition()));
        map.put("licensedOptions",              fs.getLicensedOptions());

        // The early-access key is added only when supported, so its absence, never a false value,
        // means unsupported.
        if(fs.isEarlyAccessSupported())
        {
            map.put("supportsEarlyAccess",      fs.isEarlyAccessSupported());
        }

        return map;
    }

   /**
    * Sets the silo id provider.
    * @param provider the provider for the id value
    */
    public void setSiloIDProvider(ISiloIDProvider provider) {
        this.m_siloIDProvider = provider;
    }

   /**
    * Local exception handler for license related exceptions
    * @param licError the exception that occurred
    * @param request the {@link HttpServletRequest}
    * @param response the {@link HttpServletResponse}
    * @return a {@link ModelAndView} reference if the request is iframe based or null otherwise
    * @throws IOException error writing the response
    */
    @ExceptionHandler( { LicenseException.class, ZipException.class })
    public ModelAndView handleLicenseError(Exception licError, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // For iframe requests the message goes into the returned model. Otherwise the message is
        // written directly with status 400, and null is returned because the response is already
        // complete.
        ModelAndView mav = getIFrameResponse(request, response);
        if(mav != null) {
            mav.addObject("response", licError.getMessage());
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(licError.getMessage());
        }
        return mav;
    }
}
