package com.belbeno.assessment.policy.importer;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.scap.xccdf.PolicyBenchmarkFactory;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicySource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads the custom policy benchmarks that a user uploads, as a zip archive of SCAP content or as
 * one XCCDF document, for the silo of the request. Each benchmark comes with the directory of its
 * content, which the policy file system stores.
 */
public class PolicyBenchmarkImporter {

    /** A datastream file of an archive is an XML file whose name holds this. */
    private static final String DATASTREAM = "datastream";
    /** The namespace of SCAP 1.2 source data streams. */
    private static final String DATASTREAM_NAMESPACE = "http://scap.nist.gov/schema/scap/source/1.2";
    /** The namespace of the links of data streams to their components. */
    private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
    /** The category of the silo's uploaded benchmarks. */
    private static final String CUSTOM_CATEGORY = "Custom Policies";

    private final ISiloIDProvider m_siloIDProvider;

    /**
     * @param siloIDProvider the silo of the request, which owns the imported benchmarks
     */
    public PolicyBenchmarkImporter(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }

    /**
     * Reads the benchmarks of a zip archive of SCAP content.
     *
     * @return each benchmark with the directory of its content
     */
    public List<Pair<PolicyBenchmark, Path>> processPolicyArchive(Path archive)
        throws IOException, XCCDFParsingException, ValidatorException, XMLSignatureException {
        Path directory = Files.createTempDirectory("policy");
        unzip(archive, directory);
        return processDirectory(directory);
    }

    /**
     * Reads the benchmark of one XCCDF document.
     *
     * @param fileName the name of the uploaded document
     * @return the benchmark with the directory of its content, or none where the document holds
     *         no benchmark
     */
    public List<Pair<PolicyBenchmark, Path>> processPolicyXML(Path document, String fileName)
        throws IOException, XCCDFParsingException, ValidatorException, XMLSignatureException {
        Path directory = Files.createTempDirectory("policy");
        String name = fileName == null ? document.getFileName().toString() : Paths.get(fileName).getFileName().toString();
        Files.copy(document, directory.resolve(name));
        return processDirectory(directory);
    }

    /**
     * @return whether the zip archive holds a SCAP datastream
     */
    public boolean isDatastreamArchive(Path archive) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = Paths.get(entry.getName()).getFileName().toString();
                if (!entry.isDirectory() && name.contains(DATASTREAM) && name.endsWith(".xml")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the benchmarks of the SCAP 1.2 data streams of a zip archive: each benchmark
     * component is written as a document, with the components that its catalog names written
     * under those names beside it.
     *
     * @return each benchmark with the directory of its content; none where the archive has no
     *         data stream with a benchmark
     */
    public List<Pair<PolicyBenchmark, Path>> processDatastreamFromArchive(Path archive)
        throws IOException, XCCDFParsingException, ValidatorException, XMLSignatureException {
        Path extracted = Files.createTempDirectory("policy");
        unzip(archive, extracted);
        List<Path> datastreams;
        try (Stream<Path> paths = Files.walk(extracted)) {
            datastreams = paths.filter(p -> p.getFileName().toString().contains(DATASTREAM) && p.toString().endsWith(".xml") && Files.isRegularFile(p))
                .sorted().collect(Collectors.toList());
        }
        List<Pair<PolicyBenchmark, Path>> benchmarks = new ArrayList<>();
        for (Path datastream : datastreams) {
            Document document = parse(datastream);
            Map<String, Element> components = new HashMap<>();
            Map<String, Element> componentRefs = new HashMap<>();
            for (Element component : elements(document, DATASTREAM_NAMESPACE, "component")) {
                components.put(component.getAttribute("id"), component);
            }
            for (Element reference : elements(document, DATASTREAM_NAMESPACE, "component-ref")) {
                componentRefs.put(reference.getAttribute("id"), reference);
            }
            for (Element checklists : elements(document, DATASTREAM_NAMESPACE, "checklists")) {
                for (Element reference : children(checklists, "component-ref")) {
                    Element component = components.get(reference.getAttributeNS(XLINK_NAMESPACE, "href").replace("#", ""));
                    Element benchmark = component == null ? null : firstChild(component);
                    if (benchmark == null || !"Benchmark".equals(benchmark.getLocalName())) {
                        continue;
                    }
                    Path directory = Files.createTempDirectory(extracted, "datastream");
                    write(benchmark, directory.resolve(safeName(component.getAttribute("id")) + ".xml"));
                    for (Element uri : elementsIn(reference, "urn:oasis:names:tc:entity:xmlns:xml:catalog", "uri")) {
                        Element checkReference = componentRefs.get(uri.getAttribute("uri").replace("#", ""));
                        Element check = checkReference == null ? null : components.get(checkReference.getAttributeNS(XLINK_NAMESPACE, "href").replace("#", ""));
                        if (check != null && firstChild(check) != null) {
                            write(firstChild(check), directory.resolve(safeName(uri.getAttribute("name"))));
                        }
                    }
                    benchmarks.addAll(processDirectory(directory));
                }
            }
        }
        return benchmarks;
    }

    /**
     * Reads a SCAP 1.2 source data stream collection, to show its data streams, benchmarks and
     * profiles.
     *
     * @param fileName the name of the uploaded document
     * @throws ValidatorException if the content is no data stream collection
     */
    public DataStreamCollection generateDataStreamCollectionFromSCAPContent(Reader content, String fileName) throws ValidatorException, IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(content);
            try {
                Object collection = JAXBContext.newInstance(DataStreamCollection.class, com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory.class)
                    .createUnmarshaller().unmarshal(reader);
                if (!(collection instanceof DataStreamCollection)) {
                    throw new ValidatorException("The file " + fileName + " is not a SCAP data stream collection.");
                }
                return (DataStreamCollection) collection;
            } finally {
                reader.close();
            }
        } catch (JAXBException | XMLStreamException e) {
            throw new ValidatorException("The file " + fileName + " is not a valid SCAP data stream collection: " + e);
        }
    }

    private static void unzip(Path archive, Path directory) throws IOException, XCCDFParsingException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path file = directory.resolve(entry.getName()).normalize();
                if (!file.startsWith(directory)) {
                    throw new XCCDFParsingException("The archive entry " + entry.getName() + " is outside of the archive.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Document parse(Path file) throws IOException, XCCDFParsingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(file.toFile());
        } catch (ParserConfigurationException | SAXException e) {
            throw new XCCDFParsingException("Cannot parse " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static void write(Element element, Path file) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.importNode(element, true));
            TransformerFactory transformers = TransformerFactory.newInstance();
            transformers.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformers.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            transformers.newTransformer().transform(new DOMSource(document), new StreamResult(file.toFile()));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the name as a file name within the directory: its last part, with no path
     */
    private static String safeName(String name) {
        String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return last.isEmpty() || last.equals("..") ? "content.xml" : last;
    }

    private static List<Element> elements(Document document, String namespace, String localName) {
        return elementsIn(document.getDocumentElement(), namespace, localName);
    }

    private static List<Element> elementsIn(Element element, String namespace, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = element.getElementsByTagNameNS(namespace, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static List<Element> children(Element element, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element firstChild(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private List<Pair<PolicyBenchmark, Path>> processDirectory(Path directory) throws IOException, XCCDFParsingException {
        SiloID siloID = m_siloIDProvider.getID();
        List<Pair<PolicyBenchmark, Path>> benchmarks = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> paths = Files.walk(directory)) {
            files = paths.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            if (PolicyBenchmarkFactory.getSchema(file) == null) {
                continue;
            }
            PolicyBenchmark read = PolicyBenchmarkFactory.createPolicyBenchmark(file, PolicySource.valueOf(file.getFileName().toString()), siloID,
                PolicyCheckService.FRAMEWORK_VERSION);
            // The benchmark's content is stored in the archive named by its ID, which its checks
            // are resolved within.
            PolicySource source = PolicyBenchmarkFileSystem.getCustomPolicySource(siloID, read.getTypedID().getSafeFileName());
            PolicyBenchmark benchmark = PolicyBenchmarkFactory.createPolicyBenchmark(file, source, siloID, PolicyCheckService.FRAMEWORK_VERSION);
            // Uploaded benchmarks belong to the silo's category of custom policies, as copies of
            // built-in policies do.
            benchmark.setPolicyCategoryID(new PolicyCategoryID(CUSTOM_CATEGORY, siloID));
            benchmarks.add(new Pair<>(benchmark, file.getParent()));
        }
        return benchmarks;
    }
}
