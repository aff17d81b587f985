package com.belbeno.model.scap;

import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes the documents of one SCAP schema.
 */
public interface IValidator {

    /**
     * @return the document read from the source, as its bound type
     * @throws ValidatorException if the source is not a document of the schema
     */
    Object unmarshal(Reader source) throws ValidatorException;

    /**
     * Writes the document, with an XML declaration when it is asked for.
     *
     * @throws ValidatorException if the document cannot be written in the schema
     */
    void marshal(Object document, Writer target, boolean includeXMLHeader) throws ValidatorException;
}
