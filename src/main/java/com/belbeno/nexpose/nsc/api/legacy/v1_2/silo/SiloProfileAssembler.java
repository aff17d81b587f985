/*
 * Translates silo profiles between the domain SiloProfile and the XML-facing SiloProfileConfig and
 * SiloProfileSummary. Going inbound, each named item in the config is resolved to a domain object
 * through SiloProfileService lookups, and service failures are rethrown as Api12Exception; going
 * outbound, domain objects are reduced back to their names. For licensed modules, scan templates,
 * report templates and scan engines, an "all" flag is copied and the explicit list is converted
 * only when that flag is false, while restricted report sections and formats are always converted.
 * Summaries replace lists with counts, taking the count from the service's full catalogue when the
 * flag is set.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloProfileLicenseModule;
import com.belbeno.nex.nsc.silo.SiloProfileReportTemplate;
import com.belbeno.nex.nsc.silo.SiloProfileRestrictedReportSection;
import com.belbeno.nex.nsc.silo.SiloProfileScanEngine;
import com.belbeno.nex.nsc.silo.SiloProfileScanTemplate;
import com.belbeno.nex.nsc.silo.SiloRestrictedReportFormat;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.report.ReportFormatType;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds only static methods and no state, so calls can run in any order.
 */
public class SiloProfileAssembler {
    /**
     * Builds the domain profile from a request config; any name lookup that fails in the service
     * aborts the whole conversion with Api12Exception, and no partial profile is returned.
     */
    public static SiloProfile convert(SiloProfileConfig info, SiloProfileService profileService)
            throws Api12Exception, SiloProfileServiceException {
        SiloProfileID profileID = new SiloProfileID(info.getSiloProfileID());
        SiloProfile profile = new SiloProfile(profileID, info.getName(), info.getDescription());

        // When the flag is true the config's module list is ignored, even if it names modules.
        profile.setAllLicenseModules(info.isAllLicensedModules());
        if (!info.isAllLicensedModules()) {
            // Reads getLicensedModules(), which SiloProfileConfig initializes and its setter keeps
            // non-null.
            profile.setLicenseModules(convertLicenseModules(info, profileService));
        }

        profile.setAllScanTemplates(info.isAllGlobalScanTemplates());
        if (!info.isAllGlobalScanTemplates()) {
            profile.setScanTemplates(convertScanTemplates(info, profileService));
        }

        profile.setAllReportTemplates(info.isAllGlobalReportTemplates());
        if (!info.isAllGlobalReportTemplates()) {
            profile.setReportTemplates(convertReportTemplates(info, profileService));
        }

        profile.setAllScanEngines(info.isAllGlobalScanEngines());
        if (!info.isAllGlobalScanEngines()) {
            profile.setScanEngines(convertScanEngines(info, profileService));
        }

        // Sections and formats have no "all" flag, so their lists are converted on every call,
        // even when empty.
        profile.setRestrictedReportSections(convertRestrictedReportSections(info, profileService));
        profile.setRestrictedReportFormats(getRestrictedReportFormats(info));

        return profile;
    }

    /**
     * Turns a domain profile back into the request-shaped config, keeping only names; list
     * containers stay at the config's empty defaults when the matching flag is true.
     */
    public static SiloProfileConfig convert(SiloProfile profile) throws SiloProfileServiceException {
        // getID() returns the raw ID object, which must be a String here or the cast throws
        // ClassCastException.
        SiloProfileConfig info = new SiloProfileConfig((String) profile.getID().getID(), profile.getName(),
                profile.getDescription());

        info.setAllLicensedModules(profile.isAllLicenseModules());
        if (!profile.isAllLicenseModules()) {
            info.setLicensedModules(getLicenseModules(profile.getLicenseModules()));
        }
        info.setAllGlobalScanTemplates(profile.isAllScanTemplates());
        if (!profile.isAllScanTemplates()) {
            info.setGlobalScanTemplates(getGlobalScanTemplates(profile.getScanTemplates()));
        }

        info.setAllGlobalReportTemplates(profile.isAllReportTemplates());
        if (!profile.isAllReportTemplates()) {
            info.setGlobalReportTemplates(getGlobalReportTemplates(profile.getReportTemplates()));
        }

        info.setAllGlobalScanEngines(profile.isAllScanEngines());
        if (!profile.isAllScanEngines()) {
            info.setGlobalScanEngines(getGlobalScanEngines(profile.getScanEngines()));
        }

        // Report formats are mapped back by exporter name, the reverse of
        // getRestrictedReportFormats(SiloProfileConfig).
        info.setRestrictedReportSections(getRestrictedReportSections(profile.getRestrictedReportSections()));
        info.setRestrictedReportFormats(getRestrictedReportFormats(profile.getRestrictedReportFormats()));
        return info;
    }

    /**
     * Produces counts instead of lists. For each flagged category the count is the size of the
     * service's full list, otherwise the size of the profile's own list; for example a profile
     * with all scan templates while the service knows 12 reports 12, but one limited to 3
     * templates reports 3.
     */
    public static SiloProfileSummary convertToSummary(SiloProfile profile, SiloProfileService profileService)
            throws SiloProfileServiceException {
        SiloProfileSummary summary = new SiloProfileSummary((String) profile.getID().getID(), profile.getName(),
                profile.getDescription());
        summary.setAllLicensedModules(profile.isAllLicenseModules());
        if (profile.isAllLicenseModules()) {
            // Calls the service for the full catalogue size on each flagged category, so one
            // summary can make up to four service calls.
            summary.setLicensedModulesCount(profileService.getAllLicenseModules().size());
        } else {
            summary.setLicensedModulesCount(profile.getLicenseModules().size());
        }
        summary.setAllGlobalScanTemplates(profile.isAllScanTemplates());
        if (profile.isAllScanTemplates()) {
            summary.setGlobalScanTemplatesCount(profileService.getAllScanTemplates().size());
        } else {
            summary.setGlobalScanTemplatesCount(profile.getScanTemplates().size());
        }

        summary.setAllGlobalReportTemplates(profile.isAllReportTemplates());
        if (profile.isAllReportTemplates()) {
            summary.setGlobalReportTemplatesCount(profileService.getAllReportTemplates().size());
        } else {
            summary.setGlobalReportTemplatesCount(profile.getReportTemplates().size());
        }

        summary.setAllGlobalScanEngines(profile.isAllScanEngines());
        if (profile.isAllScanEngines()) {
            summary.setGlobalScanEnginesCount(profileService.getAllScanEngines().size());
        } else {
            summary.setGlobalScanEnginesCount(profile.getScanEngines().size());
        }

        // Restricted sections and formats are counted straight from the profile, with no service
        // call.
        summary.setRestrictedReportSectionsCount(profile.getRestrictedReportSections().size());
        summary.setRestrictedReportFormatsCount(profile.getRestrictedReportFormats().size());

        return summary;
    }

    /**
     * Each of the name-mapping helpers below copies one name per domain object into a new list,
     * keeping the collection's iteration order and any duplicates.
     */
    private static LicensedModules getLicenseModules(Collection<SiloProfileLicenseModule> licenseModules) {
        List<LicensedModule> licensedModuleList = new ArrayList<>();
        for (SiloProfileLicenseModule licenseModule : licenseModules) {
            licensedModuleList.add(new LicensedModule(licenseModule.getName()));
        }
        return new LicensedModules(licensedModuleList);
    }

    private static GlobalReportTemplates getGlobalReportTemplates(
            Collection<SiloProfileReportTemplate> reportTemplates) {
        List<GlobalReportTemplate> globalReportTemplateList = new ArrayList<>();
        for (SiloProfileReportTemplate reportTemplate : reportTemplates) {
            globalReportTemplateList.add(new GlobalReportTemplate(reportTemplate.getName()));
        }
        return new GlobalReportTemplates(globalReportTemplateList);
    }

    private static GlobalScanEngines getGlobalScanEngines(Collection<SiloProfileScanEngine> scanEngines) {
        List<GlobalScanEngine> globalScanEngineList = new ArrayList<>();
        for (SiloProfileScanEngine scanEngine : scanEngines) {
            globalScanEngineList.add(new GlobalScanEngine(scanEngine.getScanEngineName()));
        }
        return new GlobalScanEngines(globalScanEngineList);
    }

    private static GlobalScanTemplates getGlobalScanTemplates(Collection<SiloProfileScanTemplate> scanTemplates) {
        List<GlobalScanTemplate> globalScanTemplateList = new ArrayList<>();
        for (SiloProfileScanTemplate scanTemplate : scanTemplates) {
            globalScanTemplateList.add(new GlobalScanTemplate(scanTemplate.getScanTemplateName()));
        }
        return new GlobalScanTemplates(globalScanTemplateList);
    }

    private static RestrictedReportSections getRestrictedReportSections(
            Collection<SiloProfileRestrictedReportSection> restrictedReportSections) {
        List<RestrictedReportSection> restrictedReportSectionList = new ArrayList<>();
        for (SiloProfileRestrictedReportSection reportSection : restrictedReportSections) {
            restrictedReportSectionList.add(new RestrictedReportSection(reportSection.getName()));
        }
        return new RestrictedReportSections(restrictedReportSectionList);
    }

    /**
     * Converts domain formats to API formats by looking up each exporter name with
     * ReportFormatType.fromExporterName, then assigns the list directly into the container's field
     * instead of through a setter.
     */
    private static RestrictedReportFormats getRestrictedReportFormats(
            Collection<SiloRestrictedReportFormat> restrictedReportFormats) {
        List<RestrictedReportFormat> restrictedReportFormatList = new ArrayList<>();
        // The container's list field is overwritten below, so the result holds exactly the
        // converted entries.
        RestrictedReportFormats restrictedReportFormats2 = new RestrictedReportFormats();
        for (SiloRestrictedReportFormat restrictReportFormat : restrictedReportFormats) {
            RestrictedReportFormat format = new RestrictedReportFormat();
            // fromExporterName maps the stored exporter name to the enum; the reverse mapping uses
            // getExporterName in the other overload.
            format.m_reportFormatType = ReportFormatType.fromExporterName(restrictReportFormat.getExporterName());
            restrictedReportFormatList.add(format);
        }
        restrictedReportFormats2.m_restrictedReportFormatList = restrictedReportFormatList;
        return restrictedReportFormats2;
    }

    /**
     * Resolves the config's engine names to domain engines in one service call. The result is the
     * service's list as returned, and an empty list comes back without a lookup when the config
     * says all engines apply.
     */
    private static List<SiloProfileScanEngine> convertScanEngines(SiloProfileConfig info,
            SiloProfileService profileService) throws Api12Exception {
        List<SiloProfileScanEngine> scanEngines = new ArrayList<>();
        // Names are gathered in the config's list order and passed unchanged, duplicates included.
        List<String> nameList = new ArrayList<>();
        if (!info.isAllGlobalScanEngines()) {
            for (GlobalScanEngine scanEngine : info.getGlobalScanEngines().getGlobalScanEngines()) {
                nameList.add(scanEngine.getEngineName());
            }
            try {
                scanEngines = profileService.findScanEngineByNames(nameList);
            } catch (SiloProfileServiceException error) {
                // Rethrows the service failure as Api12Exception, the type this helper declares.
                throw new Api12Exception(error);
            }
        }
        return scanEngines;
    }

    /**
     * Same pattern for report templates: collect template names, then one
     * findReportTemplateByNames call.
     */
    private static List<SiloProfileReportTemplate> convertReportTemplates(SiloProfileConfig info,
            SiloProfileService profileService) throws Api12Exception {
        List<SiloProfileReportTemplate> reportTemplates = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        if (!info.isAllGlobalReportTemplates()) {
            for (GlobalReportTemplate template : info.getGlobalReportTemplates().getGlobalReportTemplates()) {
                nameList.add(template.getTemplateName());
            }
            try {
                reportTemplates = profileService.findReportTemplateByNames(nameList);
            } catch (SiloProfileServiceException error) {
                throw new Api12Exception(error);
            }
        }
        return reportTemplates;
    }

    /**
     * Same pattern for scan templates via findScanTemplateByNames.
     */
    private static List<SiloProfileScanTemplate> convertScanTemplates(SiloProfileConfig info,
            SiloProfileService profileService) throws Api12Exception {
        List<SiloProfileScanTemplate> scanTemplates = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        if (!info.isAllGlobalScanTemplates()) {
            for (GlobalScanTemplate template : info.getGlobalScanTemplates().getGlobalScanTemplates()) {
                nameList.add(template.getTemplateName());
            }
            try {
                scanTemplates = profileService.findScanTemplateByNames(nameList);
            } catch (SiloProfileServiceException error) {
                throw new Api12Exception(error);
            }
        }
        return scanTemplates;
    }

    /**
     * Same pattern for license modules via findLicModuleByNames.
     */
    private static List<SiloProfileLicenseModule> convertLicenseModules(SiloProfileConfig info,
            SiloProfileService profileService) throws Api12Exception {
        List<SiloProfileLicenseModule> licModules = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        if (!info.isAllLicensedModules()) {
            for (LicensedModule licModule : info.getLicensedModules().getLicensedModules()) {
                nameList.add(licModule.getModuleName());
            }
            try {

                licModules = profileService.findLicModuleByNames(nameList);
            } catch (SiloProfileServiceException error) {

                throw new Api12Exception(error);
            }
        }
        return licModules;
    }

    /**
     * Unlike the four helpers above, there is no flag guard here, so the service is queried even
     * when the config lists no sections.
     */
    private static List<SiloProfileRestrictedReportSection> convertRestrictedReportSections(SiloProfileConfig info,
            SiloProfileService profileService) throws Api12Exception {
        List<SiloProfileRestrictedReportSection> restrictedReportSections = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (RestrictedReportSection reportSection : info.getRestrictedReportSections()
                .getRestrictedReportSections()) {
            nameList.add(reportSection.getReportSectionName());
        }
        try {
            restrictedReportSections = profileService.findRestrictedReportSections(nameList);
        } catch (SiloProfileServiceException error) {
            throw new Api12Exception(error);
        }

        return restrictedReportSections;
    }

    /**
     * Converts API formats to domain formats by each format's exporter name; every entry's
     * m_reportFormatType must be non-null, since getExporterName is called on it directly.
     */
    private static List<SiloRestrictedReportFormat> getRestrictedReportFormats(SiloProfileConfig config) {
        List<SiloRestrictedReportFormat> reportFormatList = new ArrayList<>();

        // Reads the list field directly, so the container from getRestrictedReportFormats must
        // have a non-null list.
        for (RestrictedReportFormat restrictedReportFormat : config.getRestrictedReportFormats().m_restrictedReportFormatList) {

            reportFormatList.add(new SiloRestrictedReportFormat(restrictedReportFormat.m_reportFormatType
                    .getExporterName()));
        }

        return reportFormatList;
    }

}
