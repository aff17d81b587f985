package com.belbeno.nexpose.scan;

import com.belbeno.lang.Pair;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScanTargetUtils {

	/**
	 * Parses a {@link String} representation of a list of {@link ScanTargets} into a {@link ScanTargets} object
	 * @param rawList a {@link String} respresenting a list of host addresses and address ranges -- may be null
	 * @param invalidTargets an optional receiver for {@link String}s from {@code rawList} identified as invalid targets -- may be null
	 * @param allowDnsNames {@code true} if addresses of type {@link DNSName} are parsed otherwise {@code false}
	 * @return the parsed representation of {@code rawList} as a {@link ScanTargets} object -- never <tt>null</tt>
	 */
	public static ScanTargets parseScanTargets(final String rawList, final List<Pair<Integer, String>> invalidTargets, final boolean allowDnsNames) {
		// Splits on runs of tabs, carriage returns, line feeds and commas. Blank pieces are
		// skipped later. A null list yields empty targets.
		if (rawList != null)
			return buildScanTargets(Arrays.asList(rawList.split("[\\t\\r\\n,]+")), invalidTargets, allowDnsNames);
		return new ScanTargets();
	}
	

	/**
	 * Parses a {@link Collection} of {@link String} representations of host addresses or address ranges into a {@link ScanTargets} object -- any invalid targets are identified.
	 * @param rawTargets the targets to parse -- may be null
	 * @param invalidTargets an optional receiver for {@link String}s from {@code rawTargets} identified as invalid targets, each accompanied by the 1-based index of its line in {@code rawTargets} -- may be null
	 * @param allowDnsNames {@code true} if addresses of type {@link DNSName} are parsed otherwise {@code false}
	 * @return the parsed representation of {@code rawList} as a {@link ScanTargets} object -- never null
	 */
	public static ScanTargets buildScanTargets(final Collection<String> rawTargets, List<Pair<Integer, String>> invalidTargets, boolean allowDnsNames) {
		final ScanTargets ret = new ScanTargets();
		if (rawTargets != null) {
			// Every entry is counted, blanks included, so reported indexes are 1-based positions.
			// Example: "a, ,b" splits into "a", " ", "b", and an invalid "b" is reported at 3.
			int i = 0;
			for (String t : rawTargets) {
				++i;
				t = t.trim();
				if (t.length() == 0) {
					continue;
				}
				try {
					// CIDR and range forms are tried before a single address. A single address is
					// stored as a one-address range.
					if(NetUtils.isValidCIDR(t)) {
						ret.add(NetUtils.parseCIDR(t));
					} else if (NetUtils.isValidRange(t)) {
						ret.add(NetUtils.parseRange(t));
					} else if (NetUtils.isValidIPAddress(t)) {
						IPAddress ip = new IPAddress(t);
						ret.add(new AddressRange<IPAddress>(ip, ip));
					} else if (allowDnsNames || NetUtils.isValidHostName(t)) {
						ret.add(new DNSName(t));
					} else {
						if (invalidTargets != null) {
							invalidTargets.add(new Pair<>(i, t));
						}
					}
				} catch(InvalidAddressException e) {
					if (invalidTargets != null) {
						invalidTargets.add(new Pair<>(i, t));
					}
				} catch(RuntimeException e) {
					if (invalidTargets != null) {
						invalidTargets.add(new Pair<>(i, t));
					}
				}
			}
		}
		return ret;
	}


	/**
	 * Adds new hostnames and IP addresses from a newSitesTargets ScanTargets, to a current ScanTargets representing a site
	 *
	 * @param site site to update
	 * @param newSiteTargets target to add to site
	 * @return if the site has been modified
	 *
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static boolean addNewHostnamesAndIps(final ScanTargets site, final ScanTargets newSiteTargets) {
		// Raw lists because diff fills them with addresses, ranges and names of differing types.
		final List unseenLiteralIps = new ArrayList<>();
		final List unseenLiteralRanges = new ArrayList<>();
		final List unseenIpAddresses = new ArrayList<>();

		final List displacedNames = new ArrayList<>();
		final List displacedRanges = new ArrayList<>();
		final List unseenNames = new ArrayList<>();

		newSiteTargets.diff(site, unseenLiteralIps, unseenLiteralRanges, unseenIpAddresses, displacedNames, displacedRanges, unseenNames);

		// The site changes only when the new targets bring an unseen name or unseen IP address.
		// Unseen literal IPs or ranges alone leave it untouched and return false.
		final boolean isNewHostnameAdded = !unseenNames.isEmpty() || !unseenIpAddresses.isEmpty();
		if (!isNewHostnameAdded) {
			return false;
		}

		final int numIps = unseenLiteralIps.size() + unseenLiteralRanges.size() + unseenIpAddresses.size();

		final List unseenRawAddresses = new ArrayList<>(numIps);
		unseenRawAddresses.addAll(unseenLiteralIps);
		unseenRawAddresses.addAll(unseenLiteralRanges);
		unseenRawAddresses.addAll(unseenIpAddresses);

		// Literal IPs, literal ranges and resolved addresses are merged into consolidated ranges
		// before going back into the site.
		final List<AddressRange> unseenAddresses = AddressRange.consolidateRanges(unseenRawAddresses, Collections.emptyList());

		// The site is rebuilt in place: only displaced names and ranges, unseen names and the
		// consolidated addresses remain afterwards.
		site.clear();
		site.addAll(displacedNames);
		site.addAll(displacedRanges);
		site.addAll(unseenNames);
		for (final AddressRange r : unseenAddresses) {
			site.add(r);
		}
		return true;
	}

}
