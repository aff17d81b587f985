package com.belbeno.nexpose.report;

import com.belbeno.io.BufferedFormattedWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * ReportTemplateExporter exports report templates to xml.
 */
public class ReportTemplateExporter {
    /**
     * Export the report template to the given writer.
     *
     * @param template
     *            the report template to be exported.
     * @param writer
     * @throws IOException
     */
    public void export(final ReportTemplate template, Writer writer) throws IOException {
        // The wrapping writer is flushed at the end of the overload below; the passed writer is
        // never closed.
        export(template, new BufferedFormattedWriter(writer));
    }

    /**
     * Export the report template to the given writer.
     *
     * @param template
     *            the report template to be exported.
     * @param writer
     * @throws IOException
     */
    public void export(final ReportTemplate template, final BufferedFormattedWriter writer) throws IOException {
        // The descriptor comes from the locale fallback, so the exported name and description come
        // from the JVM default locale if present, else US, else any stored one.
        final ReportTemplateDescriptor descriptor = template.getDescriptor();
        final ReportTemplateType type = template.getType();
        writer.write("<ReportTemplate id=\"");
        // The cast assumes the ID's value is a String; any other type throws ClassCastException.
        writer.writeEscaped((String) template.getID().getID());
        writer.write("\" name=\"");
        // Without a descriptor the name attribute is written empty, so the element stays well
        // formed.
        if (descriptor != null) {
            writer.writeEscaped(descriptor.getName());
        }
        writer.write("\" type=\"");
        writer.writeEscaped(type.getName());

        writer.write("\" deprecated=\"");
        // deprecated is written as "true"/"false" but builtin as "1"/"0", so a reader has to parse
        // each in its own form.
        writer.writeEscaped(Boolean.toString(template.isDeprecated()));
        writer.write("\" builtin=\"");
        writer.writeEscaped(template.isBuiltIn() ? "1" : "0");

        writer.write("\">\n");

        // Write description if necessary
        if (descriptor != null) {
            final String description = descriptor.getDescription();
            // A null description and an empty one are both omitted.
            if (description != null && description.length() != 0) {
                writer.write("   <description>");
                writer.writeEscaped(description);
                writer.write("</description>\n");
            }
        }

        // Write the report components
        if (type.equals(ReportTemplateType.DATA)) {
            this.writeDataTemplate(template, writer);
        } else if (type.equals(ReportTemplateType.DOCUMENT)) {
            this.writeDocumentTemplate(template, writer);
        }

        // Write settings
        writer.writeln("   <Settings>");
        writer.write("      <showDeviceNames enabled=\"");
        writer.write(template.isNodeNameEnabled() ? "1" : "0");
        writer.writeln("\"/>");
        writer.writeln("   </Settings>");

        writer.write("</ReportTemplate>\n");
        // Flushed but not closed, so the caller still owns the underlying writer.
        writer.flush();
    }

    /**
     * Writes the supplied document template to the supplied writer.
     */
    private void writeDocumentTemplate(final ReportTemplate template, final BufferedFormattedWriter writer) throws IOException {
        writer.write("   <ReportSections>\n");

        // Write report section level properties
        final Iterator<String> pProps = template.getReportSectionPropertyNames();
        // Template-level section properties come first inside ReportSections, one indent level
        // above per-section properties.
        while (pProps.hasNext()) {
            final String name = pProps.next();
            writer.write("      <property name=\"");
            writer.writeEscaped(name);
            writer.write("\">");
            writer.writeEscaped(template.getReportSectionProperty(name));
            writer.write("</property>\n");
        }

        // Write each section and its properties
        for (Iterator<ReportSectionConfig> i = template.getReportSections(); i.hasNext();) {
            final ReportSectionConfig section = i.next();
            writer.write("      <ReportSection name=\"");
            writer.writeEscaped(section.getName());
            Iterator<String> propertyNames = section.getPropertyNames();
            // A section with no properties becomes a self-closing element. Otherwise the opening
            // tag is closed and its properties follow.
            if (propertyNames.hasNext()) {
                writer.write("\">\n");
                // write each property name and its value
                while (propertyNames.hasNext()) {
                    String name = propertyNames.next();
                    writer.write("         <property name=\"");
                    writer.writeEscaped(name);
                    writer.write("\">");
                    writer.writeEscaped(section.getProperty(name));
                    writer.write("</property>\n");
                }

                writer.write("      </ReportSection>\n");
            } else {
                writer.write("\"/>\n");
            }
        }
        writer.write("   </ReportSections>\n");
    }

    /**
     * Writes the supplied data template to the supplied writer.
     */
    private void writeDataTemplate(final ReportTemplate template, final BufferedFormattedWriter writer) throws IOException {
        writer.write("   <ReportAttributes>\n");
        for (ReportAttribute attr : template.getAttributes()) {
            writer.write("      <ReportAttribute name=\"");
            // Only attribute names are exported.
            writer.writeEscaped(attr.getName());
            writer.write("\"/>\n");
        }
        writer.write("   </ReportAttributes>\n");
    }
}
