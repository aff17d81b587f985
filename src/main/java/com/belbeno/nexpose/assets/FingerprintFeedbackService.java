package com.belbeno.nexpose.assets;

import com.belbeno.fingerprint.IVendorConstants;
import com.belbeno.fingerprint.system.IProductConstants;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.XMLStreamReaderHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.springframework.stereotype.Service;

/**
 * This class provides the methods used by the APIs to perform the fingerprint feedback operations.
 *
 */
@Service
public class FingerprintFeedbackService {

    /**
     * This list stores vendor IDs available for fingerprint feedback submission
     */
    private final List<String> m_knownVendors;

    /**
     * This list stores product names, which are available for fingerprint feedback submission if the operating system for this asset cannot be mapped via vendor names
     */
    private final List<String> m_knownSystemProducts;

    private static final String PRODUCT_MAPPING_XML = "vendor-os-map.xml";

    /**
     * This map stores the mappings between vendor IDs and product names.
     */
    private final Map<String, List<String>> m_vendorToProducts = new HashMap<String, List<String>>();

    /**
     * Reads plugins/conf/vendor-os-map.xml under the given root. Read or parse errors are only
     * logged. The mapping may then be empty or partial, and OS suggestions fall back to the full
     * product list.
     */
    public void setProductRootDirectory(File nxRootDir) {
        // Initialize the mappings between vendor and product names
        try (InputStream inStream = Files.newInputStream(Paths.get(nxRootDir.getAbsolutePath(), "plugins", "conf", PRODUCT_MAPPING_XML))) {
            initProductMappingFromXML(inStream);
        } catch ( IOException | XMLStreamException e) {
            LoggerConstants.DEFAULT_LOGGER.warn("FingerprintFeedbackService unable to init vendor-product mapping", e);
        }
    }

    /**
     * Collects the String constants of both constant interfaces by reflection. Null or empty
     * values and duplicates are skipped.
     */
    public FingerprintFeedbackService() {

        final Field[] vendorConstants = IVendorConstants.class.getDeclaredFields();
        m_knownVendors = new ArrayList<>(vendorConstants.length);
        for (final Field field : vendorConstants) {
            try {
                final String value = (String) field.get(null);
                if (value != null && !value.isEmpty() && !m_knownVendors.contains(value))
                    m_knownVendors.add(value);
            } catch (IllegalAccessException e) {
                LoggerConstants.DEFAULT_LOGGER.error("FingerprintFeedbackService: unable to add vendor", e);
            }
        }

        final Field[] productConstants = IProductConstants.class.getFields();
        m_knownSystemProducts = new ArrayList<>(productConstants.length);
        for (final Field field : productConstants) {
            try {
                final String value = (String) field.get(null);
                if (value != null && !value.isEmpty() && !m_knownSystemProducts.contains(value))
                    m_knownSystemProducts.add(value);
            } catch (IllegalAccessException e) {
                LoggerConstants.DEFAULT_LOGGER.error("FingerprintFeedbackService: unable to add product", e);
            }
        }
    }

    /**
     * Returns the list of vendor IDs containing search phrase in its name
     * @param assetID ID of an asset to submit fingerprint feedback for
     * @param vendorHint search phrase to match vendor ID (may be null or empty).
     * @return list of recognized vendor IDs
     * @throws AccessDeniedException If the account executing this method does not have the VIEW_ASSET permission for the
     * given asset.
     */
    public List<String> getVendorSuggestions(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, String vendorHint) {
        // A null or blank hint returns every vendor as a read-only view; otherwise a new filtered
        // list is returned.
        if (vendorHint == null || vendorHint.trim().isEmpty()) {
            return Collections.unmodifiableList(m_knownVendors);
        }
        return m_knownVendors.stream().filter(createMatcherPredicate(vendorHint)).collect(Collectors.toList());
    }

    /**
     * Returns the list of operating system names containing search phrase in its name for specific vendor
     * @param assetID ID of an asset to submit fingerprint feedback for
     * @param vendor ID of the Vendor.
     * @param osHint search phrase to match operating system name (may be null or empty).
     * @return list of recognized operating system names
     * @throws AccessDeniedException If the account executing this method does not have the VIEW_ASSET permission for the
     * given asset.
     */
    public List<String> getOperatingSystemSuggestions(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, String vendor, String osHint) {
        // convert to lower case for simpler matching
        final String vendorID = vendor == null ? "" : vendor.toLowerCase();
        // Keys are stored lowercased, so the vendor is matched case-insensitively. A null or
        // unknown vendor falls back to the full product list.
        if (m_vendorToProducts.containsKey(vendorID)) {
            if (osHint == null || osHint.trim().isEmpty()) {
                return Collections.unmodifiableList(m_vendorToProducts.get(vendorID));
            }
            return m_vendorToProducts.get(vendorID).stream().filter(createMatcherPredicate(osHint)).collect(Collectors.toList());
        }
        if (osHint == null || osHint.trim().isEmpty()) {
            return Collections.unmodifiableList(m_knownSystemProducts);
        }
        return m_knownSystemProducts.stream().filter(createMatcherPredicate(osHint)).collect(Collectors.toList());
    }

    /**
     * Initializes the mappings between vendor IDs and operating system names from the provided XML input
     * @param inSaxSource The input stream from which the XML document can be read
     * @throws XMLStreamException If the XML document cannot be read.
     */
    public void initProductMappingFromXML(final InputStream inSaxSource) throws XMLStreamException {
        // Expected nesting is root > vendors > vendor(name) > operatingSystems >
        // operatingSystem(name). Only children of a root element named "vendors" are read.
        final XMLStreamReaderHelper xml = new XMLStreamReaderHelper(inSaxSource);
        if (xml.getNextChildElement()) { // enter root element
            do {
                if ("vendors".equals(xml.getLocalName())){
                    if (xml.getNextChildElement()) { // enter <vendors> element
                        do {
                            // get Vendor ID
                            String vendorID = xml.getElementAttribute("name", null, Converters.TO_STRING).toLowerCase();
                            // A repeated vendor name replaces the earlier list. A vendor with no
                            // operating systems keeps an empty list.
                            m_vendorToProducts.put(vendorID, new ArrayList<String>(4));

                            if (xml.getNextChildElement() && // enter <vendor>
                                    xml.getNextChildElement()) {  // enter <operatingSystems>
                                do {
                                    // Get operating system NAME
                                    String osName = xml.getElementAttribute("name", null, Converters.TO_STRING);
                                    m_vendorToProducts.get(vendorID).add(osName);

                                } while (xml.getNextSiblingElement()); // iterate over <operatingSystem>
                            }
                            xml.getNextSiblingElement(); // iterate over <vendor>
                        } while (xml.getNextSiblingElement()); // iterate over <vendors>
                    }
                }
            }
            while (xml.getNextSiblingElement()); //iterate over children elements in the root
        }
    }

    /** Helper for creating a simple case-insensitive 'contains' matcher
     */
    private Predicate<String> createMatcherPredicate(final String hint) {
        // Case-insensitive substring match, e.g. hint "abc" matches "xABCy". The hint is
        // lowercased on each test.
        return new Predicate<String>() {
            @Override
            public boolean test(String t) {
                return t.toLowerCase().contains(hint.toLowerCase());
            }
        };
    }

}
