package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The file system of the policy content: the benchmark files and OVAL content of each resource group.
 */
public class PolicyFileSystem {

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
     * @return the path of a custom benchmark's content within the directory of its resource group
     */
    public String getRelativeTargetPath(PolicyBenchmarkID benchmarkID) {
        return benchmarkID.getSafeFileName();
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
     */
    public List<File> getPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID benchmarkID) throws IOException {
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

    private static boolean isOvalDefinitions(Path file) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream input = Files.newInputStream(file)) {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        return "oval_definitions".equals(reader.getLocalName()) && OVAL_DEFINITIONS_NAMESPACE.equals(reader.getNamespaceURI());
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
