/*
 * Lists the public API versions, ties each to the string that appears in the URL, and converts
 * between those strings and constants. Lookup compares exact strings, so "V3" or " 3" gives null
 * rather than V3.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.contracts.Contracts;
import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.VersionFormatException;

public enum APIVersion implements IVersion<APIVersion>
{
    V3("3"),
    EXPERIMENTAL("experimental");

    /**
     * Rejects a null or empty string through Contracts before the lookup, then returns what
     * fromString returns, including null for an unknown string.
     */
    public static APIVersion fromInteger(String version) throws VersionFormatException
    {
        try
        {
            version = Contracts.value(version).mustNotBe(null).mustNotBeEmpty().value();

            return fromString(version);
        }
        catch (NumberFormatException exception)
        {
            throw new VersionFormatException(exception);
        }
    }

    public static APIVersion fromString(String version)
    {
        for (APIVersion apiVersion : APIVersion.values())
        {
            if (version.equals(apiVersion.m_version))
            {
                return apiVersion;
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        return m_version;
    }

    @Override
    public APIVersion next()
    {
        try
        {
            // Works only for numeric versions. For V3, "3" becomes 4 and fromString("4") finds no
            // constant, so null comes back. For EXPERIMENTAL the parse fails and the catch returns
            // null.
            int version = Integer.parseInt(m_version);
            version++;

            return APIVersion.fromString(Integer.toString(version));
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    APIVersion(String version)
    {
        m_version = version;
    }

    private String m_version;
}
