/*
 * Converts between a JSON list of address strings and scan targets for a site. Writing "addresses"
 * builds m_scanTargets through ScanTargetUtils and collects rejected entries in
 * m_invalidAddresses, and validation then fails if any were collected. Reading "addresses" renders
 * m_object, the targets given to the superclass constructor, rather than m_scanTargets.
 */
package com.belbeno.nexpose.nsc.api.site.targets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.lang.Pair;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ScanTargetsResource extends APIComposedResource<ScanTargets> implements IValidatable<ScanTargetsResource>
{
	private ScanTargets m_scanTargets;
	/**
	 * Starts empty, so validation passes when no addresses were ever set; validation reports only
	 * the string half of each pair.
	 */
	private List<Pair<Integer, String>> m_invalidAddresses = new ArrayList<>();

	public ScanTargetsResource()
	{
	}

	public ScanTargetsResource(final ScanTargets targets)
	{
		super(targets);
	}

	public ScanTargetsResource(final Set<String> addresses)
	{
		setScanTargets(addresses);
	}

	@JsonProperty("addresses")
	public List<String> getAddresses()
	{
		final List<String> scanTargets = new ArrayList<>();
		// A range from A to A is written as just A, and a range from A to B as "A - B".
		for (final AddressRange addressRange : m_object.addressRanges())
		{
			if (addressRange.to().equals(addressRange.from()))
			{
				scanTargets.add(addressRange.from().toString());
			}
			else
			{
				scanTargets.add(addressRange.from() + " - " + addressRange.to());
			}
		}
		// Host names come after all the ranges, in the order namedHosts() returns them.
		scanTargets.addAll(m_object.namedHosts().stream()
			.map(DNSName::getName)
			.collect(Collectors.toList()));
		return scanTargets;
	}

	public ScanTargets getScanTargets()
	{
		return m_scanTargets;
	}

	@JsonProperty("addresses")
	public ScanTargetsResource setScanTargets(final Set<String> addresses)
	{
		m_scanTargets = ScanTargetUtils.buildScanTargets(addresses, m_invalidAddresses, false);
		return this;
	}

	@Override
	public Validation<ScanTargetsResource> validation()
	{
		final List<String> invalidAddresses = m_invalidAddresses.stream()
			.map(Pair::getB)
			.collect(Collectors.toList());

		return new Validation<>(this)
			.property("addresses").value(invalidAddresses).isEmpty().withMessage("site.targets.invalid", invalidAddresses);
	}
}
