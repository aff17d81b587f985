/*
 * Turns a policy benchmark's check content into PCKs stored in a PCKFileRepository.
 * createPCKRepository loads a jar through the jar repository and wraps it with a silo.
 * generatePCKContent then stores the benchmark in that repository and gathers three sets of
 * sources: policy sources of supported checks, CPE dictionary IDs and extra platform specification
 * hrefs. It translates each source through one of two translatePCKForSource overloads and sums the
 * counts they return. Both repositories start null, so setPCKJarRepository must precede
 * createPCKRepository and setPolicyFileSystem must precede generatePCKContent.
 */
package com.belbeno.nexpose.plugin.policy;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.platform.specification.PlatformSpecification;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.assessment.policy.scap.xccdf.PolicyBenchmarkFactory;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides services for creating Policy Check Plugin content.
 */
public class PCKGenerationService
{
    private PCKJarRepository   m_pckJarRepo      = null;       // pck jar repository
    private PolicyFileSystem   m_policyFileSystem = null;       // policy file system

    /**
     * Creates an PCKRepository for the given plugin jar file.
     *
     * @param fileName
     * @param siloID
     * @param pckJarName name of plugin jar to be loaded
     * @return an instance of PCKRepository associated with the given pckJar
     * @throws IOException
     */
    public PCKFileRepository createPCKRepository(String fileName, SiloID siloID, String pckJarName) throws IOException
    {
        // Loading is left entirely to the jar repository, and the repository built here is
        // returned without being stored by this service.
        File jarFile = m_pckJarRepo.loadPCKJar(pckJarName, fileName);
        PCKFileRepository repo = new PCKFileRepository(jarFile, siloID);
        return repo;
    }

    /**
     * Sets the pck jar repository.
     *
     * @param pckJarRepo
     */
    public void setPCKJarRepository(PCKJarRepository pckJarRepo)
    {
        m_pckJarRepo = pckJarRepo;
    }

    /**
     *
     * @return PCKJarRepository
     */
    public PCKJarRepository getPCKJarRepository()
    {
        return m_pckJarRepo;
    }

    /**
     * Sets the policyFileSystem.
     *
     * @param policyFileSystem
     */
    public void setPolicyFileSystem(PolicyFileSystem policyFileSystem)
    {
        m_policyFileSystem = policyFileSystem;
    }

    /**
     *
     * @return PolicyFileSystem
     */
    public PolicyFileSystem getPolicyFileSystem()
    {
        return m_policyFileSystem;
    }

    /**
     * Generates the PCK content for the given policy benchmark and adds it to the pck file repository.
     *
     * @param repo
     * @param policyBenchmark
     * @throws IOException
     */
    public void generatePCKContent(PCKFileRepository repo, PolicyBenchmark policyBenchmark, int rId)
            throws TranslatorException, IOException
    {
        // A non-positive rId is replaced by 4 before being passed to every translate call: rId 0
        // or -2 becomes 4, while rId 7 stays 7.
        int reasonableID = rId;
        if (reasonableID <= 0)
        {
            reasonableID = 4;
        }

        // The benchmark is stored before any PCK is translated into the repository.
        repo.createPolicyBenchmark(policyBenchmark);

        // Sets collapse duplicates, so checks that share one policy source cause only a single
        // translation of that source.
        Set<PolicySource> policySourceIDs = new HashSet<PolicySource>();
        Set<String> checkIDs = new HashSet<String>();
        for (PolicyCheckID checkID : policyBenchmark.getAllPolicyCheckIDs())
        {
            // checks whose system is not in the supported list are skipped
            if ((checkID.getSystem() == null)
                    || PolicyBenchmarkFactory.SUPPORTED_CHECK_SYSTEMS.contains(checkID.getSystem()))
            {
                // Checks with no system are kept as well. The check ID strings gathered here later
                // keep platform references that a check already covers from being added.
                policySourceIDs.add(checkID.getPolicySource());
                checkIDs.add(checkID.getID());
            }

        }

        // Passed in empty and read afterwards, so the dictionary IDs to translate are whatever the
        // getCPEDictionaries call adds to it.
        Set<String> cpeDictionaryIDs = new HashSet<String>();
        try
        {
            Set<CPEList> cpeDictionaries = m_policyFileSystem.getCPEDictionaries(policyBenchmark, cpeDictionaryIDs);
            // A null or empty result adds no dictionary to the repository, but the ID set is still
            // used below.
            if (cpeDictionaries != null && !cpeDictionaries.isEmpty())
            {
                for (CPEList cpeDictionary : cpeDictionaries)
                {
                    repo.addCPEDictionary(cpeDictionary);
                }
            }
        }
        // a missing or invalid cpe dictionary is logged and the dictionary is left out
        catch (IOException | ValidatorException e)
        {
            // Only the exception's cause is logged, and generation continues with whatever IDs the
            // set already holds.
            LoggerConstants.DEFAULT_LOGGER.warn("Error finding CPE dictionary file. {}", e.getCause());
        }

        Set<String> platformSourceIDs = new HashSet<>();
        PlatformSpecification platformSpecification = policyBenchmark.getPlatformSpecification();
        if (platformSpecification != null)
        {
            for (List<PlatformCheckReference> references : platformSpecification.getPlatformToPlatformCheckReferenceMap()
                    .values())
            {
                for (PlatformCheckReference reference : references)
                {
                    // A reference becomes a source only if its idref names none of the gathered
                    // checks and its href is not a dictionary ID; for example, a reference whose
                    // idref is a check ID is skipped even when its href is new.
                    if (!checkIDs.contains(reference.getIdRef()) && !cpeDictionaryIDs.contains(reference.getHRef()))
                    {
                        platformSourceIDs.add(reference.getHRef());
                    }
                }
            }
        }

        // An empty set only logs a warning, and generation goes on with the dictionary and
        // platform sources.
        if (policySourceIDs.isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Cannot find supported policy sources for {}.",
                    policyBenchmark.getTypedID());
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Found {} sources for {}.", policySourceIDs.size(),
                    policyBenchmark.getTypedID());
        }

        // Sources are translated in order: policy sources, then dictionary IDs, then platform
        // hrefs, though order within each HashSet is unspecified. pckCount sums every translate
        // result, so results of 3, 1 and 0 give 4.
        int pckCount = 0;
        for (PolicySource policySourceID : policySourceIDs)
        {
            pckCount += translatePCKForSource(policySourceID, policyBenchmark, repo, reasonableID);
        }

        if (cpeDictionaryIDs.isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Cannot find cpe dictionary sources for {}.",
                    policyBenchmark.getTypedID());
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Found {} cpe dictionary sources for {}.", cpeDictionaryIDs.size(),
                    policyBenchmark.getTypedID());
        }
        for (String cpeDictionaryID : cpeDictionaryIDs)
        {
            pckCount += translatePCKForSource(cpeDictionaryID, policyBenchmark, repo, reasonableID);
        }

        if (!platformSourceIDs.isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Found {} platform specification sources for {}.",
                    platformSourceIDs.size(), policyBenchmark.getTypedID());
        }
        for (String platformSourceID : platformSourceIDs)
        {
            pckCount += translatePCKForSource(platformSourceID, policyBenchmark, repo, reasonableID);
        }

        // The jar path is logged as null when the repository has no jar file.
        LoggerConstants.DEFAULT_LOGGER.info("Generated {} PCKs for {} at {}.", pckCount, policyBenchmark.getTypedID(),
                repo.getJarFile() == null ? null : repo.getJarFile().getAbsolutePath());
    }

    private int translatePCKForSource(String sourceId,
                                      PolicyBenchmark policyBenchmark,
                                      PCKFileRepository repo,
                                      int rId) throws TranslatorException, IOException
    {
        // Built-in benchmarks read definitions under their resource name for the built-in
        // category, and others read them under the policy file system's relative target path; in
        // both cases sourceId is appended as the last path element.
        Path definitions;
        if (policyBenchmark.isBuiltInBenchmark())
        {
            definitions = Paths.get(
                    policyBenchmark.getTypedID().getResourceName(PolicyBenchmark.getBuiltInCategoryID(policyBenchmark.getTypedID())),
                    sourceId);
        }
        else
        {
            definitions = Paths.get(m_policyFileSystem.getRelativeTargetPath(policyBenchmark.getTypedID()), sourceId);
        }
        // Content is looked up in the benchmark's resource group by the path string built above.
        ITranslateableContent content = m_policyFileSystem.getPolicyOvalFilesystem().getOvalDefinition(
                m_policyFileSystem.getPolicyBenchmarkFileSystem().getResourceGroup(policyBenchmark.getTypedID()),
                definitions.toString());

        if (content == null)
        {
            // A missing file fails with an unchecked IllegalArgumentException rather than the
            // declared exceptions, which ends the whole generatePCKContent run because nothing
            // there catches it.
            throw new IllegalArgumentException("The check definition file " + definitions + " does not exist.");
        }

        // For non-built-in benchmarks sourceId is resolved against the benchmark's relative target
        // path, the same path that its definitions are read from.
        PolicySource expandedPolicySourceID = PolicySource.resolve(
                policyBenchmark.isBuiltInBenchmark()
                        ? policyBenchmark.getTypedID().getResourceName(PolicyBenchmark.getBuiltInCategoryID(policyBenchmark.getTypedID()))
                        : m_policyFileSystem.getRelativeTargetPath(policyBenchmark.getTypedID()),
                sourceId);
        // Returns the count reported by translate, which generatePCKContent adds to its total.
        return content.translate(repo, expandedPolicySourceID, rId);
    }

    private int translatePCKForSource(PolicySource sourceId,
                                      PolicyBenchmark policyBenchmark,
                                      PCKFileRepository repo,
                                      int rId) throws TranslatorException, IOException
    {
        // Unlike the String overload, the parent for a non-built-in benchmark here is its category
        // folder name, not the relative target path.
        String relativeParent = policyBenchmark.isBuiltInBenchmark()
                                    ? policyBenchmark.getTypedID().getResourceName(PolicyBenchmark.getBuiltInCategoryID(policyBenchmark.getTypedID()))
                                    : policyBenchmark.getPolicyCategoryID().getFolderName();
        // The source's relative path locates the definitions file, while its full path is what
        // translate receives.
        Path definitions = Paths.get(relativeParent, sourceId.getRelativePath());
        ITranslateableContent content = m_policyFileSystem.getPolicyOvalFilesystem().getOvalDefinition(
                m_policyFileSystem.getPolicyBenchmarkFileSystem().getResourceGroup(policyBenchmark.getTypedID()),
                definitions.toString());

        if (content == null)
        {
            // Fails the same unchecked way as the String overload when the definitions file is
            // absent.
            throw new IllegalArgumentException("The check definition file " + definitions + " does not exist.");
        }

        return content.translate(repo, sourceId.getFullPath(), rId);
    }
}
