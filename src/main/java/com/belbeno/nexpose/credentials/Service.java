package com.belbeno.nexpose.credentials;

import com.belbeno.jess.credentials.ServiceCategory;

import java.util.Objects;
import java.util.Properties;

/**
 * A service that a scan credential authenticates to: its category, its optional properties and the
 * credentials for it (which may still be encrypted).
 *
 * @param <T> The type of the credentials, such as ICredentials or EncryptedCredentials.
 */
public class Service<T>
{
    private final ServiceCategory m_serviceCategory;
    private final Properties m_properties;
    private final T m_credentials;

    public Service(ServiceCategory serviceCategory, Properties properties, T credentials)
    {
        m_serviceCategory = serviceCategory;
        m_properties = properties;
        m_credentials = credentials;
    }

    public ServiceCategory getServiceCategory()
    {
        return m_serviceCategory;
    }

    /**
     * @return the properties of the service, or null when it has none.
     */
    public Properties getProperties()
    {
        return m_properties;
    }

    /**
     * @return the credentials for this service, or null when none are set.
     */
    public T resolveCredentials()
    {
        return m_credentials;
    }

    /**
     * Services are equal when their category and properties are: the credentials are encrypted, each
     * time anew, so a site saved back with its exported credentials keeps the stored ones.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Service))
            return false;
        Service<?> other = (Service<?>) obj;
        return m_serviceCategory == other.m_serviceCategory && Objects.equals(m_properties, other.m_properties);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_serviceCategory, m_properties);
    }
}
