package com.belbeno.nexpose.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fingerprint feedback suggestions: vendors matched by a hint, and the operating systems of a vendor
 * taken from the product's vendor map, or from all known systems for a vendor it does not name.
 */
class FingerprintFeedbackServiceTest
{
    @TempDir
    File m_root;

    @Test
    void suggestsVendorsAndTheSystemsOfTheMappedVendor() throws Exception
    {
        File conf = new File(m_root, "plugins/conf");
        conf.mkdirs();
        Files.write(new File(conf, "vendor-os-map.xml").toPath(), ("<vendors>"
            + "<vendor name=\"Microsoft\"><operatingSystems><operatingSystem name=\"Windows 10\"/>"
            + "<operatingSystem name=\"Windows Server 2019\"/></operatingSystems></vendor>"
            + "<vendor name=\"Apple\"><operatingSystems><operatingSystem name=\"macOS\"/></operatingSystems></vendor>"
            + "</vendors>").getBytes("UTF-8"));
        FingerprintFeedbackService service = new FingerprintFeedbackService();
        service.setProductRootDirectory(m_root);

        assertEquals(List.of("Microsoft"), service.getVendorSuggestions(null, "SOFT"));
        assertTrue(service.getVendorSuggestions(null, " ").containsAll(List.of("Apple", "Microsoft", "Red Hat")));

        assertEquals(List.of("Windows Server 2019"), service.getOperatingSystemSuggestions(null, "microsoft", "server"));
        assertEquals(List.of("macOS"), service.getOperatingSystemSuggestions(null, "Apple", null));
        // a vendor that the map does not name gets every known system that matches
        assertTrue(service.getOperatingSystemSuggestions(null, "Acme", "windows").containsAll(List.of("Windows", "Windows Server")));
    }
}
