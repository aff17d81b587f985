package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The file system of the policy content: the benchmark files and OVAL content of each resource group.
 */
public class PolicyFileSystem {

    /** The namespace of CPE 2 dictionaries. */
    private static final String CPE_DICTIONARY_NAMESPACE = "http://cpe.mitre.org/dictionary/2.0";

    /** The namespace of OVAL 5 definitions documents. */
    private static final String OVAL_DEFINITIONS_NAMESPACE = "http://oval.mitre.org/XMLSchema/oval-definitions-5";

    private final PolicyBenchmarkFileSystem m_policyBenchmarkFileSystem;
    private final PolicyOvalFileSystem m_policyOvalFileSystem;

    /**
     * @param policyDirectory the directory of the policy content
     */
    public PolicyFileSystem(File policyDirectory) throws IOException {
        Path root = policyDirectory.toPath();
        Files.createDirectories(root.resolve(PolicyBenchmarkFileSystem.BUILTIN_DIRECTORY));
        m_policyBenchmarkFileSystem = new PolicyBenchmarkFileSystem(root);
        m_policyOvalFileSystem = new PolicyOvalFileSystem(root);
        PolicyManager.getInstance().setPolicyFileSystem(this);
    }

    public PolicyBenchmarkFileSystem getPolicyBenchmarkFileSystem() {
        return m_policyBenchmarkFileSystem;
    }

    /**
     * @return the check definitions of the same content
     */
    public PolicyOvalFileSystem getPolicyOvalFilesystem() {
        return m_policyOvalFileSystem;
    }

    /**
     * @return the directory of the benchmark's content
     */
    public Path getPolicyBenchmarkPath(PolicyBenchmark benchmark) {
        return m_policyBenchmarkFileSystem.getPolicyBenchmarkPath(benchmark);
    }

    /**
     * @return the path of a benchmark's archive within the directory of its resource group (its
     *         category folder and archive), or its safe file name if its content is not found
     */
    public String getRelativeTargetPath(PolicyBenchmarkID benchmarkID) {
        Path archive = m_policyBenchmarkFileSystem.getPolicyBenchmarkArchive(benchmarkID);
        if (archive == null) {
            return benchmarkID.getSafeFileName();
        }
        return m_policyBenchmarkFileSystem.getPath(m_policyBenchmarkFileSystem.getResourceGroup(benchmarkID)).relativize(archive).toString();
    }

    /**
     * Stores the content of a custom benchmark in its directory.
     *
     * @param scapContent the content: a directory, a zip archive, or one document
     * @throws FileAlreadyExistsException if the benchmark's directory exists
     */
    public void store(Path scapContent, PolicyBenchmark benchmark) throws IOException {
        Path target = getPolicyBenchmarkPath(benchmark);
        if (Files.exists(target)) {
            throw new FileAlreadyExistsException(target.toString());
        }
        Files.createDirectories(target);
        if (Files.isDirectory(scapContent)) {
            try (Stream<Path> paths = Files.walk(scapContent)) {
                for (Path source : paths.collect(Collectors.toList())) {
                    Path copy = target.resolve(scapContent.relativize(source).toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else if (scapContent.getFileName().toString().toLowerCase().endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(scapContent))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    Path copy = target.resolve(entry.getName()).normalize();
                    if (!copy.startsWith(target)) {
                        throw new IOException("The archive entry " + entry.getName() + " is outside of the archive.");
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(copy);
                    } else {
                        Files.createDirectories(copy.getParent());
                        Files.copy(zip, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.copy(scapContent, target.resolve(scapContent.getFileName().toString()));
        }
    }

    /**
     * @return the OVAL definitions documents of the benchmark's content, or null if no content of
     *         the benchmark is found
     * @throws UncheckedIOException if the content cannot be read
     */
    public List<File> getPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID benchmarkID) {
        try {
            return findPolicyBenchmarkOVALDefinitionsFiles(benchmarkID);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the content of the policy benchmark " + benchmarkID + ".", e);
        }
    }

    private List<File> findPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID benchmarkID) throws IOException {
        ResourceGroup group = m_policyBenchmarkFileSystem.getResourceGroup(benchmarkID);
        Collection<PolicyBenchmark> benchmarks = m_policyBenchmarkFileSystem.getPolicyBenchmarks(group, java.util.Collections.singleton(benchmarkID), null, 0, null);
        if (benchmarks.isEmpty()) {
            return null;
        }
        List<File> files = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(getPolicyBenchmarkPath(benchmarks.iterator().next()))) {
            for (Path file : paths.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).sorted().collect(Collectors.toList())) {
                if (isOvalDefinitions(file)) {
                    files.add(file.toFile());
                }
            }
        }
        return files;
    }

    /**
     * Reads the CPE dictionaries of the benchmark's content and collects the check definitions
     * that their CPE names are checked with.
     *
     * @param cpeDictionaryIDs receives the paths, within the benchmark's content directory, of
     *        the check definitions that the dictionaries refer to
     * @return the dictionaries: the title of each of their CPE names
     * @throws ValidatorException if a dictionary cannot be read
     */
    public Set<CPEList> getCPEDictionaries(PolicyBenchmark benchmark, Set<String> cpeDictionaryIDs) throws IOException, ValidatorException {
        Set<CPEList> dictionaries = new LinkedHashSet<>();
        Path directory = getPolicyBenchmarkPath(benchmark);
        if (!Files.isDirectory(directory)) {
            return dictionaries;
        }
        List<Path> files;
        try (Stream<Path> paths = Files.walk(directory)) {
            files = paths.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            if (!isDocument(file, "cpe-list", CPE_DICTIONARY_NAMESPACE)) {
                continue;
            }
            Element root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            } catch (ParserConfigurationException | SAXException e) {
                throw new ValidatorException("The CPE dictionary " + file.getFileName() + " cannot be read: " + e.getMessage());
            }
            Map<String, String> titles = new LinkedHashMap<>();
            for (Element item : children(root, "cpe-item")) {
                List<Element> itemTitles = children(item, "title");
                titles.put(item.getAttribute("name"), itemTitles.isEmpty() ? null : itemTitles.get(0).getTextContent().trim());
                for (Element check : children(item, "check")) {
                    if (!check.getAttribute("href").isEmpty()) {
                        Path definitions = file.getParent().resolve(check.getAttribute("href")).normalize();
                        cpeDictionaryIDs.add(directory.relativize(definitions).toString().replace(File.separatorChar, '/'));
                    }
                }
            }
            dictionaries.add(new CPEList(titles));
        }
        return dictionaries;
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

    private static boolean isOvalDefinitions(Path file) throws IOException {
        return isDocument(file, "oval_definitions", OVAL_DEFINITIONS_NAMESPACE);
    }

    /**
     * @return whether the root element of the XML file has the name and namespace
     */
    private static boolean isDocument(Path file, String rootName, String namespace) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream input = Files.newInputStream(file)) {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        return rootName.equals(reader.getLocalName()) && namespace.equals(reader.getNamespaceURI());
                    }
                }
                return false;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            return false;
        }
    }
}
