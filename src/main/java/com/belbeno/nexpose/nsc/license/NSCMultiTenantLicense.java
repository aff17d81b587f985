/*
 * Extends the base license with a total asset limit read from the license XML and enforces asset
 * limits for multi-tenant silos. permitSiloSave checks that the asset allowances of all silos fit
 * within that license-wide limit, with the saved silo's new value in place of its stored one.
 * permitSiloSiteManagement checks a single silo's own allowance against the assets its sites would
 * cover after one site is created or edited. It counts distinct host names plus the addresses in
 * consolidated IP ranges. Each check opens its own admin connection from DBManager and closes it
 * before returning.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.license.LicenseException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.license.ISiloLicense;
import com.belbeno.nexpose.license.ISiloSiteLicense;
import com.belbeno.nexpose.site.Site;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

public class NSCMultiTenantLicense extends NSCLicense implements ISiloLicense, ISiloSiteLicense {

    /**
     * License-wide ceiling that the summed lic_max_assets of all silos must not exceed.
     */
    private int m_maxAssets;

    /**
     * The nodes element must hold a decimal integer; a missing, empty or non-numeric value is
     * rejected with LicenseException, after the base constructor has already processed the
     * document.
     */
    public NSCMultiTenantLicense(Document doc, File licenseFile) throws LicenseException {
        super(doc, licenseFile);

        XmlTreeWalker l_walker  = new XmlTreeWalker(doc);
        String l_nodes          = l_walker.getElementData("nodes");

        if (l_nodes == null || l_nodes.isEmpty()) {
            throw new LicenseException("Invalid license file.");
        }

        try {
            m_maxAssets = Integer.parseInt(l_nodes);
        } catch (NumberFormatException l_e) {
            throw new LicenseException("Invalid license file.");
        }
    }

    @Override
    public boolean permitSiloSave(Silo silo) throws SQLException {
        Connection l_conn = null;
        PreparedStatement l_stmt = null;
        ResultSet l_rs = null;

        long l_allSiloMaxAssets = 0;

        try {
            l_conn = DBManager.getAdminConnection();

            String l_siloID     = (String)silo.getID().getID();
            int l_newMaxAssets  = silo.getMaxAssets();

            // Excludes the silo being saved, so its new allowance replaces its stored one instead
            // of adding to it; SUM over no rows gives SQL NULL, which getLong reads as 0.
            l_stmt = l_conn.prepareStatement("SELECT SUM(lic_max_assets) FROM silos WHERE silo_id <> ?");
            l_stmt.setString(1, l_siloID);
            l_rs = l_stmt.executeQuery();

            if (l_rs.next()) {
                l_allSiloMaxAssets = l_rs.getLong(1);
            }

            // Example: limit 1000, other silos 700, new value 250 gives 950 and passes; a new
            // value of 350 gives 1050 and fails. The int operand is widened to long before the
            // addition.
            return (l_newMaxAssets + l_allSiloMaxAssets) <= m_maxAssets;
        } finally {
            if (l_rs != null) {
                l_rs.close();
            }

            if (l_stmt != null) {
                try {
                    l_stmt.close();
                } catch (SQLException l_sqlException) {
                    // Ignored
                }
            }
            if (l_conn != null) {
                try {
                    l_conn.close();
                } catch (SQLException l_sqlException) {
                    // Ignored
                }
            }
        }
    }

    @Override
    public boolean permitSiloSiteManagement(SiloID id, int siteid, String[] hostNames, AddressRange<IPAddress>[] ipRanges, boolean includeDatabase, boolean createSite) {
        Connection l_conn = null;
        PreparedStatement l_stmt;
        ResultSet l_set = null;

        int l_maxAssets = 0;
        BigInteger l_totalAssets = BigInteger.ZERO;

        try {
            l_conn = DBManager.getAdminConnection();
            l_stmt = l_conn.prepareStatement("SELECT lic_max_assets FROM silos WHERE silo_id = ?");
            l_stmt.setString(1, (String)id.getID());

            SortedList<String> l_hosts = new SortedList<>(new ArrayList<>(500));
            List<AddressRange<IPAddress>> l_addressRanges = new ArrayList<>(500);

            // Silo tables sit in a per-silo schema, and its name is escaped before being
            // concatenated into the queries below because identifiers cannot be bound as
            // parameters.
            String l_siloDatabase = Postgres.escapeName(new SiloSchema(id).getName());

            try {
                l_set = l_stmt.executeQuery();

                if (l_set.next()) {
                    l_maxAssets = l_set.getInt(1);
                }
            } finally {
                if (l_set != null) {
                    l_set.close();
                }

                if (l_stmt != null) {
                    l_stmt.close();
                }
            }

            // With no silo row, or a zero or negative allowance, counting is skipped and the
            // method returns false.
            if (l_maxAssets > 0) {
                // Number of unique hosts

                String l_siteStatus = Site.StatusType.MARKED_FOR_DELETE.getStatus();

                // Host names of every other site not marked for deletion, lower-cased; the edited
                // site's stored hosts are left out because hostNames takes their place.
                l_stmt = l_conn.prepareStatement(
                        "SELECT DISTINCT LOWER(sh.hostname) FROM " + l_siloDatabase + ".site_hosts sh JOIN "
                                + l_siloDatabase + ".sites s ON sh.site_id = s.site_id "
                                + "WHERE sh.site_id <> ? AND COALESCE(s.status, '') <> ?");
                l_stmt.setInt(1, siteid);
                l_stmt.setString(2, l_siteStatus);
                try {
                    l_set = l_stmt.executeQuery();
                    while (l_set.next()) {
                        l_hosts.add(l_set.getString(1));
                    }

                    if (hostNames != null) {
                        for (String i_host : hostNames) {
                            // Lower-casing the new names matches the LOWER in the query, so case
                            // variants of one host count once, and the contains check keeps each
                            // name in the list only once.
                            String l_hostName = i_host.toLowerCase();

                            if (!l_hosts.contains(l_hostName)) {
                                l_hosts.add(l_hostName);
                            }
                        }
                    }
                } finally {
                    if (l_set != null) {
                        l_set.close();
                    }

                    if (l_stmt != null) {
                        l_stmt.close();
                    }
                }

                try {
                    // The caller's ranges take the place of the edited site's stored ranges, which
                    // the query excludes by site id as the host query does.
                    for (AddressRange<IPAddress> i_addressRange : ipRanges) {
                        l_addressRanges.add(i_addressRange);
                    }

                    l_stmt = l_conn.prepareStatement("SELECT HOST(r.ip_start), HOST(r.ip_end) " +
                            "FROM " + l_siloDatabase + ".site_ip_ranges r JOIN " +
                            l_siloDatabase + ".sites s ON r.site_id = s.site_id " +
                            "WHERE s.site_id <> ? AND COALESCE(s.status, '') <> ?");

                    l_stmt.setInt(1, siteid);
                    l_stmt.setString(2, l_siteStatus);
                    l_set = l_stmt.executeQuery();

                    while (l_set.next()) {
                        IPAddress l_start = new IPAddress(l_set.getString(1));

                        String l_endString = l_set.getString(2);
                        IPAddress l_end = null;

                        // wasNull refers to the last column read, ip_end, so a stored range with
                        // no end becomes a single address.
                        if (!l_set.wasNull()) {
                            l_end   = new IPAddress(l_endString);
                        } else {
                            l_end   = l_start;
                        }

                        AddressRange<IPAddress> l_range = new AddressRange<IPAddress>(l_start, l_end);

                        l_addressRanges.add(l_range);
                    }

                    // The total is the distinct host count plus the address count of each range
                    // returned by consolidateRanges, summed as BigInteger so large ranges cannot
                    // overflow. Example: 3 hosts and ranges of 10 and 20 addresses give 33, which
                    // is allowed when lic_max_assets is at least 33.
                    l_totalAssets = BigInteger.valueOf(l_hosts.size());

                    List<AddressRange<IPAddress>> l_consolidatedRanges = AddressRange.consolidateRanges(l_addressRanges, Collections.emptyList());

                    for (AddressRange<IPAddress> i_consolidatedRange : l_consolidatedRanges) {
                        l_totalAssets = l_totalAssets.add(i_consolidatedRange.getAddressCount());
                    }

                    return l_totalAssets.compareTo(BigInteger.valueOf(l_maxAssets)) <= 0;
                } catch (InvalidAddressException l_e) {
                    // An address in the table that cannot be parsed is rethrown as an unchecked
                    // exception.
                    throw new RuntimeException("Invalid IP address in column.", l_e);
                } finally {
                    if (l_set != null) {
                        l_set.close();
                    }

                    if (l_stmt != null) {
                        l_stmt.close();
                    }
                }
            }

            return false;
        } catch (SQLException l_e) {
            throw new RuntimeException(l_e);
        } finally {
            if (l_conn != null) {
                try {
                    l_conn.close();
                } catch (SQLException e) {
                    // ignored
                }
            }
        }
    }
}
