package com.belbeno.assessment.policy.platform.specification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform specification of a benchmark (CPE applicability language): the platforms that it
 * applies to, each with the checks that decide whether a target is of that platform.
 */
public class PlatformSpecification {

    private final Map<String, List<PlatformCheckReference>> m_platformToPlatformCheckReferenceMap = new LinkedHashMap<>();

    /**
     * Adds a check of the platform.
     */
    public void addPlatformCheckReference(String platformID, PlatformCheckReference reference) {
        m_platformToPlatformCheckReferenceMap.computeIfAbsent(platformID, id -> new ArrayList<>()).add(reference);
    }

    /**
     * @return the checks of each platform, by the platform's ID
     */
    public Map<String, List<PlatformCheckReference>> getPlatformToPlatformCheckReferenceMap() {
        return m_platformToPlatformCheckReferenceMap;
    }
}
