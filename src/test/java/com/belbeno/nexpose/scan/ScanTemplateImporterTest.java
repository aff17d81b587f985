package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scan template importer run on its own, outside the console (no application context, so no
 * check ID overrides): a template file with its checks, read as written.
 */
class ScanTemplateImporterTest
{
    @TempDir
    Path m_dir;

    @Test
    void importsATemplateFileOutsideTheConsole() throws Exception
    {
        SpringApplicationContextLocator.setApplicationContext(null);
        File file = Files.write(m_dir.resolve("web-lite.xml"), ("<ScanTemplate id=\"web-lite\" configVersion=\"4\">"
            + "<templateDescription title=\"Web lite\">Web servers</templateDescription>"
            + "<VulnerabilityChecks><Enabled><Check id=\"http-trace-method-enabled\"/></Enabled>"
            + "<Disabled><Check id=\"ssh-weak-ciphers\"/></Disabled></VulnerabilityChecks></ScanTemplate>").getBytes(StandardCharsets.UTF_8)).toFile();

        ScanTemplateImporter importer = new ScanTemplateImporter();
        importer.parse(file);
        BaseScanTemplate template = importer.getScanTemplate();

        assertEquals("Web lite", template.getDescriptor().getTitle());
        assertEquals("http-trace-method-enabled", template.getEnabledVulnerabilityChecks().next().getID());
        assertEquals("ssh-weak-ciphers", template.getDisabledVulnerabilityChecks().next().getID());
    }
}
