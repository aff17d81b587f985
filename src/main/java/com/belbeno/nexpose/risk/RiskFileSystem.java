/*
 * Reads and writes RiskModel objects as UTF-8 XML inside a multi-tenant directory tree, using one
 * JAXB context built at construction. The save methods resolve a silo or global path from the file
 * name and pass it to storeRiskModel, which validates the target before marshalling. The four get
 * methods validate the file id, look it up in silo, general, built-in or global locations, return
 * null when absent, and otherwise unmarshal through getRiskModel. JAXB failures in either
 * direction surface as unchecked RuntimeException, while I/O problems stay checked.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.assessment.policy.tenant.MultiTenantFileSystemException;
import com.belbeno.nexpose.tenant.MultiTenantFileSystem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class RiskFileSystem extends MultiTenantFileSystem
{
    /**
     * Created once in the constructor and shared by every read and write; each call creates its
     * own Marshaller or Unmarshaller from it.
     */
    private JAXBContext m_jaxbContext;

    /**
     * The parent constructor runs first and the JAXB context is built afterwards, so a
     * JAXBException aborts construction.
     */
    public RiskFileSystem(Path location, List<String> directoryNames, Map<Class<?>, String> fileExtensionMap)
        throws IOException, JAXBException,  MultiTenantFileSystemException
    {
        super(location, directoryNames, fileExtensionMap);
        m_jaxbContext = createJAXBContext();
    }

    public void saveSiloRiskModel(RiskModel riskModel, String fileName)
        throws UnsupportedEncodingException, IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(riskModel, "The risk model parameter cannot be null");
        Objects.requireNonNull(fileName, "The fileName parameter cannot be null");

        // Resolution goes to the silo location; saveGlobalRiskModel differs only in resolving a
        // global path.
        Path dst = resolveSiloPath(fileName);
        storeRiskModel(riskModel, dst);
    }
    
    public void saveGlobalRiskModel(RiskModel riskModel, String fileName)
            throws UnsupportedEncodingException, IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(riskModel, "The risk model parameter cannot be null");
        Objects.requireNonNull(fileName, "The fileName parameter cannot be null");

        Path dst = resolveGlobalPath(fileName);
        storeRiskModel(riskModel, dst);
    }


    public RiskModel getSiloRiskModel(String fileId)
        throws IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(fileId, "The fileName parameter cannot be null");

        // The id is validated against the RiskModel file type before lookup; a missing file yields
        // null instead of an exception, so callers must null-check.
        String target = validateFileName(RiskModel.class, fileId);
        Path source = getSiloFileIfExists(target);
        if (source == null) {
            return null;
        }

        return getRiskModel(source);
    }


    public RiskModel getRiskModel(String fileId)
            throws IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(fileId, "The fileName parameter cannot be null");

        String target = validateFileName(RiskModel.class, fileId);
        // Looked up with getFileIfExists rather than a silo-, global- or built-in-specific lookup.
        Path source = getFileIfExists(target);
        if (source == null) {
            return null;
        }

        return getRiskModel(source);
    }
    
    public RiskModel getBuiltInRiskModel(String fileId) throws IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(fileId, "The fileName parameter cannot be null");

        String target = validateFileName(RiskModel.class, fileId);
        Path source = getBuiltInFileIfExists(target);
        if (source == null) {
            return null;
        }

        return getRiskModel(source);
    }
    
    public RiskModel getGlobalRiskModel(String fileId)
            throws IOException, MultiTenantFileSystemException
    {
        Objects.requireNonNull(fileId, "The fileName parameter cannot be null");

        String target = validateFileName(RiskModel.class, fileId);
        Path source = getGlobalFileIfExists(target);
        if (source == null) {
            return null;
        }

        return getRiskModel(source);
    }

    private void storeRiskModel(RiskModel riskModel, Path target)
        throws UnsupportedEncodingException, IOException, MultiTenantFileSystemException
    {
        // The returned path, not the caller's, is the one written to.
        Path path = validateTarget(RiskModel.class, target);
        // Files.newOutputStream with no options creates the file or truncates an existing one;
        // try-with-resources closes the writer even when marshalling fails.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(Files.newOutputStream(path), "UTF-8");)
        {
            Marshaller marshaller = m_jaxbContext.createMarshaller();
            // Formatted output makes the saved XML indented and readable.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(riskModel, outputStreamWriter);
        }
        catch(JAXBException e)
        {
            // Wrapped because storeRiskModel declares only I/O and file-system exceptions.
            throw new RuntimeException(e);
        }
    }

    private RiskModel getRiskModel(Path source)
        throws IOException
    {
        try (InputStreamReader inputStreamReader = new InputStreamReader(Files.newInputStream(source), "UTF-8");)
        {
            Unmarshaller unmarshaller = m_jaxbContext.createUnmarshaller();
            // The cast assumes the document's root element maps to RiskModel; any other registered
            // root type would throw ClassCastException.
            return (RiskModel) unmarshaller.unmarshal(inputStreamReader);
        }
        catch (JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every criterion, operator and strategy class that can appear in a saved model must be listed
     * here, or JAXB cannot bind its element when reading or writing.
     */
    private JAXBContext createJAXBContext()
        throws IOException, JAXBException
    {
        return JAXBContext.newInstance(Add.class, AssetCriticalityRiskFactor.class, AssetRisk.class, AssetRiskStrategy.class,
                                                AssetServiceRisk.class, AssetVulnerabilityRisk.class, Average.class,
                                                CollectionRiskStrategy.class, CVSSBaseScoreRiskFactor.class,
                                                CVSSBaseVectorRiskFactor.class, DeviceClassRiskFactor.class, Divide.class,
                                                ExploitExposureRiskFactor.class, Factorial.class, Gamma.class, Max.class,
                                                Median.class, Min.class, Multiply.class, MalwareExistanceRiskFactor.class,
                                                MalwareExposureRiskFactor.class, MalwareKitCountRiskFactor.class,
                                                MalwareKitTotalRiskFactor.class,
                                                PCIv20SeverityRiskFactor.class, Power.class, RiskCriteria.class,
                                                RiskModel.class, RiskStrategy.class, Round.class, ServiceRiskStrategy.class,
                                                ServiceTypeRiskFactor.class, SquareRoot.class, StaticRiskFactor.class,
                                                Subtract.class, Sum.class, ValueMap.class, VulnerabilityRiskStrategy.class,
                                                VulnPublishedAgeRiskFactor.class, VulnSeverityRiskFactor.class,
                                                VulnTagRiskFactor.class);
    }
}
