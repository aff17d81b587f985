/*
 * Writes a SiteConfig as an XML Site element. The opening tag carries the attributes, followed by
 * a Description element, then Users, Organization and Tags children, then whatever the base
 * exporter writes, an optional privilege block, and the closing tag. The Writer overload wraps its
 * argument in a BufferedFormattedWriter and passes no license error. Child sections with nothing
 * to write are skipped. The privilege exporter is supplied through a setter and, when present,
 * writes just before the closing Site tag.
 */
package com.belbeno.nexpose.site;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialExporter;
import com.belbeno.nexpose.scan.RunnableScanConfigExporter;
import com.belbeno.nexpose.scan.RunnableScanConfigWebAppAuthInfoExporter;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class SiteConfigExporter extends RunnableScanConfigExporter<SiteConfig, Credential>  {
	/**
	 * Stays null until setSitePrivilegeExporter is called, and export then leaves out the
	 * privilege block.
	 */
	private SitePrivilegeExporter m_sitePrivExport = null;
	    
    /**
     * Creates a SiteConfigExporter
     */
    public SiteConfigExporter(RunnableScanConfigCredentialExporter<SiteConfig>  credentialExporter, RunnableScanConfigWebAppAuthInfoExporter authInfoExporter) {
        super(credentialExporter, authInfoExporter);
    }

    public void export(SiteConfig config, boolean extended, Writer out) throws IOException {
        // Passing null for the error message means no licenseError attribute is written.
        export(config, extended, new BufferedFormattedWriter(out), null);
    }

    public void setSitePrivilegeExporter(SitePrivilegeExporter sitePrivExport) {
    	m_sitePrivExport = sitePrivExport; 
    }
    
    public void export(SiteConfig config, boolean extended, BufferedFormattedWriter out, String nexposeErrorMsg) throws IOException {

        // <Site id="2072" name="localhost" description="This is a local host" riskfactor="1.0" isDynamic="0">
        out.write("<Site id=\"");
        out.write(Integer.toString((Integer)config.getSiteID().getID()));
    	out.write("\" name=\"");
    	out.writeEscaped(config.getName());
        // Each attribute's closing quote is written by the next attribute's prefix, and finally by
        // the tag close, so optional attributes can be skipped without breaking the quoting, but
        // the order of writes must be kept.
        String desc = config.getDescription();
        if ( desc != null) {
    		out.write("\" description=\"");
            out.writeEscaped(desc);
        }
        if (nexposeErrorMsg != null) {
            out.write("\" licenseError=\"");
            out.writeEscaped(nexposeErrorMsg);
        }
    	out.write("\" riskfactor=\"");
    	// The "0.0#" pattern with the root locale always gives one or two decimals and a dot,
    	// whatever the default locale is; for example 1 becomes "1.0" and 0.333 becomes "0.33".
    	out.write(new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(config.getRiskFactor()));
        out.write("\" isDynamic=\"");
        out.write(config.isDynamic() ? "1" : "0");
        // Only dynamic sites get dynamicConfigType, and it is read from the discovery config, so a
        // config marked dynamic must have one set.
        if (config.isDynamic()) {
            out.write("\" dynamicConfigType=\"");
            out.writeEscaped(config.getDiscoveryConfig().getType().getDefaultConnectionName());
        }
    	out.write("\">\n");
    	
    	// <Description>My String</Description>
    	out.write("<Description>");
    	// Unlike the description attribute above, this element is written even when the
    	// description is null.
    	out.writeEscaped(config.getDescription());
    	out.write("</Description>\n");
    	
    	exportUser(config, out);
        exportOrganization(config, out);
        exportTags(config, out);
    	
    	// The base exporter writes the shared scan configuration inside the still-open Site
    	// element, so this call must come after the site-specific children and before the closing
    	// tag.
    	super.export(config, extended, out);
    	
    	if(m_sitePrivExport != null) {
    		m_sitePrivExport.export(out);
    	}

    	// </Site>
        out.write("</Site>\n");
        out.flush();
    }
		

    private void exportTags(SiteConfig config, BufferedFormattedWriter out) throws IOException {
        Set<Tag> tagList = config.getTags();
        // Spring's isEmpty treats null and an empty set alike; in both cases no Tags element is
        // written.
        if (CollectionUtils.isEmpty(tagList)) return;
        out.write("<Tags>");

        for (Tag tag : tagList) {

            // Tags without an ID are skipped, so a set holding only such tags still produces an
            // empty Tags element.
            if (!(tag instanceof IdentifiableTag)) continue;
            out.write("<Tag id=\"");
            out.writeEscaped(((IdentifiableTag) tag).getID().toString());
            out.write("\" name=\"");
            out.writeEscaped(tag.getName());
            out.write("\" type=\"");
            out.writeEscaped(tag.getType());
            out.write("\">");

            // Only CRITICALITY tags export their value, and it is exported as RISK_MODIFIER.
            if (tag.getType().equals("CRITICALITY")) {
                exportParam("RISK_MODIFIER", tag.getValue(), out);
            }
            exportParam("COLOR", tag.getColor(), out);
            exportParam("SOURCE", tag.getSource(), out);
            exportParam("CREATOR_USER_ID", ((Integer) tag.getCreatorUserID().getID()).toString(), out);
            exportParam("CREATION_DATE", tag.getCreationDate().toString(), out);
            
            out.write("</Tag>");
        }
        out.write("</Tags>");
        out.flush();
    }

    private void exportParam(String name, String value, BufferedFormattedWriter out) throws IOException {
        out.write("<param name=\"");
        out.writeEscaped(name);
        out.write("\" value=\"");
        out.writeEscaped(value);
        out.write("\"/>");
    }

    private void exportOrganization(SiteConfig config, BufferedFormattedWriter out) throws IOException {
		// <Organization name="..." url="..." primaryContact="..." jobTitle="..." email="..."
		// telephone="..." businessAddress="..." country="..." state="..." city="..." zip="...">
		SiteOrganization organization = config.getSiteOrganization();
		// If there is no organization, or it is empty, nothing is written; otherwise all eleven
		// attributes are written, each one escaped.
		if (organization == null || organization.isEmpty())
			return;
		out.write("<Organization name=\"");
		out.writeEscaped(organization.getName());
		out.write("\" url=\"");
		out.writeEscaped(organization.getURL());
		out.write("\" primaryContact=\"");
		out.writeEscaped(organization.getContact());
		out.write("\" jobTitle=\"");
		out.writeEscaped(organization.getJobTitle());
		out.write("\" email=\"");
		out.writeEscaped(organization.getEmail());
		out.write("\" telephone=\"");
		out.writeEscaped(organization.getPhone());
		out.write("\" businessAddress=\"");
		out.writeEscaped(organization.getAddress());
		String country = organization.getCountry();
		out.write("\" country=\"");
		out.writeEscaped(country);
		out.write("\" state=\"");
		out.writeEscaped(organization.getState());
		out.write("\" city=\"");
		out.writeEscaped(organization.getCity());
		out.write("\" zip=\"");
		out.writeEscaped(organization.getZipCode());

		// The element has no content, so the closing tag follows straight after the opening one.
		out.write("\">\n");

		out.write("</Organization>\n");
		out.flush();
	}

	private void exportUser(SiteConfig config, BufferedFormattedWriter out)
			throws IOException {
		Iterator<Integer> userIter = config.users();
		// Nothing at all is written for a config with no users.
		if(userIter == null || !userIter.hasNext()) return;
		out.write("<Users>\n");
		Iterator<Integer> users = userIter;
		while (users.hasNext()) {
			Integer id = (Integer) users.next();
			out.write("<user id=\"");
			out.write(id.toString());
			out.write("\"/>");
		}
	    out.write("</Users>\n");
	}
}
