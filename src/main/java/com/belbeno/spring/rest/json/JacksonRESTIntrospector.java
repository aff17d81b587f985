package com.belbeno.spring.rest.json;

import com.belbeno.spring.rest.json.ReadOnly;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Reads the annotations of REST resources: a {@link ReadOnly} property is written but never read
 * from a request body.
 */
public class JacksonRESTIntrospector extends JacksonAnnotationIntrospector {

    private static final long serialVersionUID = 1L;

    @Override
    public JsonProperty.Access findPropertyAccess(Annotated annotated) {
        if (_hasAnnotation(annotated, ReadOnly.class)) {
            return JsonProperty.Access.READ_ONLY;
        }
        return super.findPropertyAccess(annotated);
    }
}
