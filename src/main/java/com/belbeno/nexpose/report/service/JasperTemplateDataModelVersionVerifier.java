/*
 * Accepts a Jasper template package manifest only when its data-model version attribute equals the
 * string form of one of the ReportingDataModelVersion enum values, collected once per instance.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.nex.nsc.report.jasper.JasperReportManifest;
import com.belbeno.nex.nsc.report.jasper.template.IJasperVersionVerifier;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

public class JasperTemplateDataModelVersionVerifier implements IJasperVersionVerifier {

    private List<String> m_supportedVersions = new ArrayList<>();

    public JasperTemplateDataModelVersionVerifier(){
        for (ReportingDataModelVersion dataModelVersion : ReportingDataModelVersion.values()){
            m_supportedVersions.add(dataModelVersion.toString());
        }
    }

    @Override
    public boolean validVersion(Manifest manifest) {
        // A manifest without the attribute yields null, which matches no entry, so the package is
        // rejected.
        return m_supportedVersions.contains(manifest.getMainAttributes().getValue(JasperReportManifest.DATA_MODEL_VERSION_ATTR));
    }
}
