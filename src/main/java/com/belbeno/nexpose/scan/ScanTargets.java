package com.belbeno.nexpose.scan;

import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Container class for DNSNames and AddressRanges
 */
public class ScanTargets implements Serializable {
  /**
   * Shared empty list passed as the second argument to consolidateRanges, so addressRanges()
   * consolidates the stored ranges without excluding any.
   */
  protected static final List<AddressRange<IPAddress>> EMPTY_RANGE = Collections.unmodifiableList(new ArrayList<AddressRange<IPAddress>>(0));
  /**
   * Ranges are stored as added, so overlapping and repeated ranges can both be held;
   * addressRanges() returns the consolidated form.
   */
  protected final ArrayList<AddressRange<IPAddress>> m_addressRanges;
  protected final ArrayList<DNSName> m_hostNames;
  protected final List<AssetGroupID> m_assetGroupIDs;

  private static final long serialVersionUID = 1606058323254182560L;

  /**
   * Create an instance using default values
   */
  public ScanTargets() {
    m_addressRanges = new ArrayList<AddressRange<IPAddress>>();
    m_hostNames = new ArrayList<DNSName>();
    m_assetGroupIDs = new ArrayList<AssetGroupID>();
  }

  /**
   * Copy constructor.
   * @param source The instance to copy
   */
  public ScanTargets(ScanTargets source) {
    // this() creates the empty lists that addAll then fills; the copy holds the same range, name
    // and group objects in new lists.
    this();
    addAll(source);
  }

  /**
   * Instantiates a new ScanTarget object that contains targets from this class that are not contained in {@code matchTargets} object
   *
   * Note:
   * asset groups are not considered when calculating for exclusion
   * @param matchTargets the targets to match and exclude from the current object
   * @return a new object with the difference
   */
  public ScanTargets exclude(ScanTargets matchTargets){
    // Asset groups are not copied into the result, so it always has none.
    ScanTargets targets = new ScanTargets();
    // The second argument's ranges are taken away from this object's ranges, and the difference is
    // written into a new list.
    targets.m_addressRanges.addAll(AddressRange.consolidateRanges(this.m_addressRanges, matchTargets.m_addressRanges));
    targets.m_hostNames.addAll(this.m_hostNames);
    targets.m_hostNames.removeAll(matchTargets.m_hostNames);
    return targets;
  }

  /**
   * Instantiates a new ScanTarget object that contains targets from this class that are not contained in {@code matchTargets} object
   * @param matchTargets the targets to match and exclude from the current object
   * @return a new object with the difference
   */
  public ScanTargets excludeAll(ScanTargets matchTargets){
    ScanTargets targets = new ScanTargets();
    targets.m_addressRanges.addAll(AddressRange.consolidateRanges(this.m_addressRanges, matchTargets.m_addressRanges));
    targets.m_hostNames.addAll(this.m_hostNames);
    targets.m_hostNames.removeAll(matchTargets.m_hostNames);
    targets.m_assetGroupIDs.addAll(this.m_assetGroupIDs);
    // Groups are removed by equals, so an ID is dropped from the result only when matchTargets
    // holds an equal ID.
    targets.m_assetGroupIDs.removeAll(matchTargets.assetGroupIDs());
    return targets;
  }

  /**
   * Get the total number of individual targets defined within this scan
   * configuration. This may be used with cautious to determine the total
   * number of individual IP addresses and host names involved in the scan.
   * @return The total number of scan targets.
   */
  public BigInteger getScanTargetCount() {
    // Summed as BigInteger because range sizes come back as BigInteger and their total can exceed
    // a long. For example, two 256-address ranges plus 3 host names give 515. Asset groups are not
    // counted.
    BigInteger count = BigInteger.ZERO;
    for (AddressRange<IPAddress> range : this.m_addressRanges) {
      count = count.add(range.getAddressCount());
    }
    count = count.add(BigInteger.valueOf(this.m_hostNames.size()));
    return count;
  }

  /**
   * Private constructor for creating unmodifiable versions of this object
   * @param addressRanges Modifiable address range to be wrapped
   * @param hostNames Modifiable hosts names to be wrapped
   * @param assetGroupIDs Modifiable asset groups to be wrapped
   */
  private ScanTargets(final ArrayList<AddressRange<IPAddress>> addressRanges, final ArrayList<DNSName> hostNames, final List<AssetGroupID> assetGroupIDs) {
    // The given lists are used without copying, so an unmodifiable view sees every later change
    // made through the object that created it.
    m_addressRanges = addressRanges;
    m_hostNames = hostNames;
    m_assetGroupIDs = assetGroupIDs;
  }

  /**
   * Determine whether this object has defined target selections.
   * @return True if there are no target selections
   */
  public boolean isEmpty() {
    // Asset groups are ignored here, so an object that holds only asset group IDs counts as empty.
    return m_addressRanges.isEmpty() && m_hostNames.isEmpty();
  }

  /**
   * Add an address using a from/to address
   * @param from The from address
   * @param to The to address
   */
  public void add(IPAddress from, IPAddress to) {
    AddressRange<IPAddress> range = new AddressRange<IPAddress>(from, to);
    add(range);
  }

  /**
   * Add an address range
   * @param range The control range
   */
  public void add(AddressRange<IPAddress> range) {
    // Null is rejected, but duplicate and overlapping ranges are accepted.
    if (range == null) throw new IllegalArgumentException("range cannot be null");

    // Locks on the list object itself, which is the same lock that clear() and remove(IPAddress)
    // take.
    synchronized (m_addressRanges) {
      m_addressRanges.add(range);
    }
  }

  /**
   * Add a named host
   * @param name The host name to add
   */
  public void add(DNSName name) {
    if (name == null) throw new IllegalArgumentException("name cannot be null");
    synchronized (m_hostNames) {
      // Duplicates are skipped using DNSName equals, which means each add scans the whole list.
      if (!m_hostNames.contains(name)) m_hostNames.add(name);
    }
  }

  /**
   * Add multiple DNS names
   * @param names The collection of names
   */
  public void addAll(Collection<DNSName> names) {
    if (names == null) throw new IllegalArgumentException("names cannot be null");
    synchronized (m_hostNames) {
      for (DNSName name : names) {
        if (!m_hostNames.contains(name)) m_hostNames.add(name);
      }
    }
  }

  /**
   * Add an address of unknown type
   * @param addr The address
   */
  public void add(IAddress<?> addr) {
    if (addr == null) throw new IllegalArgumentException("addr cannot be null");

    if (addr instanceof DNSName) {
      add((DNSName)addr);
    }
    else if (addr instanceof IPAddress) {
      // A single IP is stored as a one-address range with from equal to to.
      add((IPAddress)addr, (IPAddress)addr);
    }
    else {
      throw new IllegalArgumentException("Unknown address type specified: " + addr.getClass().getName());
    }
  }

  /**
   * Add an asset group id to the list of scan targets
   * @param assetGroupID The asset group id to add
   */
  public void addAssetGroupID(AssetGroupID assetGroupID) {
    synchronized (m_assetGroupIDs) {
      // Duplicates are skipped, but unlike the other add methods this one has no null check.
      if (!m_assetGroupIDs.contains(assetGroupID)) {
        m_assetGroupIDs.add(assetGroupID);
      }
    }
  }

  /**
   * Add targets to the current configuration
   */
  public void addAll(ScanTargets source) {
    // Appends without locking and without skipping duplicates, so names or groups already present
    // can end up listed twice.
    m_addressRanges.addAll(source.m_addressRanges);
    m_hostNames.addAll(source.m_hostNames);
    m_assetGroupIDs.addAll(source.m_assetGroupIDs);
  }

  /**
   * Reset the configuration to default values
   */
  public void clear() {
    // Asset group IDs are left in place.
    synchronized (m_addressRanges) {
      m_addressRanges.clear();
    }
    synchronized (m_hostNames) {
      m_hostNames.clear();
    }
  }

  /**
   * Remove all hosts defined as scan targets
   */
  public void clearHosts() {
    synchronized (m_hostNames) {
      m_hostNames.clear();
    }
  }

  /**
   * Remove an address of unknown type
   * @param addr The address
   */
  public void remove(IAddress<?> addr) {
    if (addr == null) throw new IllegalArgumentException("addr cannot be null");

    if (addr instanceof DNSName) {
      remove((DNSName)addr);
    }
    else if (addr instanceof IPAddress) {
      remove((IPAddress)addr);
    }
    else {
      throw new IllegalArgumentException("Unknown address type specified: " + addr.getClass().getName());
    }
  }

  /**
   * Remove a named host
   * @param name The host name to remove
   */
  public void remove(DNSName name) {
    if (name == null) throw new IllegalArgumentException("name cannot be null");
    synchronized (m_hostNames) {
      m_hostNames.remove(name);
    }
  }

  /**
   * Remove a single IP address, shrinking or splitting any range that contains it
   * @param address The address to remove
   */
  public void remove(IPAddress address) {
    if (address == null) throw new IllegalArgumentException("name cannot be null");
    synchronized (m_addressRanges) {
      // One-address range, used to recognise a stored range that holds exactly this address.
      AddressRange<?> singleAddressRange = new AddressRange<>(address, address);
      // Changes are collected and applied after the loop, because changing m_addressRanges while
      // iterating over it would throw ConcurrentModificationException.
      List<AddressRange<IPAddress>> toRemove = new ArrayList<>();
      List<AddressRange<IPAddress>> toAdd = new ArrayList<>();

      for (AddressRange<IPAddress> currentAddressRange : m_addressRanges) {
        if (currentAddressRange.equals(singleAddressRange)) {
          // Perfect match - remove
          toRemove.add(currentAddressRange);
        } else {
          // Every stored range that contains the address is adjusted, not just the first one,
          // since ranges may overlap.
          if (currentAddressRange.contains(address)) {
            toRemove.add(currentAddressRange);

            if (currentAddressRange.from().equals(address)) {
              // Address is first item in the range, modify range to remove
              toAdd.add(new AddressRange<>(address.nextAddress(), currentAddressRange.to()));
            } else if (currentAddressRange.to().equals(address)) {
              // Address is last in the range, modify to exclude
              toAdd.add(new AddressRange<>(currentAddressRange.from(), address.previousAddress()));
            } else {
              // Address is in the middle, split
              toAdd.add(new AddressRange<>(currentAddressRange.from(), address.previousAddress()));
              toAdd.add(new AddressRange<>(address.nextAddress(), currentAddressRange.to()));
            }
          }
        }
      }

      // removeAll drops every stored element that equals a collected range.
      m_addressRanges.removeAll(toRemove);
      m_addressRanges.addAll(toAdd);
    }
  }

  /*
   * Removes every address of the given range one at a time
   */
  public void remove(AddressRange<IPAddress> controlRange) {
    IPAddress currentAddress = controlRange.from();
    // The loop stops one address past to, so to itself is removed.
    IPAddress controlEnd = controlRange.to().nextAddress();

    // Remove addresses in range from start -> end
    while (!currentAddress.equals(controlEnd)) {
      remove(currentAddress);
      currentAddress = currentAddress.nextAddress();
    }

  }

  /**
   * Get the list of defined address ranges
   * @return The address ranges
   */
  public List<AddressRange<IPAddress>> addressRanges() {
    // Returns the consolidated form, not the stored list, so entries may differ from those that
    // were added.
    List<AddressRange<IPAddress>> p = AddressRange.consolidateRanges(m_addressRanges, EMPTY_RANGE);
    return Collections.unmodifiableList(p);
  }

  /**
   * Get the list of defined host names
   * @return The host names
   */
  public List<DNSName> namedHosts() {
    // Read-only view backed by the live list, so later adds and removes show through it.
    return Collections.unmodifiableList(m_hostNames);
  }

  /**
   * Get the list of provided asset group IDs.
   * @return an unmodifiable view of the list of Asset Group IDs
   */
  public List<AssetGroupID> assetGroupIDs() {
    return Collections.unmodifiableList(m_assetGroupIDs);
  }

  /**
   * Determine if the scan targets contains the host name
   * @param name The host name
   * @return True if the target has been defined
   */
  public boolean contains(DNSName name) {
    for (DNSName target : m_hostNames) {
      // Checks whether a stored entry contains the given name: the name itself or a host within its
      // domain. A null name throws NullPointerException once the list is non-empty.
      if (target.contains(name)) return true;
    }
    return false;
  }

  /**
   * Determine if the scan targets contains the IP Address
   * @param address The address
   * @return True if the target has been defined
   */
  public boolean contains(IPAddress address) {
    for (AddressRange<IPAddress> target : m_addressRanges) {
      if (target.contains(address)) return true;
    }
    return false;
  }

  /**
   * Determine if the scan targets contains the IP address range
   * @param range The IP address range
   * @return True if the target has been defined
   */
  public boolean contains(AddressRange<IPAddress> range) {
    for (AddressRange<IPAddress> target : m_addressRanges) {
      // Each stored range is checked on its own, so a range covered only by two stored ranges
      // together is not found.
      if (target.contains(range)) return true;
    }
    return false;
  }

  /**
   * Perform a difference analysis
   * @param targets The target list to diff against
   * @param newRanges The list of new ranges to be populated
   * @param commonRanges The list of common ranges to be populated
   * @param remainingRanges The list of ranges that are in the supplied list but
   *        not in the properties collection
   * @param newHosts The list of new hosts to be populated
   * @param commonHosts The list of common hosts to be populated
   * @param remainingHosts The list of hosts that are in the supplied list but
   *        not in the properties collection
   */
  public void diff(ScanTargets targets,
      List<AddressRange<IPAddress>> newRanges,
      List<AddressRange<IPAddress>> commonRanges,
      List<AddressRange<IPAddress>> remainingRanges,
      List<DNSName> newHosts,
      List<DNSName> commonHosts,
      List<DNSName> remainingHosts) {
    int i;
    int current;

    // Find new and common ranges
    remainingRanges.addAll(targets.addressRanges());

    for (AddressRange<IPAddress> range : this.addressRanges()) {
      i = remainingRanges.indexOf(range);
      if (i == -1) newRanges.add(range);
      else {
        // Removing by index means each match uses up one entry, so anything left over exists only
        // in targets.
        remainingRanges.remove(i);
        commonRanges.add(range);
      }
    }

    // Find new and common hosts
    remainingHosts.addAll(targets.m_hostNames);

    for (DNSName host : this.m_hostNames) {
      current = remainingHosts.indexOf(host);
      if (current == -1) newHosts.add(host);
      else {
        remainingHosts.remove(current);
        commonHosts.add(host);
      }
    }
  }

/**
	 * This method determines if the current set of scan targets contains all the provided target values.
	 *
	 * @param targetsToCheck
	 * @param mismatches if not true, mismatches will be populated with the items that the comparison set doesn't have
	 * @return true if the provided targets are all within the current set of scan targets, false otherwise
	 */
  public boolean isSubset(ScanTargets targetsToCheck, List<String> mismatches) {
		boolean result = false;

		// Checks are nested, so a later category is checked only when the earlier ones pass. As a
		// result, mismatches lists items from the first failing category only.
		if(isAddressRangeASubset(this, targetsToCheck, mismatches)){
			if(isNamedHostsASubset(targetsToCheck, mismatches)){
				if (isAssetGroupsASubset(targetsToCheck, mismatches)){
					result = true;
				}
			}
		}

		return result;
	}

  private boolean isAssetGroupsASubset(ScanTargets targetsToCheck, List<String> mismatches) {
    final List<AssetGroupID> ownedAssetGroups = this.assetGroupIDs();
    // Every group ID in targetsToCheck that this object lacks is added to mismatches in toString
    // form.
    final boolean isAssetGroupsASubset = ownedAssetGroups.containsAll(targetsToCheck.assetGroupIDs());
    mismatches.addAll(targetsToCheck.assetGroupIDs().stream().
      filter(e -> !ownedAssetGroups.contains(e)).
      map(AssetGroupID::toString).
      collect(Collectors.toList()));
    return isAssetGroupsASubset;
  }

  private boolean isNamedHostsASubset(ScanTargets targetsToCheck, List<String> mismatches) {
    final List<DNSName> ownedNamedHosts = this.namedHosts();
    final boolean isNamedHostsASubset = ownedNamedHosts.containsAll(targetsToCheck.namedHosts());
    mismatches.addAll(targetsToCheck.namedHosts().stream()
      .filter(e -> !ownedNamedHosts.contains(e))
      .map(DNSName::toString)
      .collect(Collectors.toList()));
    return isNamedHostsASubset;
  }

  public ScanTargets unmodifiableScanTargets() {
    // The view shares this object's lists, so it reflects later changes made through this object.
    return new UnmodifiableScanTargets(m_addressRanges, m_hostNames, m_assetGroupIDs);
  }

  /**
   * Unmodifiable version of the ScanTargets object. Asset group IDs can still be added, as the
   * site repository and the site save request add a site's excluded asset groups through it.
   */
  private class UnmodifiableScanTargets extends ScanTargets {

    private UnmodifiableScanTargets(final ArrayList<AddressRange<IPAddress>> addressRanges, final ArrayList<DNSName> hostNames, final List<AssetGroupID> assetGroupIDs) {
      super(addressRanges, hostNames, assetGroupIDs);
    }

    @Override
    public ScanTargets unmodifiableScanTargets() {
      // No modifications needed to return a reference to this object
      return this;
    }

    @Override
    public void add(IPAddress from, IPAddress to) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void add(AddressRange<IPAddress> range) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void add(DNSName name) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void add(IAddress<?> addr) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void addAll(Collection<DNSName> names) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void addAll(ScanTargets source) {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void clearHosts() {
      throw new UnsupportedOperationException("Modifications to the scan targets are not permitted");
    }

    @Override
    public void remove(IPAddress address){
      throw new UnsupportedOperationException("Cannot remove from an unmodifiable collection.");
    }

    @Override
    public void remove(AddressRange<IPAddress> range){
      throw new UnsupportedOperationException("Cannot remove from an unmodifiable collection.");
    }

    @Override
    public void remove(DNSName dnsName){
      throw new UnsupportedOperationException("Cannot remove from an unmodifiable collection.");
    }
  }

  @Override
  public boolean equals(Object o) {
    // instanceof lets an unmodifiable view equal a plain ScanTargets with the same content.
    if (!(o instanceof ScanTargets)) {
      return false;
    }
    ScanTargets other = (ScanTargets) o;
    // Ranges are compared in consolidated form and ignoring order.
    if (!ObjectUtils.unorderedEquals(addressRanges(), other.addressRanges())) {
      return false;
    }
    if (!ObjectUtils.unorderedEquals(assetGroupIDs(), other.assetGroupIDs())) {
      return false;
    }
    // Hosts are compared as stored, ignoring order.
    return ObjectUtils.unorderedEquals(m_hostNames, other.m_hostNames);
  }

  @Override
  public int hashCode() {
    // Hashes what equals compares, as sets so that the order is ignored as equals ignores it.
    return ObjectUtils.hashCode(new HashSet<>(addressRanges()), new HashSet<>(m_assetGroupIDs), new HashSet<>(m_hostNames));
  }

	@Override
	public String toString() {
		String toString = "No scan targets.";
		// Numbering is shared across both loops: two hosts then one range print as items 1 to 3.
		// Asset groups are never printed.
		int count = 1;

		if(!isEmpty()){
			StringBuilder sb = new StringBuilder("\nScan Targets:");

			for(DNSName hostname : m_hostNames){
				sb.append("\n")
					.append(count++)
					.append(". ")
					.append(hostname.toString());
			}

			for(AddressRange<IPAddress> range : this.addressRanges()){
				sb.append("\n")
					.append(count++)
					.append(". ")
          .append(range.from().toString() + " " + range.to().toString());
			}

			toString = sb.toString();
		}

		return toString;
	}

	/*
	 * Helper function to check that address ranges contained within CurrentTargets
	 * contain all the address ranges in theTargetsToCheck by comparing the from/to
	 * of the check target against the from and to of the corresponding address of the
	 * current range in representation.
	 */
	private boolean isAddressRangeASubset(ScanTargets currentTargets, ScanTargets targetsToCheck, List<String> mismatches){
	  boolean result = false;
		List<AddressRange<IPAddress>> currentRanges = currentTargets.addressRanges();
		List<AddressRange<IPAddress>> rangesToCheck = targetsToCheck.addressRanges();
		List<AddressRange<IPAddress>> consolidatedRanges = AddressRange.consolidateRanges(currentRanges, new ArrayList<AddressRange<IPAddress>>());
		List<AddressRange<IPAddress>> consolidatedCheckRanges = AddressRange.consolidateRanges(rangesToCheck, new ArrayList<AddressRange<IPAddress>>());
		IPAddress currentFrom, currentTo, targetFrom, targetTo;

		if(consolidatedCheckRanges.isEmpty()){
			result = true;
		} else {
				List<String> unmatchedAddresses = new ArrayList<String>();
				boolean match = false;
				for(AddressRange<IPAddress> checkRange : consolidatedCheckRanges){
					for(AddressRange<IPAddress> currentRange : consolidatedRanges){
            currentFrom = currentRange.from();
            currentTo = currentRange.to();
            targetFrom  = checkRange.from();
            targetTo  = checkRange.to();

            // Is the from/to contained in the current range
						if(targetFrom.compareTo(currentFrom) >= 0 && targetTo.compareTo(currentTo) <= 0){
							match = true;

							break;
						}
					}

					if(!match){
						unmatchedAddresses.add(checkRange.toString());
					}

					// Reset so the next check range starts unmatched.
					match = false;
				}

				if(unmatchedAddresses.isEmpty()){
					result = true;
				} else {
					// Each uncovered range is added in its toString form.
					mismatches.addAll(unmatchedAddresses);
				}
		}

		return result;
	}

}
