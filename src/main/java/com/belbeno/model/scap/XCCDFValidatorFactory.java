package com.belbeno.model.scap;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;

/**
 * Gives the validators of the XCCDF schema versions: each reads and writes the documents of its
 * version through the JAXB bindings of the version's package.
 */
public class XCCDFValidatorFactory {

    private static final XCCDFValidatorFactory ms_instance = new XCCDFValidatorFactory();

    private final Map<String, IValidator> m_validators = new ConcurrentHashMap<>();

    public static XCCDFValidatorFactory getInstance() {
        return ms_instance;
    }

    /**
     * @param version the XCCDF version, such as "1.2"
     * @throws ValidatorException if the version is not supported or its bindings cannot be loaded
     */
    public IValidator getValidator(String version) throws ValidatorException {
        IValidator validator = m_validators.get(version);
        if (validator == null) {
            validator = new JAXBValidator(newContext(version));
            m_validators.put(version, validator);
        }
        return validator;
    }

    private static JAXBContext newContext(String version) throws ValidatorException {
        SupportedSchema schema = null;
        for (SupportedSchema candidate : SupportedSchema.values()) {
            if (candidate.getVersion().equals(version)) {
                schema = candidate;
            }
        }
        if (schema == null) {
            throw new ValidatorException("The XCCDF version " + version + " is not supported.");
        }
        String bindings = "com.belbeno.model.scap.jaxb." + (schema == SupportedSchema.XCCDF114 ? "xccdf114" : "xccdf12");
        try {
            return JAXBContext.newInstance(bindings, XCCDFValidatorFactory.class.getClassLoader());
        } catch (JAXBException e) {
            throw new ValidatorException("Cannot load the bindings of XCCDF " + version + ": " + e);
        }
    }

    /**
     * Reads and writes the documents of one JAXB context.
     */
    private static class JAXBValidator implements IValidator {

        private final JAXBContext m_context;

        JAXBValidator(JAXBContext context) {
            m_context = context;
        }

        @Override
        public Object unmarshal(Reader source) throws ValidatorException {
            try {
                return JAXBIntrospector.getValue(m_context.createUnmarshaller().unmarshal(source));
            } catch (JAXBException e) {
                throw new ValidatorException("Cannot read the document: " + e);
            }
        }

        @Override
        public void marshal(Object document, Writer target, boolean includeXMLHeader) throws ValidatorException {
            try {
                Marshaller marshaller = m_context.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, !includeXMLHeader);
                marshaller.marshal(document, target);
            } catch (JAXBException e) {
                throw new ValidatorException("Cannot write the document: " + e);
            }
        }
    }
}
