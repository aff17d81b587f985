/*
 * Keeps the set of service categories a marshaller was built for, and answers supports by
 * membership in that set.
 */
package com.belbeno.nexpose.credentials.account.nexpose;

import com.belbeno.auth.ICredentials;
import com.belbeno.jess.credentials.ServiceCategory;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base class for the credentials marshaller
 */
public abstract class CredentialsMarshaller<T extends ICredentials> implements ICredentialsMarshaller<T> {

    private Set<ServiceCategory> m_supportedTypes = EnumSet.noneOf(ServiceCategory.class);

    public CredentialsMarshaller(ServiceCategory... types) {
        // With no arguments the set stays empty, so supports returns false for every category.
        m_supportedTypes.addAll(Arrays.asList(types));
    }

    @Override
    public boolean supports(ServiceCategory category) {
        return m_supportedTypes.contains(category);
    }
}
