package com.belbeno.assessment.policy.scap;

import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.nex.domain.policy.PolicySource;

import java.io.IOException;

/**
 * Check content (such as an OVAL definitions document) that can be translated into the policy
 * checks of a policy check jar (PCK).
 */
public interface ITranslateableContent {

    /**
     * Adds the policy checks of the content to the repository, as checks of the source.
     *
     * @param repository the policy check jar to add to
     * @param policySource the source that the checks are known by
     * @param frameworkVersion the version of the policy check framework that the checks are for
     * @return the number of policy checks added
     * @throws TranslatorException if the content cannot be translated
     */
    int translate(PCKFileRepository repository, PolicySource policySource, int frameworkVersion) throws TranslatorException, IOException;

    /**
     * Adds the policy checks of the content to the repository, as checks of the source of the
     * path.
     *
     * @param policySource the full path of the source that the checks are known by
     */
    default int translate(PCKFileRepository repository, String policySource, int frameworkVersion) throws TranslatorException, IOException {
        return translate(repository, PolicySource.valueOf(policySource), frameworkVersion);
    }
}
