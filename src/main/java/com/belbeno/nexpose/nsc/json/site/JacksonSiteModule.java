/*
 * Provides a Jackson module that builds a Site from a JSON object, reading keys and values token
 * by token. Scalar values are copied through setters, and the dynamic flag is mapped to a site
 * type. searchCriteria is bound through the parser's own object reading, and dynamicType and
 * vCenter are skipped. An unknown key, or a key followed directly by the object's end, stops
 * deserialization with a RuntimeException.
 */
package com.belbeno.nexpose.nsc.json.site;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.site.Site;

import java.io.IOException;

public class JacksonSiteModule extends SimpleModule {

    @SuppressWarnings("unchecked")
    public JacksonSiteModule() {
        super("r7-siteModule", Version.unknownVersion());
        addDeserializer(Site.class, new SiteJSONDeserializer());
    }

    /**
     * A Jackson deserializer for the Site object.
     *
     */
    public class SiteJSONDeserializer extends StdDeserializer<Site> {
        public SiteJSONDeserializer(){
            super(Site.class);
        }

        @Override
        public Site deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
            Site site = new Site();

            // Expects entry on the object's opening token, so each nextToken lands on a key; the
            // loop ends at the object's closing token.
            while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String keyName = jsonParser.getText();

                if (jsonParser.nextToken() == JsonToken.END_OBJECT) {
                    throw new RuntimeException("Empty value for key: " + keyName);
                }

                switch (keyName) {
                    case "name":
                        site.setName(jsonParser.getText());
                        break;
                    case "tag":
                        site.setTag(jsonParser.getText());
                        break;
                    case "dynamic":
                        // Boolean.valueOf ignores case: "true" or "TRUE" gives DYNAMIC, while
                        // "false", "1" or "yes" all give STATIC.
                        site.setSiteType(Boolean.valueOf(jsonParser.getText())
                                ? Site.SiteType.DYNAMIC
                                : Site.SiteType.STATIC);
                        break;
                    case "riskFactor":
                        // Text "2.5" becomes 2.5f; non-numeric text throws NumberFormatException.
                        site.setRiskFactor(Float.valueOf(jsonParser.getText()));
                        break;
                    case "searchCriteria":
                        // readValueAs consumes the whole nested object and leaves the parser on
                        // its closing token, so the loop's next advance reaches the following key.
                        site.setSearchCriteria(jsonParser.readValueAs(SearchCriteria.class));
                        break;
                    case "dynamicType":
                    case "vCenter":
                        // these are optional parameters
                        jsonParser.skipChildren();
                        break;
                    default:
                        throw new RuntimeException("Unexpected key in ReportExporterConfig deserialization: " + keyName);
                }

            }

            return site;
        }
    }
}
