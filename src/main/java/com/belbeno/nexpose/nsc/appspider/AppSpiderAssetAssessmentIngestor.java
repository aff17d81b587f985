/*
 * Turns one AppSpider vulnerability summary file into one asset assessment per IP gathered during
 * preprocessing, and hands each to a resumable listener. For each IP, the whole file is reopened
 * and reparsed by AppSpiderAssetAssessmentParser, which keeps only that IP's results and closes
 * the stream. All assessments share one data origin, built from the header's scan end time shifted
 * by its UTC offset. IPs handed to the listener are recorded so callers can read them once ingest
 * finishes.
 */
package com.belbeno.nexpose.nsc.appspider;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.AssetAssessmentIngestor;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.appspider.model.PreProcessedData;
import com.belbeno.nexpose.nsc.appspider.model.VulnerabilitySummaryHeaderData;
import com.belbeno.nexpose.vuln.mapping.VulnerabilityMapper;
import com.belbeno.nexpose.vuln.mapping.VulnerabilityMappingServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AppSpiderAssetAssessmentIngestor extends AssetAssessmentIngestor
{
    //The asset assessment filepath
    private final Path m_vulnerabilitySummary;

    //The site ID the assets belong to
    private final SiteID m_siteID;

    //The preprocessed data object
    private final PreProcessedData m_preProcessedData;

    //The vulnerability mapper instance
    private final VulnerabilityMapper m_mapper;

    //Set of asset IPs ingested during this ingestor run
    private final Set<String> m_ingestedAssets = new HashSet<>();


    /**
     * The path, preprocessed data and mapper must be non-null or construction fails with
     * NullPointerException, while siteID is stored unchecked and passed on to asset correlation.
     */
    public AppSpiderAssetAssessmentIngestor(final Path vulnerabilitySummary, final IDataOriginFactory dataOriginFactory,
                                            final SiteID siteID, final IResumableAssetAssessmentListener listener,
                                            final PreProcessedData preProcessedData, final VulnerabilityMapper mapper)
    {
        super(dataOriginFactory, listener);
        m_vulnerabilitySummary = Objects.requireNonNull(vulnerabilitySummary);
        m_preProcessedData = Objects.requireNonNull(preProcessedData);
        m_mapper = Objects.requireNonNull(mapper);
        m_siteID = siteID;
    }

    @Override
    public void ingest() throws IngestorException
    {
        try
        {
            final VulnerabilitySummaryHeaderData vulnSummaryHeader = m_preProcessedData.getHeaderData();
            // An empty scan end date, or one not in the yyyy-MM-dd HH:mm:ss form, raises
            // IllegalArgumentException, which none of the catch blocks below handle.
            final DataOrigin dataOrigin =
                m_dataOriginFactory.newInstance(AppSpiderAssetAssessmentParser.parseDate(vulnSummaryHeader.getScanEnd(),
                                                                                       vulnSummaryHeader.getUTCOffset()));

            final Set<String> ips = m_preProcessedData.getIps();
            for (String ip : ips)
            {
                // A fresh stream is needed for each IP because the parser reads it to the end and
                // closes it, so with three IPs the file is read three times.
                final InputStream vulnStream = Files.newInputStream(m_vulnerabilitySummary);
                final AssetAssessment assessment =
                    AppSpiderAssetAssessmentParser.getAssetAssessmentForAsset(ip, m_siteID, vulnStream,
                                                                            m_preProcessedData.getHeaderData(),
                                                                            m_mapper);
                // Null means no mappable vulnerability results were found for this IP.
                if (assessment == null)
                {
                    continue;
                }
                ((IResumableAssetAssessmentListener) m_listener).ingested(assessment, dataOrigin);
                // Only IPs delivered to the listener are recorded, so skipped IPs are absent from
                // getIngestedAssets.
                m_ingestedAssets.add(ip);
            }
        }
        catch (IOException e)
        {
            // A failure part-way through leaves earlier IPs already delivered and recorded.
            throw new IngestorException("There was a problem obtaining an input stream", e);
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IngestorException("There was a problem parsing the XML file", e);
        }
        catch (VulnerabilityMappingServiceException e)
        {
            throw new IngestorException("There was a problem mapping vulnerability data", e);
        }
    }

    /**
     * Returns the field itself, so the set is empty before ingest and fills as it runs.
     */
    public Set<String> getIngestedAssets()
    {
        return m_ingestedAssets;
    }
}
