package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The targets of a site: what a scan covers once the excluded hosts are taken out, taking single
 * addresses out of ranges, and whether a user's targets stay within the allowed ones.
 */
class ScanTargetsTest
{
	private static ScanTargets targets(String... entries) throws Exception
	{
		ScanTargets targets = new ScanTargets();
		for (String entry : entries)
		{
			String[] range = entry.split("-");
			if (Character.isDigit(entry.charAt(0)))
				targets.add(new IPAddress(range[0]), new IPAddress(range[range.length - 1]));
			else
				targets.add(new DNSName(entry));
		}
		return targets;
	}

	@Test
	void excludedHostsComeOutOfTheScannedCount() throws Exception
	{
		ScanTargets included = targets("10.0.0.0-10.0.0.255", "10.0.1.1-10.0.1.10", "mail.example.com", "www.example.com");
		ScanTargets excluded = targets("10.0.0.100-10.0.0.199", "10.0.1.10", "www.example.com", "10.9.9.9");

		ScanTargets scanned = included.exclude(excluded);
		assertEquals("[10.0.0.0 - 10.0.0.99, 10.0.0.200 - 10.0.0.255, 10.0.1.1 - 10.0.1.9]", scanned.addressRanges().toString());
		assertEquals(Arrays.asList(new DNSName("mail.example.com")), scanned.namedHosts());
		assertEquals(BigInteger.valueOf(100 + 56 + 9 + 1), scanned.getScanTargetCount());
		assertEquals(BigInteger.valueOf(256 + 10 + 2), included.getScanTargetCount());
		assertFalse(scanned.contains(new IPAddress("10.0.0.150")));
		assertTrue(scanned.contains(new IPAddress("10.0.0.200")));
	}

	@Test
	void removingAddressesShrinksOrSplitsTheirRanges() throws Exception
	{
		ScanTargets targets = targets("192.168.1.1-192.168.1.10", "192.168.2.7");
		targets.remove(new IPAddress("192.168.1.1"));
		targets.remove(new IPAddress("192.168.1.10"));
		targets.remove(new IPAddress("192.168.1.5"));
		targets.remove(new IPAddress("192.168.2.7"));
		assertEquals("[192.168.1.2 - 192.168.1.4, 192.168.1.6 - 192.168.1.9]", targets.addressRanges().toString());

		targets.remove(new AddressRange<>(new IPAddress("192.168.1.3"), new IPAddress("192.168.1.7")));
		assertEquals("[192.168.1.2, 192.168.1.8 - 192.168.1.9]", targets.addressRanges().toString());
		assertEquals(BigInteger.valueOf(3), targets.getScanTargetCount());
	}

	@Test
	void aSubsetListsOnlyWhatFallsOutsideTheAllowedTargets() throws Exception
	{
		ScanTargets allowed = targets("10.0.0.0-10.0.0.255", "mail.example.com");
		List<String> mismatches = new ArrayList<>();
		assertTrue(allowed.isSubset(targets("10.0.0.10-10.0.0.20", "mail.example.com"), mismatches));
		assertTrue(mismatches.isEmpty());

		assertFalse(allowed.isSubset(targets("10.0.0.250-10.0.1.5", "10.0.0.7"), mismatches));
		assertEquals(1, mismatches.size(), mismatches.toString());
		mismatches.clear();
		assertFalse(allowed.isSubset(targets("10.0.0.7", "ftp.example.com"), mismatches));
		assertEquals(Arrays.asList("ftp.example.com"), mismatches);
	}

	@Test
	void theReadOnlyViewRefusesBulkAddsAndClearingHosts() throws Exception
	{
		ScanTargets targets = targets("10.0.0.1", "mail.example.com");
		ScanTargets view = targets.unmodifiableScanTargets();
		assertThrows(UnsupportedOperationException.class, () -> view.addAll(Collections.singletonList(new DNSName("www.example.com"))));
		assertThrows(UnsupportedOperationException.class, () -> view.addAll(targets("10.0.0.2")));
		assertThrows(UnsupportedOperationException.class, view::clearHosts);
		assertEquals(targets("10.0.0.1", "mail.example.com"), targets);
	}

	@Test
	void aHostUnderAStoredDomainIsATarget() throws Exception
	{
		assertTrue(targets("example.com").contains(new DNSName("www.example.com")));
		assertFalse(targets("www.example.com").contains(new DNSName("example.com")));
	}

	@Test
	void equalTargetsHashAlike() throws Exception
	{
		HashSet<ScanTargets> set = new HashSet<>(Arrays.asList(targets("10.0.0.1-10.0.0.5", "mail.example.com")));
		assertTrue(set.contains(targets("mail.example.com", "10.0.0.4-10.0.0.5", "10.0.0.1-10.0.0.3")));
	}
}
