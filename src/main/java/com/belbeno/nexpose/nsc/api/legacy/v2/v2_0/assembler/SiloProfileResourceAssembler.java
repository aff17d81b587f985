/*
 * Maps silo profiles between the domain SiloProfile and the API SiloProfileResource. Each
 * direction first copies same-named bean properties with Spring's BeanUtils.copyProperties, then
 * sets the fields that need conversion, so those explicit values replace whatever the bulk copy
 * wrote. Restricted report formats are the main converted field: the domain keeps exporter names,
 * the resource keeps report format IDs, and ReportFormat translates between the two one entry at a
 * time.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloRestrictedReportFormat;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloProfileResource;
import com.belbeno.nexpose.report.ReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.springframework.beans.BeanUtils;

public class SiloProfileResourceAssembler {

	/**
	 * Requires a non-null profile; the inner value of its ID is cast to String, so it must be a
	 * String.
	 */
	public SiloProfileResource toResource(SiloProfile siloProfile) {
		Objects.requireNonNull(siloProfile, "The siloProfile value object parameter cannot be null");
		SiloProfileResource siloProfileResource = new SiloProfileResource();
		BeanUtils.copyProperties(siloProfile, siloProfileResource);
        // The ID is set after the bulk copy, so this String value is the one the resource keeps.
        siloProfileResource.setSiloProfileID((String) siloProfile.getID().getID());
		convertRestrictedReportFormats(siloProfile, siloProfileResource);

		return siloProfileResource;
	}

	/**
	 * A null or empty name fails with INVALID_VALUE naming siloProfileName before the SiloProfile
	 * is built.
	 */
	public SiloProfile toSiloProfile(SiloProfileResource siloProfileResource) {
		Objects.requireNonNull(siloProfileResource, "Silo Profile Resource cannot be null.");
		SiloProfileID siloProfileID = new SiloProfileID(siloProfileResource.getSiloProfileID());
		String name = siloProfileResource.getName();
		if(name == null || name.isEmpty()) {
			throw new APIRequestException("The silo profile name is invalid.", APIRequestException.ErrorCode.INVALID_VALUE, "siloProfileName");
		}
		SiloProfile siloProfile = new SiloProfile(siloProfileID, name);
		// The copy runs after the constructor has set the ID and the name, and before format
		// conversion, so the converted list is the one that stays.
		BeanUtils.copyProperties(siloProfileResource, siloProfile);
		convertRestrictedReportFormats(siloProfileResource, siloProfile);

		return siloProfile;
	}

    /**
     * Converts the rapid7.nexpose.report.ReportFormat exporter names to the ID so they
     * can be used in the external API.
     *
     * @param source the SiloProfile to convert.
     * @param target the SiloProfile resource.
     */
    private void convertRestrictedReportFormats(SiloProfile source, SiloProfileResource target) {
        Objects.requireNonNull(source, "Silo Profile cannot be null.");
        Objects.requireNonNull(target, "Silo Profile resource cannot be null.");

        final Collection<SiloRestrictedReportFormat> sourceFormats = source.getRestrictedReportFormats();
        final Collection<String> restrictedFormatIds = new ArrayList<>();
        // A null or empty source list yields an empty ID list on the resource, never null.
        if(sourceFormats != null && sourceFormats.size() > 0) {

            ReportFormat reportFormat;

            for (SiloRestrictedReportFormat sourceFormat : sourceFormats) {
                // Each stored exporter name is looked up with fromExporterName and written out as
                // the string form of that format's ID.
                reportFormat = ReportFormat.fromExporterName(sourceFormat.getExporterName());
                restrictedFormatIds.add(reportFormat.getID().toString());
            }
        }
        target.setRestrictedReportFormats(restrictedFormatIds);
    }

    /*
     * This method converts from the ReportFormat ID used in the external API to
     * the ReportFormat's exportName used in the rapid7.report.ReportFormat model.
     */
    private void convertRestrictedReportFormats(SiloProfileResource source, SiloProfile target) {
        Objects.requireNonNull(target, "Silo Profile cannot be null.");
        Objects.requireNonNull(source, "Silo Profile resource cannot be null.");

        final Collection<SiloRestrictedReportFormat> restrictedFormats = new ArrayList<>();
        final Collection<String> apiRestrictedFormats = source.getRestrictedReportFormats();
        // A null or empty input leaves the domain with an empty list, never null.
        if(apiRestrictedFormats != null && apiRestrictedFormats.size() > 0) {

            ReportFormat format;

            for(String id : apiRestrictedFormats) {
                // Each ID string is looked up with fromID and stored as a
                // SiloRestrictedReportFormat that holds that format's exporter name.
                format = ReportFormat.fromID(id);
                restrictedFormats.add(new SiloRestrictedReportFormat(format.getExporterName()));
            }
        }

        target.setRestrictedReportFormats(restrictedFormats);
    }
}
