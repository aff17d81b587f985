/*
 * Registers a serializer that writes each ReportSummary as a JSON object with seven fixed fields.
 * Report metadata is copied as-is, while the report file location is passed through the virtual
 * host given at construction, so the output carries a virtual path instead of the stored one.
 */
package com.belbeno.nexpose.nsc.json.report;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.report.ReportSummary;

import java.io.IOException;
import java.util.Objects;

/**
 * Custom module for Jackson JSON generation of data for ReportSummary objects.
 */
public class JacksonReportSummaryModule extends SimpleModule {
    public JacksonReportSummaryModule(IVirtualHost virtualHost) {
        super("r7-reportSummaryModule", Version.unknownVersion());
        addSerializer(ReportSummary.class, new ReportSummarySerializer(virtualHost));
    }

    public class ReportSummarySerializer extends JsonSerializer<ReportSummary> {
        private final IVirtualHost m_virtualHost;

        public ReportSummarySerializer(IVirtualHost virtualHost) {
            // Fails at construction with a NullPointerException rather than later, when the first
            // summary with a report file is written.
            m_virtualHost = Objects.requireNonNull(virtualHost, "The virtual host parameter cannot be null.");
        }

        /** {@inheritDoc} */
        @Override
        public void serialize(ReportSummary value, JsonGenerator gen,
                              SerializerProvider serializers) throws IOException, JsonGenerationException {
            gen.writeStartObject();
            // writeObjectField hands the value to Jackson's serializer for its runtime type, so
            // the output form of the ID and status depends on what those getters return.
            gen.writeObjectField("reportConfigID", value.getReportConfigID());
            gen.writeObjectField("reportStatus", value.getReportStatus());
            gen.writeNumberField("generatedOn", value.getGeneratedOn());
            // A missing report file is written as an empty string, not JSON null, so this field is
            // always a string.
            gen.writeStringField("reportFile", value.getReportFile() != null ? m_virtualHost.getVirtualPath(value.getReportFile()) : "");
            // getReportID must not return null, or serialization fails with a NullPointerException
            // part way through the object.
            gen.writeObjectField("reportID", value.getReportID().getID());
            gen.writeNumberField("reportSize", value.getSize());
            gen.writeBooleanField("databaseExport", value.isDatabaseExport());
            gen.writeEndObject();
        }

    }
}
