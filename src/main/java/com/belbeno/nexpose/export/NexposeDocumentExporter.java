package com.belbeno.nexpose.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.export.NexposeDomainIOException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Exports domain documents while Exposure Analytics is enabled: each document is appended as one
 * JSON line to the file of its entity kind (such as asset.json) in the export directory, from
 * where they are shipped.
 */
public class NexposeDocumentExporter
{
    private final ObjectMapper m_objectMapper = new ObjectMapper();
    private IExposureAnalyticsSettings m_exposureAnalyticsSettings;
    private File m_exportDirectory;

    public void setExposureAnalyticsSettings(IExposureAnalyticsSettings exposureAnalyticsSettings)
    {
        m_exposureAnalyticsSettings = exposureAnalyticsSettings;
    }

    public void setExportDirectory(File exportDirectory)
    {
        m_exportDirectory = exportDirectory;
    }

    /**
     * Exports the document, unless Exposure Analytics is disabled.
     *
     * @return whether the document was exported.
     * @throws NexposeDomainIOException if the document cannot be written.
     */
    public synchronized boolean exportDocument(BaseDocument document, EventType type) throws NexposeDomainIOException
    {
        if (!m_exposureAnalyticsSettings.getEaEnabled())
            return false;
        File file = new File(m_exportDirectory, type.name().toLowerCase() + ".json");
        try
        {
            Files.createDirectories(m_exportDirectory.toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND))
            {
                writer.write(m_objectMapper.writeValueAsString(document));
                writer.write('\n');
            }
        }
        catch (IOException e)
        {
            throw new NexposeDomainIOException("Cannot export the " + type + " document to " + file, e);
        }
        return true;
    }
}
