/*
 * Registers with Jackson a serializer that writes a ReportFormat as its ID string, and a
 * deserializer that builds a ReportExporterConfig from a flat JSON object. The certificate given
 * to the module constructor goes to the deserializer, which uses it both to encrypt the database
 * credentials and when attaching them to the config. The username and password are gathered during
 * the read loop and combined only after the whole object has been consumed, so their key order in
 * the JSON does not matter.
 */
package com.belbeno.nexpose.nsc.json.report;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.auth.UserCredentials;
import com.belbeno.nexpose.datastore.EncryptedUserCredentials;
import com.belbeno.nexpose.report.ReportExporterConfig;
import com.belbeno.nexpose.report.ReportFormat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * Custom module for Jackson JSON parsing for generating ReportFormat data and parsing
 * ReportExporterConfig objects.
 */
public class JacksonReportConfigModule extends SimpleModule {
    /**
     * The certificate must be non-null, because the deserializer constructor throws
     * IllegalArgumentException otherwise, so building the module fails too.
     */
    public JacksonReportConfigModule(Certificate userCredentialsTrustStoreCert) {
        super("r7-reportExporterConfigModule", Version.unknownVersion());
        addSerializer(ReportFormat.class, new ReportFormatJSONSerializer());
        addDeserializer(ReportExporterConfig.class, new ReportExporterConfigJSONDeserializer(userCredentialsTrustStoreCert));
    }
    
    public class ReportFormatJSONSerializer extends JsonSerializer<ReportFormat> {
        
        /** {@inheritDoc} */
        @Override
        public void serialize(ReportFormat value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
            // Writes a bare JSON string rather than an object, so a config's format appears as
            // "format": "<id>", the same form the deserializer's "format" case reads back through
            // ReportFormat.fromID.
            gen.writeString(value.getID());
        }

        /** {@inheritDoc} */
        @Override
        public Class<ReportFormat> handledType() {
            return ReportFormat.class;
        }
        
    }
    
    public class ReportExporterConfigJSONDeserializer extends StdDeserializer<ReportExporterConfig> {
        
        /**
         * Set once in the constructor and never null afterwards; used to encrypt the credentials
         * and passed again to setDBCredentials.
         */
        protected Certificate m_certificate;
        
        public ReportExporterConfigJSONDeserializer(Certificate trustStoreCert) {
            super(ReportExporterConfig.class);
            if (trustStoreCert == null) throw new IllegalArgumentException("The certificate parameter cannot be null.");
            m_certificate = trustStoreCert;
        }
        
        /** {@inheritDoc} */
        @Override
        public ReportExporterConfig deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
            
            ReportExporterConfig rec = new ReportExporterConfig();
            String tmpDbUser = null;
            String tmpDbPassword = null;
            
            // Each pass reads a field name, then advances the parser to that field's value before
            // handling it.
            while (p.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = p.getText();
                // A name followed directly by END_OBJECT has no value, so the input is rejected
                // rather than treated as null.
                if (p.nextToken() == JsonToken.END_OBJECT) {
                    throw new RuntimeException("Empty value for key: " + fieldName);
                }
                // A null value for a known key leaves that value unset.
                if (p.getCurrentToken() == JsonToken.VALUE_NULL && isKnownKey(fieldName)) {
                    continue;
                }
                // getText returns the literal text for numbers too, so "dbport": 5432 and
                // "dbport": "5432" both store "5432".
                switch (fieldName) {
                    case "format":
                        rec.setFormat(ReportFormat.fromID(p.getText()));
                        break;
                    case "dbtype":
                        rec.setDBType(p.getText());
                        break;
                    case "dbserver":
                        rec.setDBServer(p.getText());
                        break;
                    case "dbport":
                        rec.setDBPort(p.getText());
                        break;
                    case "dbname":
                        rec.setDBName(p.getText());
                        break;
                    case "dbusername":
                        tmpDbUser = p.getText();
                        break;
                    case "dbpassword":
                        tmpDbPassword = p.getText();
                        break;
                    case "reportCopyLocation":
                        rec.setReportCopyLocation(p.getText());
                        break;
                    // Unknown keys always throw, even when their value is null, because the null
                    // skip above applies only to known keys.
                    default:
                        throw new RuntimeException("Unexpected key in ReportExporterConfig deserialization: "
                            + fieldName);
                }
            }
            
            // Credentials are attached only when a non-empty username was given; a password
            // without a username is dropped, so {"dbpassword": "x"} yields a config with no
            // credentials.
            if (tmpDbUser != null && !tmpDbUser.isEmpty()) {
                rec.setDBCredentials(getEncryptedUserCredentials(tmpDbUser, tmpDbPassword), m_certificate);
            }
            return rec;
        }
        
        /**
         * Must list the same keys as the switch in deserialize; a key handled there but missing
         * here would receive a JSON null as the text "null" instead of being skipped.
         */
        private boolean isKnownKey(String key) {
            switch (key) {
                case "format":
                case "dbtype":
                case "dbserver":
                case "dbport":
                case "dbname":
                case "dbusername":
                case "dbpassword":
                case "reportCopyLocation":
                    return true;
                default:
                    return false;
            }
        }
        
        /**
         * A missing password becomes an empty string. The checked GeneralSecurityException from
         * encryption is rethrown unchecked, so deserialization aborts.
         */
        protected EncryptedUserCredentials getEncryptedUserCredentials(String dbUser, String dbPassword) {
            if (dbPassword == null) {
                dbPassword = "";
            }
            UserCredentials uc = new UserCredentials(dbUser, dbPassword, "");
            try {
                return new EncryptedUserCredentials(uc, m_certificate);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Error while adding database credentials in ReportExporterConfig deserialization", e);
            }
        }
        
    }

}
