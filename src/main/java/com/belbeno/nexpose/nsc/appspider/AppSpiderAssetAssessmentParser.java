package com.belbeno.nexpose.nsc.appspider;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.belbeno.doc.DocumentExportException;
import com.belbeno.doc.DocumentExporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.WebPage;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.LinkType;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.model.asset.types.WebApplicationNaturalID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.asset.correlation.Correlation;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.appspider.model.AttackData;
import com.belbeno.nexpose.nsc.appspider.model.HostedEndpoint;
import com.belbeno.nexpose.nsc.appspider.model.PreProcessedData;
import com.belbeno.nexpose.nsc.appspider.model.VulnerabilitySummary;
import com.belbeno.nexpose.nsc.appspider.model.VulnerabilitySummaryHeaderData;
import com.belbeno.nexpose.nsc.appspider.xml.AppSpiderDataHandler;
import com.belbeno.nexpose.nsc.appspider.xml.PreProcessingDataHandler;
import com.belbeno.nexpose.vuln.mapping.VulnerabilityMapper;
import com.belbeno.nexpose.vuln.mapping.VulnerabilityMappingServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Static helpers for turning an AppSpider vulnerability summary XML file into per-IP asset
 * assessments. Both setters must be called before getAssetAssessmentForAsset finds any results.
 * Otherwise the correlation step fails on a null service.
 */
public class AppSpiderAssetAssessmentParser
{
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    private static final String HTTP = "HTTP";
    private static final String HTTPS = "HTTPS";

    private static final String APP_SPIDER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String HOST_KEY = "hostname";
    private static final String PROTOCOL_KEY = "service";
    private static final String PORT_KEY = "port";
    private static final String ROOT_KEY = "webroot";

    private static final String HTTP_URL_REGEX =
        "\\s*" + //Trim any white space from front
        "(?<" + PROTOCOL_KEY + ">http(:?s)?)://" +
        "(?<" + HOST_KEY + ">[a-zA-Z\\-\\d\\.]+){1}" + //Grab until port marker. Does not grab IPv6 hosts.
        "(:?:(?<" + PORT_KEY + ">\\d+))?" + //Optional port marker with name. May not be displayed for known services.
        "(?<" + ROOT_KEY + ">.*)?"; //Optional web root. May grab no data.
    /**
     * A compiled Pattern can be shared, and each call creates its own Matcher.
     */
    private static final Pattern m_urlParser = Pattern.compile(HTTP_URL_REGEX);
    private static AssetCorrelationService m_assetCorrelationService;
    private static AssetRepository m_assetRepository;


    public static void setAssetCorrelationService(final AssetCorrelationService assetCorrelationService)
    {
        m_assetCorrelationService = assetCorrelationService;
    }

    public static void setAssetRepository(final AssetRepository assetRepository)
    {
        m_assetRepository = assetRepository;
    }

    /**
     * Retrieves an {@link AssetAssessment} for the IP indicated. This method does not return vulnerabilities that are
     * unmappable because we won't know whether they may be assigned to any other IP in the document.
     *
     * @param ip The IP to obtain data for
     * @param siteID The site the asset is correlated against
     * @param vulnerabilitySummary The {@link InputStream} of XML data to parse; it is closed by this method
     * @return An {@link AssetAssessment} representing the data in the stream for the IP given, or {@code null} if no
     * vulnerability data was found for it. Vulnerabilities are mapped or discarded as per the constraints of
     * {@link VulnerabilityMapper}.
     * @throws ParserConfigurationException If a parser of the needed specification can't be returned
     * @throws SAXException If there is a problem with parsing the underlying XML data
     * @throws IOException If an I/O error occurs while trying to apply the parser to a stream
     * @throws VulnerabilityMappingServiceException If there is a problem obtaining mapping data
     * @throws IllegalArgumentException When any of the passed in parameters are not valid
     */
    public static AssetAssessment getAssetAssessmentForAsset(final String ip, final SiteID siteID,
                                                             final InputStream vulnerabilitySummary,
                                                             final VulnerabilitySummaryHeaderData preProcessedData,
                                                             final VulnerabilityMapper mapper)
        throws ParserConfigurationException, SAXException, IOException, VulnerabilityMappingServiceException
    {
        try
        {
            if (Strings.isNullOrEmpty(ip))
            {
                throw new IllegalArgumentException("IP value for building asset assessment was null or empty");
            }
            Objects.requireNonNull(vulnerabilitySummary);
            Objects.requireNonNull(preProcessedData);

            //Create a base assessment object for us to add other data to
            final AssetAssessment assessment = buildBaseAssetAssessment(ip, preProcessedData);


            //Vulnerability results are collected by endpoint, since the parser hands them to us per web site URL
            //rather than per host. They are added to the assessment after parsing.
            final Map<Endpoint, List<VulnerabilityCheckResult>> endpointResults = new HashMap<>();
            // The handler receives the summaries for every IP in the file. Only those whose asset
            // IP string equals this IP exactly are kept, so both values must use the same textual
            // form.
            final IVulnerabilitySummaryHandler vulnerabilitySummaryHandler = summary -> {
                if (ip.equals(summary.getAssetIP())) //The handler brings us all IPs in a file at once
                {
                    appendVulnerabilityResult(assessment, summary, endpointResults, mapper);
                }
            };

            final SAXParser parser = getSafeParseFactory().newSAXParser();
            parser.parse(vulnerabilitySummary,
                         new AppSpiderDataHandler(
                             new VulnerabilitySummaryAssembler(vulnerabilitySummaryHandler))
            );

            // Hostnames and alternate addresses collected during the parse are discarded along
            // with the assessment when no endpoint got results.
            if (endpointResults.isEmpty())
            {
                DEFAULT_LOGGER.warn("No vulnerability assessment data found for IP: {}", ip);
                return null;
            }

            //Replace the endpoint keys with the endpoints of the correlated asset, if there is one
            final Correlation correlation = m_assetCorrelationService.correlate(assessment.getAsset(), siteID);
            if(correlation.getAsset() != null)
            {
                // HashMap.put on an existing equal key keeps the old key object. Removing the key
                // first makes the map hold the repository's endpoint instance, and that instance
                // is what addAssetAssessmentData later adds to the asset.
                m_assetRepository.getAsset(correlation.getAsset().getID()).getEndpoints().forEach(endpoint -> {
                    List<VulnerabilityCheckResult> vulnerabilityCheckResultList = endpointResults.get(endpoint);
                    if(vulnerabilityCheckResultList != null)
                    {
                        endpointResults.remove(endpoint);
                        endpointResults.put(endpoint, vulnerabilityCheckResultList);
                    }
                });
            }

            //Add the endpoints and their results to the assessment once, grouped by endpoint
            addAssetAssessmentData(assessment, endpointResults);
            return assessment;
        }
        finally
        {
            // The stream is closed even when parsing or mapping throws, so callers must supply a
            // fresh stream on every call.
            vulnerabilitySummary.close(); //Close the stream
        }
    }

    /**
     * Runs a pre-parsing of the file for auxiliary data. This data also includes the hosts found in the file that
     * will be used later when splitting asset assessment into asset parts.
     *
     * @param inputStream The XML data to parse
     * @return The {@link PreProcessedData} gathered from the stream
     * @throws ParserConfigurationException If a parser of the needed specification can't be returned
     * @throws SAXException If there is a problem with parsing the underlying XML data
     * @throws IOException If an I/O error occurs while reading the stream
     */
    public static PreProcessedData getPreprocessingData(final InputStream inputStream)
        throws ParserConfigurationException, SAXException, IOException
    {
        //Parse the data
        final PreProcessingDataHandler preProcessedHandler = new PreProcessingDataHandler();
        // Unlike getAssetAssessmentForAsset, this does not close the stream; the caller keeps
        // ownership.
        final SAXParser parser = getSafeParseFactory().newSAXParser();
        parser.parse(inputStream, preProcessedHandler);
        return preProcessedHandler.getPreprocessedData();
    }

    public static long parseLongDate(final String appSpiderDate, final int timeOffset)
    {
        return parseDate(appSpiderDate, timeOffset).getTime();
    }

    public static Date parseDate(final String appSpiderDate, final int timeOffset)
    {
        if (Strings.isNullOrEmpty(appSpiderDate))
        {
            throw new IllegalArgumentException("The date on the appSpider input file is invalid");
        }

        //A UTC offset is given to us in the document to understand what the dates mean.
        final DateTime dateTime = DateTime.parse(appSpiderDate,
                                                 DateTimeFormat.forPattern(APP_SPIDER_DATE_FORMAT).withZone(DateTimeZone.UTC));
        // The text is parsed as UTC and then shifted by whole hours. With an offset of 3, a parsed
        // 10:00:00 becomes 13:00:00. Text that does not fit the pattern throws
        // IllegalArgumentException.
        return dateTime.plusHours(timeOffset).toDate();
    }

    /**
     * Parses a URL to get host, service, and (optionally) web root data for the service.
     *
     * @param url Value pulled from the WebSite element
     * @return Instance of {@link HostedEndpoint} holding hostedEndpoint and endpoint data
     */
    public static HostedEndpoint parseHostedEndpoint(final String url)
    {
        if (Strings.isNullOrEmpty(url))
        {
            return null;
        }

        //Named match groups are used. Comments are dispersed within the pattern definition
        final Matcher urlMatcher = m_urlParser.matcher(url);

        //Try to attempt a match of the URL again the regex
        if (urlMatcher.matches())
        {
            final String host = urlMatcher.group(HOST_KEY);
            String protocol = urlMatcher.group(PROTOCOL_KEY);
            String rawRoot = urlMatcher.group(ROOT_KEY);

            // A URL with nothing after the host and port is treated as having the root "/".
            final String root = (rawRoot == null || rawRoot.isEmpty()) ? "/" : rawRoot;
            if (!Strings.isNullOrEmpty(host) && !Strings.isNullOrEmpty(protocol))
            {
                Integer port;
                String rawPort = urlMatcher.group(PORT_KEY);

                // When no port is given, the default port is chosen from the scheme, and the
                // protocol is normalised to upper case. An explicit port keeps the protocol text
                // exactly as matched.
                if (Strings.isNullOrEmpty(rawPort))
                {
                    //The only protocols we can assume that have default ports are HTTP and HTTPS
                    if (HTTP.equalsIgnoreCase(protocol))
                    {
                        port = DEFAULT_HTTP_PORT;
                        protocol = HTTP;
                    }
                    else if (HTTPS.equalsIgnoreCase(protocol))
                    {
                        port = DEFAULT_HTTPS_PORT;
                        protocol = HTTPS;
                    }
                    else
                    {
                        return null; //We have no idea what this port should be and cannot get a default
                    }
                }
                else
                {
                    try
                    {
                        // The regex allows only digits, but a long digit run can still overflow
                        // int, for example "99999999999". That URL is then rejected as a whole.
                        port = Integer.parseInt(rawPort);
                    }
                    catch (NumberFormatException ignored)
                    {
                        return null; //Not a valid number. This port is invalid/malformed.
                    }
                }
                // Endpoint equality decides how results from different summaries are grouped, so
                // two URLs on the same host, port and protocol share one endpoint.
                return new HostedEndpoint(host, root, new Endpoint(port, ProtocolType.TCP, protocol));
            }
            return null; //Invalid data. Either host or protocol are missing.
        }
        return null; //Return empty. Let the caller separate it into an endpoint or do something else with it.
    }

    /**
     * Builds a shell of an {@link AssetAssessment} which can be used for parsing this data into. This does not include
     * any additional data other than the asset descriptor and the scan dates.
     *
     * @param ip The IP of the asset this assessment is for
     * @return A {@link AssetAssessment} shell for this assessment
     * @throws IllegalArgumentException If any of the passed in parameters are not valid.
     */
    private static AssetAssessment buildBaseAssetAssessment(final String ip,
                                                            final VulnerabilitySummaryHeaderData preProcessedData)
    {
        //Verify we have all or most of our data
        if (Strings.isNullOrEmpty(ip))
        {
            throw new IllegalArgumentException("The IP value passed to build a base assessment was empty");
        }
        Objects.requireNonNull(preProcessedData);

        //Create the base assessment using this device
        final AssetAssessment assessment = new AssetAssessment(new Asset(new IPAddress(ip)), new VulnerabilityAssessment());
        // The status is COMPLETE regardless of how many summaries later match or fail to parse.
        assessment.setStatus(AssetAssessmentStatus.COMPLETE);

        //Add scan dates
        addScanDate(assessment, preProcessedData);
        return assessment;
    }

    /**
     * Given a {@link VulnerabilitySummary} object, which contains data to be added to an asset assessment, it appends
     * all the data in the object to the asset assessment and the endpoint results.
     *
     * @param minAssetAssessment A base asset assessment representing all required data for this asset other than
     *                           vulnerabilities data
     * @param vulnerabilitySummary A {@link VulnerabilitySummary} containing all data about the vulnerability
     * @param endpointResults A map that will contain vulnerability results sorted by endpoint.
     * @param mapper The {@link VulnerabilityMapper} instance to maps vulnerability vendor keys to vulnerability IDs
     */
    private static void appendVulnerabilityResult(final AssetAssessment minAssetAssessment,
                                                  final VulnerabilitySummary vulnerabilitySummary,
                                                  final Map<Endpoint, List<VulnerabilityCheckResult>> endpointResults,
                                                  final VulnerabilityMapper mapper)
    {
        Objects.requireNonNull(minAssetAssessment);
        Objects.requireNonNull(vulnerabilitySummary);
        Objects.requireNonNull(endpointResults);
        Objects.requireNonNull(mapper);

        //Setup objects we may need to modify before we get started
        final Asset asset = minAssetAssessment.getAsset();
        final String unparsedURL = vulnerabilitySummary.getWebSite();

        if (Strings.isNullOrEmpty(unparsedURL))
        {
            DEFAULT_LOGGER.warn("Encountered an empty web site URL");
            return;
        }

        //The root URL for a WebSite element usually represents a single endpoint
        final HostedEndpoint hostedEndpoint = parseHostedEndpoint(unparsedURL);
        if (hostedEndpoint == null)
        {
            DEFAULT_LOGGER.warn("Unable to parse URL for host and service information: {}", unparsedURL);
            return;
        }

        //Set the hostname if possible
        final String host = hostedEndpoint.getNetworkAddress();

        // Guava's literal check decides whether the host is an IP or a hostname. The value is
        // added to the asset before we know whether any vulnerability maps, so a summary with no
        // mappable results still contributes it.
        if (InetAddresses.isInetAddress(host))
        {
            //If it's a valid IP, add it
            asset.addAlternateAddress(new IPAddress(host), null);
        }
        else
        {
            //If it's not a valid IP, we have a hostname.
            asset.addHostName(new HostName(null, host));
        }

        //Build the vulnerability check results for this summary.
        final List<VulnerabilityCheckResult> vulnerabilityResults = getVulnData(vulnerabilitySummary, mapper);

        //No results, nothing to do. We may not have any results because the vulnerability data is unmappable. We can't
        //safely guess the IP for these items, so they are dropped.
        if (vulnerabilityResults.isEmpty())
        {
            return;
        }

        //We see if we have ever encountered this endpoint before. We may get multiple vulnerability summary element
        //objects which reference the same endpoint but different WebSite and scan data.
        final Endpoint endpoint = hostedEndpoint.getEndpoint();

        // The lookup uses Endpoint equality, not identity.
        List<VulnerabilityCheckResult> currentEndpointResults = endpointResults.get(endpoint);

        //We have encountered this endpoint before
        if (currentEndpointResults != null)
        {
            //Find the stored endpoint instance equal to this one and add the vulnerable URL to it as a spidered web page.
            for (Endpoint existingEndpoint : endpointResults.keySet())
            {
                if(endpoint.equals(existingEndpoint))
                {
                    addSpideredWebPage(existingEndpoint, host, hostedEndpoint.getWebRoot(),
                                       vulnerabilitySummary.getVulnerableURL());
                    break;
                }
            }

        }
        else
        {
            //If we have not seen this endpoint before, add it now. It will be the first one we grant a set of results to
            currentEndpointResults = new ArrayList<>();
            endpointResults.put(endpoint, currentEndpointResults);
            addSpideredWebPage(endpoint, host, hostedEndpoint.getWebRoot(), vulnerabilitySummary.getVulnerableURL());
        }
        // Results from repeated summaries are appended without removing duplicates.
        currentEndpointResults.addAll(vulnerabilityResults);
    }

    //Adds the path of the given URL as a spidered web page of the endpoint's web application
    private static void addSpideredWebPage(final Endpoint endpoint, final String host, final String webRoot,
                                           final String URL)
    {
        if (Strings.isNullOrEmpty(URL))
        {
            return;
        }

        //We check if there is a path value from the URL as the VulnerabilitySummary's vulnerable URL may not be the
        //same value as the WebSite URL we used to setup the web root.
        final String path = parsePath(URL);
        // parsePath returns null for URLs the regex rejects. A bare "/" adds nothing beyond the
        // web application's root.
        if (Strings.isNullOrEmpty(path) || path.equals("/"))
        {
            return; //If we don't have a path or if we have a root alone, we have no relevant data to add.
        }

        //Check if we have a web application already established for this webroot.
        final WebApplicationNaturalID webApplicationID = new WebApplicationNaturalID(host, webRoot);
        final WebApplication webApplication = endpoint.getWebApplication(webApplicationID);

        // Every recorded page gets status 200 and an HTML link type, whatever the scan reported.
        final WebPage webPage = new WebPage((short) 200, path, LinkType.HTML_REF);
        if (webApplication == null)
        {
            //Not encountered, set it up
            final WebApplication endpointWebApplication = new WebApplication(webApplicationID);
            endpointWebApplication.addWebPage(webPage);
            endpoint.addWebApplication(endpointWebApplication);
        }
        else
        {
            //Already encountered, just add our new web page
            webApplication.addWebPage(webPage);
        }
    }

    /**
     * Adds the assessment data that was encountered at a prior point. This will be added back into the asset
     * assessment that it belongs to.
     *
     * @param assessment The {@link AssetAssessment} to add to
     * @param endpointResults A map of {@link VulnerabilityCheckResult} lists keyed by their {@link Endpoint}s.
     *                        Results will be added to their respective endpoints.
     */
    private static void addAssetAssessmentData(final AssetAssessment assessment,
                                               final Map<Endpoint, List<VulnerabilityCheckResult>> endpointResults)
                                               throws VulnerabilityMappingServiceException
    {
        Objects.requireNonNull(assessment);
        Objects.requireNonNull(endpointResults);

        final Asset asset = assessment.getAsset();
        final VulnerabilityAssessment assetAssessment = assessment.getVulnerabilityAssessment();

        //Add each endpoint to the asset and its results to the vulnerability assessment
        for (Map.Entry<Endpoint, List<VulnerabilityCheckResult>> entry : endpointResults.entrySet())
        {
            final Endpoint endpoint = entry.getKey();
            asset.addEndpoint(endpoint);
            // This assumes every endpoint's ID is an EndpointNaturalID; any other type fails with
            // ClassCastException.
            assetAssessment.addEndpointResults((EndpointNaturalID) endpoint.getID(), entry.getValue());
        }
    }

    /**
     * Fills in scan start and scan end data on the asset assessment
     *
     * @param assessment The {@link AssetAssessment} to set the dates on
     * @param preProcessedData The header data holding the scan dates and UTC offset
     */
    private static void addScanDate(final AssetAssessment assessment,
                                    final VulnerabilitySummaryHeaderData preProcessedData)
    {
        // Both times use the same offset. A missing start or end throws IllegalArgumentException
        // out of the base assessment build.
        final long scanStart = parseLongDate(preProcessedData.getScanStart(), preProcessedData.getUTCOffset());
        final long scanEnd = parseLongDate(preProcessedData.getScanEnd(), preProcessedData.getUTCOffset());
        assessment.setAssetAssessmentStartTime(scanStart);
        assessment.setAssetAssessmentEndTime(scanEnd);
    }

    /**
     * Returns the {@link VulnerabilityCheckResult} values for the passed in {@link VulnerabilitySummary}
     *
     * @param vulnerabilitySummary The {@link VulnerabilitySummary} to parse
     * @param mapper The {@link VulnerabilityMapper} used to map attack IDs to vulnerabilities
     * @return A list of {@link VulnerabilityCheckResult} representing the data in the VulnerabilitySummary element
     */
    private static List<VulnerabilityCheckResult> getVulnData(final VulnerabilitySummary vulnerabilitySummary,
                                                              final VulnerabilityMapper mapper)
    {
        //Only mappable vulnerabilities are returned here
        final Map<VulnerabilityNaturalID, Set<String>> vulnIDs = parseVulnerabilityIDs(vulnerabilitySummary, mapper);

        final List<VulnerabilityCheckResult> vulnerabilityCheckResults = new ArrayList<>();

        if(vulnIDs != null)
        {
            //One result per vulnerability
            for (Map.Entry<VulnerabilityNaturalID, Set<String>> entry : vulnIDs.entrySet())
            {
                // Several attack IDs that map to the same vulnerability produce a single result,
                // whose proof covers all of those attack IDs.
                vulnerabilityCheckResults.add(new VulnerabilityCheckResult(
                    null,
                    entry.getKey(), //Required. One vuln check result per vulnerability
                    AssessmentResultStatus.VULNERABLE_EXPL,
                    null,
                    parseProof(vulnerabilitySummary, entry.getValue()) //Optional. We use findings for proof
                ));
            }
        }
        return vulnerabilityCheckResults;
    }

    //Maps the attack IDs of the summary to vulnerability IDs, grouping the attack IDs by vulnerability
    private static Map<VulnerabilityNaturalID, Set<String>> parseVulnerabilityIDs(final VulnerabilitySummary vulnerabilitySummary,
                                                   final VulnerabilityMapper mapper)
    {
        final List<AttackData> vulnerabilityDataList = vulnerabilitySummary.getAttackData();
        if(vulnerabilityDataList == null || vulnerabilityDataList.isEmpty())
        {
            //A vulnerability summary is not expected to exist without an attack ID.
            DEFAULT_LOGGER.debug("Vulnerability summary found with no attack Id: {}", vulnerabilitySummary);
            // The returned empty map is immutable and is only read by getVulnData.
            return Collections.emptyMap();
        }

        //Build up the map of mapped vulnerability IDs. There may be singles or multiple results per summary.
        final Map<VulnerabilityNaturalID, Set<String>> vulnerabilityMap = new HashMap<>();

        for (AttackData attackData : vulnerabilityDataList)
        {
            final String attackIDString = attackData.getAttackId();
            //Lookup the vulnerability ID for this attack ID
            final VulnerabilityNaturalID vulnerabilityID = mapper.getMappedVulnerability(attackIDString);

            if (vulnerabilityID != null)
            {
                Set<String> attackIDs = vulnerabilityMap.get(vulnerabilityID);

                if(attackIDs == null)
                {
                    attackIDs = new HashSet<>();
                    vulnerabilityMap.put(vulnerabilityID, attackIDs);
                }
                // The set ignores repeated attack IDs within one summary.
                attackIDs.add(attackIDString);
            }
            else
            {
                DEFAULT_LOGGER.debug("Unable to find matching vulnerability Id for key: {}", attackIDString);
            }
        }
        return vulnerabilityMap;
    }

    private static String parseProof(VulnerabilitySummary vulnerabilitySummary, Set<String> attackIdSet)
    {
        //Attack data becomes proof data.
        IDocElement proof = VulnerabilitySummaryProofBuilder.buildProof(vulnerabilitySummary, attackIdSet);

        //If we have proof data, set it.
        if(proof.hasChildren())
        {
            String proofData;
            try
            {
                // If export fails, the result is still kept, just without proof text.
                proofData = DocumentExporter.export(proof, true, false);
            }
            catch (IOException | DocumentExportException e)
            {
                DEFAULT_LOGGER.error("Unnable to build vulnerability proof for asset: " + vulnerabilitySummary.getAssetIP(), e);
                proofData = null;
            }
            return proofData;
        }
        return null;
    }

    private static String parsePath(final String URL)
    {
        //Validate URL to see if we can make use of its path data
        final Matcher urlMatcher = m_urlParser.matcher(URL);
        if (urlMatcher.matches())
        {
                //Parse the web root of that path. If we have none, an empty string will be returned.
                return urlMatcher.group(ROOT_KEY);
        }
        return null;
    }

    private static SAXParserFactory getSafeParseFactory() throws SAXNotSupportedException,
                                                                 SAXNotRecognizedException, ParserConfigurationException
    {
        // A new factory is configured for each parse. Any DOCTYPE makes parsing fail with
        // SAXException, and external entities are not loaded. setFeature throws if the underlying
        // parser does not recognise or support a feature.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/validation", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }
}
