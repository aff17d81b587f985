/*
 * Manages report templates in two scopes, global and silo. In each scope it can create, update,
 * copy under a new name, remove, and look up templates by ID or name. It also lists licensed and
 * available templates, custom template types, report section names, section configs and section
 * data, and restricted sections. Most methods report failure through
 * ReportTemplateServiceException, while the boolean checks and getReportTemplate declare none.
 */
package com.belbeno.nexpose.report;

import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IReportTemplateService
{
	void removeGlobalReportTemplate(ReportTemplateID templateID) throws ReportTemplateServiceException;

	void removeSiloReportTemplate(ReportTemplateID templateID) throws ReportTemplateServiceException;

	boolean isGlobalReportTemplate(ReportTemplateID templateID);

	ReportTemplate getReportTemplate(ReportTemplateID id);

	Collection<ReportTemplate> getLicensedReportTemplates() throws ReportTemplateServiceException;

	Collection<ReportTemplate> getAvailableReportTemplates() throws ReportTemplateServiceException;

	Collection<ReportTemplateType> getCustomReportTemplateTypes();

	List<String> getReportSectionNames() throws ReportTemplateServiceException;

	/**
	 * Maps each string key to a pair of a section config and an integer.
	 */
	Map<String, Pair<ReportSectionConfig, Integer>> getReportSectionConfigs() throws ReportTemplateServiceException;

	/**
	 * The two overloads differ only by an optional template file; the update methods follow the
	 * same pattern.
	 */
	void createSiloReportTemplate(ReportTemplate template) throws ReportTemplateServiceException;
	void createSiloReportTemplate(ReportTemplate template, File reportTemplateFile) throws ReportTemplateServiceException;

	List<String> retrieveRestrictedReportSections() throws ReportTemplateServiceException;

	void createGlobalReportTemplate(ReportTemplate template) throws ReportTemplateServiceException;

	void updateSiloReportTemplate(ReportTemplate template, File reportTemplateFile) throws ReportTemplateServiceException;
	void updateSiloReportTemplate(ReportTemplate template) throws ReportTemplateServiceException;

	void updateGlobalReportTemplate(ReportTemplate template) throws ReportTemplateServiceException;

	ReportTemplate getSiloReportTemplate(ReportTemplateID templateID) throws ReportTemplateServiceException;

	ReportTemplate getGlobalReportTemplate(ReportTemplateID templateID) throws ReportTemplateServiceException;

	boolean isBuiltinReportTemplate(ReportTemplateID templateID);

	ReportTemplate getAvailableReportTemplate(ReportTemplateID templateID) throws ReportTemplateServiceException;

	/**
	 * Both copy methods return a new template made from the given one under newName.
	 */
	ReportTemplate copyGlobalReportTemplate(ReportTemplate template, String newName) throws ReportTemplateServiceException;

	ReportTemplate copySiloReportTemplate(ReportTemplate template, String newName) throws ReportTemplateServiceException;

	ReportTemplateID getSiloReportTemplateID(String name) throws ReportTemplateServiceException;

	ReportTemplateID getGlobalReportTemplateID(String name) throws ReportTemplateServiceException;

	List<ReportSectionData> getAllReportSections() throws ReportTemplateServiceException;

	void updateGlobalReportTemplate(ReportTemplate template, File reportTemplateFile) throws ReportTemplateServiceException;
}
