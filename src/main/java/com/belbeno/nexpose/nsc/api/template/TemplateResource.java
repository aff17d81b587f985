/*
 * Wraps a BaseScanTemplate as an API resource whose only JSON property, "id", is read from the
 * template held by the superclass.
 */
package com.belbeno.nexpose.nsc.api.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.scan.config.BaseScanTemplate;

public class TemplateResource extends APIComposedResource<BaseScanTemplate> {
    public TemplateResource(BaseScanTemplate template) {
        super(template);
    }

    @JsonProperty("id")
    public String getID() {
        return m_object.getID();
    }
}
