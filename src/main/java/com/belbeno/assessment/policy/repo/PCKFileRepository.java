package com.belbeno.assessment.policy.repo;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A policy check jar (PCK) of a benchmark archive: the benchmarks that it was generated for, the
 * CPE dictionaries of their platforms, and the check content of each policy source with the IDs
 * of its checks. Its index ({@value #INDEX_ENTRY}) lists them; the check content is in
 * "checks/&lt;source path&gt;". Changes are written to the jar when the repository is closed. The
 * write lock of a jar is shared by all the repositories of the jar.
 */
public class PCKFileRepository implements AutoCloseable {

    /** The index of the jar. */
    public static final String INDEX_ENTRY = "pck.xml";
    /** The directory of the check content in the jar. */
    public static final String CHECKS_DIRECTORY = "checks/";

    private static final ConcurrentMap<String, ReentrantReadWriteLock> ms_locks = new ConcurrentHashMap<>();

    private final File m_jarFile;
    private final SiloID m_siloID;
    private final ReentrantReadWriteLock m_lock;
    private final Map<String, byte[]> m_contents = new LinkedHashMap<>();
    private Index m_index = new Index();
    private boolean m_modified;

    /**
     * Opens the jar, reading its content if it exists.
     *
     * @param jarFile the jar
     * @param siloID the silo of the content, null for the built-in content
     * @throws IOException if the jar exists and cannot be read
     */
    public PCKFileRepository(File jarFile, SiloID siloID) throws IOException {
        if (jarFile == null) {
            throw new IllegalArgumentException("The pck jar cannot be null.");
        }
        m_jarFile = jarFile;
        m_siloID = siloID;
        m_lock = ms_locks.computeIfAbsent(jarFile.getAbsoluteFile().toPath().normalize().toString(), path -> new ReentrantReadWriteLock());
        if (jarFile.isFile()) {
            try (JarFile jar = new JarFile(jarFile)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || JarFile.MANIFEST_NAME.equals(entry.getName())) {
                        continue;
                    }
                    try (InputStream input = jar.getInputStream(entry)) {
                        byte[] content = readAll(input);
                        if (INDEX_ENTRY.equals(entry.getName())) {
                            m_index = (Index) newContext().createUnmarshaller().unmarshal(new ByteArrayInputStream(content));
                        } else {
                            m_contents.put(entry.getName(), content);
                        }
                    }
                }
            } catch (JAXBException e) {
                throw new IOException("Cannot read the index of " + jarFile + ": " + e, e);
            }
        }
    }

    public File getJarFile() {
        return m_jarFile;
    }

    /**
     * @return the silo of the content, null for the built-in content
     */
    public SiloID getSiloID() {
        return m_siloID;
    }

    /**
     * Locks the jar against other writers until {@link #writeUnlock()}.
     */
    public void writeLock() {
        m_lock.writeLock().lock();
    }

    public void writeUnlock() {
        m_lock.writeLock().unlock();
    }

    /**
     * Records the benchmark in the jar, in place of an earlier record of the same benchmark.
     */
    public synchronized void createPolicyBenchmark(PolicyBenchmark benchmark) {
        BenchmarkRecord record = new BenchmarkRecord();
        record.id = benchmark.getTypedID().getID();
        record.version = benchmark.getTypedID().getVersion();
        record.schema = benchmark.getSchema() == null ? null : benchmark.getSchema().name();
        record.source = benchmark.getPolicySource() == null ? null : benchmark.getPolicySource().getFullPath();
        record.frameworkVersion = benchmark.getBenchmarkFrameworkVersion();
        m_index.benchmarks.removeIf(other -> other.id.equals(record.id) && java.util.Objects.equals(other.version, record.version));
        m_index.benchmarks.add(record);
        m_modified = true;
    }

    /**
     * @return the benchmark of the ID as the jar records it (its schema, source and framework
     *         version), or null if the jar has no record of it
     */
    public synchronized PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID) {
        for (BenchmarkRecord record : m_index.benchmarks) {
            if (record.id.equals(benchmarkID.getID()) && java.util.Objects.equals(record.version, benchmarkID.getVersion())) {
                PolicyBenchmark benchmark = new PolicyBenchmark(benchmarkID, record.schema == null ? null : SupportedSchema.valueOf(record.schema));
                if (record.source != null) {
                    benchmark.setPolicySource(PolicySource.valueOf(record.source));
                }
                benchmark.setBenchmarkFrameworkVersion(record.frameworkVersion);
                return benchmark;
            }
        }
        return null;
    }

    /**
     * Adds the CPE names of the dictionary, with their titles, to those of the jar.
     */
    public synchronized void addCPEDictionary(CPEList dictionary) {
        for (Map.Entry<String, String> title : dictionary.getTitles().entrySet()) {
            CPEItemRecord item = new CPEItemRecord();
            item.name = title.getKey();
            item.title = title.getValue();
            m_index.cpeItems.removeIf(other -> other.name.equals(item.name));
            m_index.cpeItems.add(item);
        }
        m_modified = true;
    }

    /**
     * Adds the check content of the source and the IDs of its checks, in place of earlier
     * content of the source.
     */
    public synchronized void addPolicyChecks(PolicySource policySource, byte[] content, Collection<PolicyCheck> checks, int frameworkVersion) {
        SourceRecord record = new SourceRecord();
        record.path = policySource.getFullPath();
        record.frameworkVersion = frameworkVersion;
        for (PolicyCheck check : checks) {
            record.checks.add(check.getPolicyCheckID().getID());
        }
        m_index.sources.removeIf(other -> other.path.equals(record.path));
        m_index.sources.add(record);
        m_contents.put(CHECKS_DIRECTORY + record.path, content.clone());
        m_modified = true;
    }

    /**
     * Writes the changes to the jar.
     */
    @Override
    public synchronized void close() throws IOException, JAXBException {
        if (!m_modified) {
            return;
        }
        File directory = m_jarFile.getAbsoluteFile().getParentFile();
        Files.createDirectories(directory.toPath());
        File temporary = File.createTempFile(m_jarFile.getName(), ".tmp", directory);
        try {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(temporary.toPath()), manifest)) {
                jar.putNextEntry(new JarEntry(INDEX_ENTRY));
                Marshaller marshaller = newContext().createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.marshal(m_index, new NonClosingOutputStream(jar));
                jar.closeEntry();
                for (Map.Entry<String, byte[]> content : m_contents.entrySet()) {
                    jar.putNextEntry(new JarEntry(content.getKey()));
                    jar.write(content.getValue());
                    jar.closeEntry();
                }
            }
            Files.move(temporary.toPath(), m_jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            m_modified = false;
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static JAXBContext newContext() throws JAXBException {
        return JAXBContext.newInstance(Index.class);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Keeps the marshaller from closing the jar stream.
     */
    private static class NonClosingOutputStream extends java.io.FilterOutputStream {

        NonClosingOutputStream(OutputStream output) {
            super(output);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }

    /** The index of a jar. */
    @XmlRootElement(name = "pck")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Index {
        @XmlElement(name = "benchmark")
        List<BenchmarkRecord> benchmarks = new ArrayList<>();
        @XmlElement(name = "cpe-item")
        List<CPEItemRecord> cpeItems = new ArrayList<>();
        @XmlElement(name = "source")
        List<SourceRecord> sources = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class BenchmarkRecord {
        @XmlAttribute
        String id;
        @XmlAttribute
        String version;
        @XmlAttribute
        String schema;
        @XmlAttribute
        String source;
        @XmlAttribute
        int frameworkVersion;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class CPEItemRecord {
        @XmlAttribute
        String name;
        @XmlAttribute
        String title;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class SourceRecord {
        @XmlAttribute
        String path;
        @XmlAttribute
        int frameworkVersion;
        @XmlElement(name = "check")
        List<String> checks = new ArrayList<>();
    }
}
