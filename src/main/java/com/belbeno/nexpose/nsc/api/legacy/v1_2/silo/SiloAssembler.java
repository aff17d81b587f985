package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12ContextManager;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.OrganizationContact;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.PCIMerchant;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Utility class to convert silo internal objects to XML API objects and vice versa. <p/>
 * This class is thread-safe.
 */
public class SiloAssembler {
    /**
     * Converts the specified {@link SiloConfig} XML API object to a {@link Silo} object.
     * @param siloConfig The {@link SiloConfig} XML API object to convert. The value cannot be {@code null}.
     * @return A {@link Silo} object.
     */
    public static Silo convert(SiloConfig siloConfig) {
        // The fifth argument is always the fixed string "nexposedb" and is not read from the
        // config. Organization and merchant are not carried over here; callers set them on the
        // Silo afterwards. A null siloConfig throws NullPointerException.
        return new Silo(new SiloID(siloConfig.getSiloID()), siloConfig.getName(),
            new SiloProfileID(siloConfig.getSiloProfileID()), siloConfig.getDescription(), "nexposedb",
            siloConfig.getMaxAssets(), siloConfig.getMaxUsers(), siloConfig.getMaxHostedAssets());
    }

    /**
     * Converts the specified {@link Silo} object to a {@link SiloConfig} XML API object.
     * @param silo The {@link Silo} object to convert. The value cannot be {@code null}.
     * @return A {@link SiloConfig} XML API object representing the specified {@link Silo} object.
     */
    public static SiloConfig convert(Silo silo) {
        // The casts require the silo and profile identifiers to hold String values, or a
        // ClassCastException is thrown. Organization and merchant are left null because this
        // constructor takes neither.
        return new SiloConfig((String)silo.getID().getID(), silo.getName(), silo.getDescription(),
            (String)silo.getProfileID().getID(), silo.getMaxAssets(), silo.getMaxUsers(), silo.getMaxHostedAssets());
    }

    /**
     * Converts the specified {@link com.belbeno.nex.nsc.silo.SiloSummary} object to a {@link SiloSummary} XML API object.
     * @param siloSummary The {@link com.belbeno.nex.nsc.silo.SiloSummary} object to convert. The value cannot be {@code
     * null}.
     * @return A {@link SiloSummary} XML API object representing the specified {@link com.belbeno.nex.nsc.silo.SiloSummary}
     * object.
     */
    public static SiloSummary convertSiloSummary(com.belbeno.nex.nsc.silo.SiloSummary siloSummary) {
        // Current asset and user counts go into the license summary next to their limits, for
        // example 40 of 100 assets.
        return new SiloSummary((String)siloSummary.getID().getID(), siloSummary.getName(), siloSummary.getDescription(),
            (String)siloSummary.getProfileID().getID(), new SiloLicenseSummary(siloSummary.getAssets(),
            siloSummary.getMaxAssets(),siloSummary.getUsers(),siloSummary.getMaxUsers(),siloSummary.getMaxHostedAssets()));
    }

    /**
     * Gets the tenant information XML string from the specified {@link OrganizationContact} object.
     * @param organization The {@link OrganizationContact} object to convert. The value can be {@code null}.
     * @return A tenant information XML string.
     * @throws com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception The tenant information cannot be converted.
     */
    public static String getTenantInfoXML(OrganizationContact organization) throws Api12Exception {
        StringWriter writer;
        Marshaller marshaller;

        // Null input returns null before any JAXB work is done.
        try {
            // If no organization contact information exists, there is no tenant information to return.
            if (organization == null) {
                // Null, not an empty string, so callers must check for null.
                return null;
            }

            // Create the marshaller.
            writer = new StringWriter(2048);
            // A new marshaller is created on each call because JAXB marshallers are not
            // thread-safe. Only the shared context is reused.
            marshaller = Api12ContextManager.getJAXBContext().createMarshaller();
            // The output is indented over several lines, so the string is not compact.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // Run the XML serializer.
            marshaller.marshal(organization, writer);
            return writer.toString();
        } catch (JAXBException e) {
            // JAXB failures are wrapped so that callers only deal with Api12Exception.
            throw new Api12Exception(e);
        }
    }

    /**
     * Gets the PCI merchant information XML string from the specified {@link PCIMerchant} object.
     * @param merchant The {@link PCIMerchant} object to convert. The value can be {@code null}.
     * @return A PCI merchant information XML string.
     * @throws com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception The PCI merchant information cannot be converted.
     */
    public static String getPCIInfoXML(PCIMerchant merchant) throws Api12Exception {
        StringWriter writer;
        Marshaller marshaller;

        // Same steps as getTenantInfoXML, applied to the merchant object.
        try {
            // If no merchant information exists, there is no PCI merchant information to return.
            if (merchant == null) {
                // Null input returns null, not an empty string.
                return null;
            }

            // Create the marshaller.
            writer = new StringWriter(2048);
            // A new marshaller is created on each call because marshallers are not thread-safe.
            marshaller = Api12ContextManager.getJAXBContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            // Run the XML serializer.
            marshaller.marshal(merchant, writer);
            return writer.toString();
        } catch (JAXBException e) {
            // JAXB failures are wrapped so that callers only deal with Api12Exception.
            throw new Api12Exception(e);
        }
    }

    /**
     * Gets {@link OrganizationContact} object from the tenant information XML string.
     * @param organizationXML The tenant information XML string. The value can be {@code null} or empty.
     * @return A {@link OrganizationContact} object.
     */
    public static OrganizationContact getOrganizationFromXML(String organizationXML) throws Api12Exception {
        Unmarshaller unmarshaller;

        try {
            // If no tenant information exists, there is no organization contact information to return.
            if (organizationXML == null || organizationXML.isEmpty()) {
                // Only null and "" are caught here. Text made only of whitespace still reaches the
                // unmarshaller.
                return null;
            }

            // Create the unmarshaller.
            unmarshaller = Api12ContextManager.getJAXBContext().createUnmarshaller();
            // Input is checked against the API schema, so XML that does not match fails as a
            // JAXBException instead of producing a partly filled object.
            unmarshaller.setSchema(Api12Handler.getSchema());

            // Run the XML serializer.
            return (OrganizationContact)unmarshaller.unmarshal(new StringReader(organizationXML));
        } catch (JAXBException e) {
            // Parse and schema errors come out as Api12Exception.
            throw new Api12Exception(e);
        }
    }

    /**
     * Gets {@link PCIMerchant} object from the PCI merchant information XML string.
     * @param merchantXML The PCI merchant information XML string. The value can be {@code null} or empty.
     * @return A {@link PCIMerchant} object.
     */
    public static PCIMerchant getMerchantFromXML(String merchantXML) throws Api12Exception {
        Unmarshaller unmarshaller;

        try {
            // If no PCI merchant information exists, there is no merchant information to return.
            if (merchantXML == null || merchantXML.isEmpty()) {
                // Only null and "" are caught here. Text made only of whitespace still reaches the
                // unmarshaller.
                return null;
            }

            // Create the unmarshaller.
            unmarshaller = Api12ContextManager.getJAXBContext().createUnmarshaller();
            // Schema checking makes a merchant that does not match fail instead of being partly
            // filled.
            unmarshaller.setSchema(Api12Handler.getSchema());

            // Run the XML serializer.
            return (PCIMerchant)unmarshaller.unmarshal(new StringReader(merchantXML));
        } catch (JAXBException e) {
            // Parse and schema errors come out as Api12Exception.
            throw new Api12Exception(e);
        }
    }
}
