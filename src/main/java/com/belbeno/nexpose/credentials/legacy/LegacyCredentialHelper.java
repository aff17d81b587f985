/*
 * Checks a service name against a fixed list of twenty-two recognized legacy service names.
 */
package com.belbeno.nexpose.credentials.legacy;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class LegacyCredentialHelper
{
    /**
     * Matching is exact and case-sensitive, so "SSH" or " ssh" is rejected; the importer trims
     * before calling. A null service matches nothing and returns false. The list is rebuilt on
     * every call.
     */
    public static boolean checkService(final String service)
    {
        return Iterables.any(createListOfServices(), new Predicate<String>()
        {
            public boolean apply(String input)
            {
                if (input.equals(service))
                    return true;
                return false;
            }
        });
    }

    private static List<String> createListOfServices()
    {
        List<String> services = new ArrayList<String>();
        services.add("cvs");
        services.add("ftp");
        services.add("http");
        services.add("as400");
        services.add("notes");
        services.add("htmlform");
        services.add("httpheaders");
        services.add("tds");
        services.add("sybase");
        services.add("cifs");
        services.add("cifshash");
        services.add("oracle");
        services.add("mysql");
        services.add("db2");
        services.add("pop");
        services.add("postgresql");
        services.add("remote execution");
        services.add("snmp");
        services.add("snmpv3");
        services.add("ssh");
        services.add("ssh-key");
        services.add("telnet");

        return services;
    }
}
