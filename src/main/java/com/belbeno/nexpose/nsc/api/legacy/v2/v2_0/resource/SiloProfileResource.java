/*
 * Holds a silo profile as a JSON-mapped bean: an id, name and description, five collections of
 * profile entries, a collection of restricted report format strings, and four boolean flags, each
 * written under a snake_case key named on its getter. Setters store whatever they are given,
 * including null, and keep collection references exactly as passed, so later changes to a caller's
 * collection show through this object. Equality and hashing both cover the same thirteen fields,
 * so two profiles with matching values compare equal and hash alike.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.nsc.silo.SiloProfileLicenseModule;
import com.belbeno.nex.nsc.silo.SiloProfileReportTemplate;
import com.belbeno.nex.nsc.silo.SiloProfileRestrictedReportSection;
import com.belbeno.nex.nsc.silo.SiloProfileScanEngine;
import com.belbeno.nex.nsc.silo.SiloProfileScanTemplate;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class SiloProfileResource extends Resource {
	private String m_name;
	private String m_description;
	private String m_id;
	
	/**
	 * Each collection is the caller's own instance, not a copy; null means none was set. Equality
	 * uses the concrete collection's equals, so a List and a Set with the same elements do not
	 * compare equal.
	 */
	private Collection<SiloProfileLicenseModule> m_licenseModules;
	private Collection<SiloProfileScanTemplate> m_scanTemplates;
	private Collection<SiloProfileScanEngine> m_scanEngines;
	private Collection<SiloProfileReportTemplate> m_reportTemplates;
	private Collection<SiloProfileRestrictedReportSection> m_restrictedReportSections;
	
	private Collection<String> m_restrictedReportFormats;
	
	/**
	 * These flags default to false and are serialized independently of the matching collections;
	 * nothing here ties a flag to whether its collection is empty or null.
	 */
	private boolean m_allLicenseModules;
	private boolean m_allScanTemplates;
	private boolean m_allReportTemplates;
	private boolean m_allScanEngines;
	
	public SiloProfileResource() {
    }

	/**
	 * Written as "id" in JSON even though the accessor is named getSiloProfileID.
	 */
	@JsonProperty("id")
	public String getSiloProfileID() {
		return m_id;
	}

	public void setSiloProfileID(String id) {
		m_id = id;
	}
	
	@JsonProperty("name")
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	@JsonProperty("description")
	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	@JsonProperty("license_modules")
	public Collection<SiloProfileLicenseModule> getLicenseModules() {
		return m_licenseModules;
	}

	public void setLicenseModules(Collection<SiloProfileLicenseModule> licenseModules) {
		m_licenseModules = licenseModules;
	}
	
	@JsonProperty("scan_templates")
	public Collection<SiloProfileScanTemplate> getScanTemplates() {
		return m_scanTemplates;
	}

	public void setScanTemplates(Collection<SiloProfileScanTemplate> scanTemplates) {
		m_scanTemplates = scanTemplates;
	}

	@JsonProperty("scan_engines")
	public Collection<SiloProfileScanEngine> getScanEngines() {
		return m_scanEngines;
	}

	public void setScanEngines(Collection<SiloProfileScanEngine> scanEngines) {
		m_scanEngines = scanEngines;
	}

	@JsonProperty("report_templates")
	public Collection<SiloProfileReportTemplate> getReportTemplates() {
		return m_reportTemplates;
	}

	public void setReportTemplates(Collection<SiloProfileReportTemplate> reportTemplates) {
		m_reportTemplates = reportTemplates;
	}

	@JsonProperty("restricted_report_sections")
	public Collection<SiloProfileRestrictedReportSection> getRestrictedReportSections() {
		return m_restrictedReportSections;
	}

	public void setRestrictedReportSections(Collection<SiloProfileRestrictedReportSection> restrictedReportSections) {
		m_restrictedReportSections = restrictedReportSections;
	}

	@JsonProperty("restricted_report_formats")
	public Collection<String> getRestrictedReportFormats() {
		return m_restrictedReportFormats;
	}

	public void setRestrictedReportFormats(Collection<String> restrictedReportFormats) {
		m_restrictedReportFormats = restrictedReportFormats;
	}

	@JsonProperty("all_license_modules")
	public boolean isAllLicenseModules() {
		return m_allLicenseModules;
	}

	public void setAllLicenseModules(boolean allLicenseModules) {
		m_allLicenseModules = allLicenseModules;
	}

	@JsonProperty("all_scan_templates")
	public boolean isAllScanTemplates() {
		return m_allScanTemplates;
	}

	public void setAllScanTemplates(boolean allScanTemplates) {
		m_allScanTemplates = allScanTemplates;
	}

	@JsonProperty("all_report_templates")
	public boolean isAllReportTemplates() {
		return m_allReportTemplates;
	}

	public void setAllReportTemplates(boolean allReportTemplates) {
		m_allReportTemplates = allReportTemplates;
	}

	@JsonProperty("all_scan_engines")
	public boolean isAllScanEngines() {
		return m_allScanEngines;
	}

	public void setAllScanEngines(boolean allScanEngines) {
		m_allScanEngines = allScanEngines;
	}
	
	@Override
	public int hashCode() {
        // Appends all thirteen fields, the same set equals compares; a field added to one method
        // must be added to the other, or equal objects could hash differently. Collections
        // contribute their own hashCode, so changing a collection after this object is placed in a
        // hash-based container changes the value.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_id);
        builder.append(m_name);
        builder.append(m_description);
        builder.append(m_licenseModules);
        builder.append(m_scanTemplates);
        builder.append(m_scanEngines);
        builder.append(m_reportTemplates);
        builder.append(m_restrictedReportSections);
        builder.append(m_restrictedReportFormats);
        builder.append(m_allLicenseModules);
        builder.append(m_allScanTemplates);
        builder.append(m_allReportTemplates);
        builder.append(m_allScanEngines);
        return builder.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
        if (obj == this) {
        	return true;
        }

        if (obj instanceof SiloProfileResource) {
        	SiloProfileResource other = (SiloProfileResource) obj;
        	// Objects.equals treats two nulls as equal, and the primitive booleans are autoboxed
        	// and compared by value. The field order differs from hashCode, but the fields are the
        	// same. Because the check uses instanceof, a subclass instance can also compare equal.
        	return Objects.equals(m_id, other.m_id)
        			&& Objects.equals(m_name, other.m_name)
        			&& Objects.equals(m_licenseModules, other.m_licenseModules)
        			&& Objects.equals(m_scanTemplates, other.m_scanTemplates)
        			&& Objects.equals(m_scanEngines, other.m_scanEngines)
        			&& Objects.equals(m_reportTemplates, other.m_reportTemplates)
        			&& Objects.equals(m_restrictedReportSections, other.m_restrictedReportSections)
        			&& Objects.equals(m_restrictedReportFormats, other.m_restrictedReportFormats)
        			&& Objects.equals(m_allLicenseModules, other.m_allLicenseModules)
        			&& Objects.equals(m_allScanEngines, other.m_allScanEngines)
        			&& Objects.equals(m_allScanTemplates, other.m_allScanTemplates)
        			&& Objects.equals(m_allReportTemplates, other.m_allReportTemplates)
        			&& Objects.equals(m_description, other.m_description);
        }

        // A null argument and objects of other types end up here, since instanceof is false for
        // null.
        return false;
	}
}
