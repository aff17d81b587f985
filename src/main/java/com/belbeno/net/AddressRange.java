package com.belbeno.net;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An inclusive range of addresses, from its first to its last address.
 *
 * @param <T> the address type
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AddressRange<T extends IAddress> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T m_from;
    private final T m_to;

    /**
     * @param from the first address of the range
     * @param to the last address of the range; it may not be below {@code from}
     */
    public AddressRange(IAddress from, IAddress to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("A range needs both of its ends");
        }
        if (from.getClass() != to.getClass() || from.compareTo(to) > 0) {
            throw new IllegalArgumentException("Invalid address range: " + from + " - " + to);
        }
        m_from = (T) from;
        m_to = (T) to;
    }

    public T from() {
        return m_from;
    }

    public T to() {
        return m_to;
    }

    /**
     * @return the number of addresses in the range
     */
    public BigInteger getAddressCount() {
        if (m_from instanceof IPAddress) {
            return ((IPAddress) m_to).toBigInteger().subtract(((IPAddress) m_from).toBigInteger()).add(BigInteger.ONE);
        }
        return m_from.equals(m_to) ? BigInteger.ONE : BigInteger.valueOf(2);
    }

    /**
     * @return whether the address lies within this range
     */
    public boolean contains(IAddress address) {
        return address != null && address.getClass() == m_from.getClass()
            && m_from.compareTo(address) <= 0 && m_to.compareTo(address) >= 0;
    }

    /**
     * @return whether every address of the given range lies within this range
     */
    public boolean contains(AddressRange<?> range) {
        return range != null && contains(range.m_from) && contains(range.m_to);
    }

    /**
     * Merges overlapping and adjacent IP ranges into the fewest ranges, in address order, and
     * takes out the excluded addresses. Ranges of other address types are kept as they are.
     *
     * @param ranges the ranges to consolidate
     * @param excluded addresses and address ranges to take out of the result
     * @return a new list of the consolidated ranges
     */
    public static <R extends AddressRange> List<R> consolidateRanges(Collection<? extends AddressRange> ranges, Collection<?> excluded) {
        List<AddressRange<IPAddress>> sorted = new ArrayList<>();
        List<R> others = new ArrayList<>();
        for (AddressRange range : ranges) {
            if (range.m_from instanceof IPAddress) {
                sorted.add(range);
            } else {
                others.add((R) range);
            }
        }
        sorted.sort(Comparator.comparing((AddressRange<IPAddress> r) -> r.m_from).thenComparing(r -> r.m_to));
        List<AddressRange<IPAddress>> merged = new ArrayList<>();
        for (AddressRange<IPAddress> range : sorted) {
            AddressRange<IPAddress> last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last.m_to.isIPv4() == range.m_from.isIPv4()
                && last.m_to.toBigInteger().add(BigInteger.ONE).compareTo(range.m_from.toBigInteger()) >= 0) {
                if (range.m_to.compareTo(last.m_to) > 0) {
                    merged.set(merged.size() - 1, new AddressRange<>(last.m_from, range.m_to));
                }
            } else {
                merged.add(range);
            }
        }
        for (Object exclusion : excluded) {
            AddressRange<IPAddress> cut;
            if (exclusion instanceof IPAddress) {
                cut = new AddressRange<>((IPAddress) exclusion, (IPAddress) exclusion);
            } else if (exclusion instanceof AddressRange && ((AddressRange) exclusion).m_from instanceof IPAddress) {
                cut = (AddressRange<IPAddress>) exclusion;
            } else {
                continue;
            }
            merged = subtract(merged, cut);
        }
        List<R> result = new ArrayList<>();
        for (AddressRange<IPAddress> range : merged) {
            result.add((R) range);
        }
        result.addAll(others);
        return result;
    }

    private static List<AddressRange<IPAddress>> subtract(List<AddressRange<IPAddress>> ranges, AddressRange<IPAddress> cut) {
        List<AddressRange<IPAddress>> result = new ArrayList<>();
        for (AddressRange<IPAddress> range : ranges) {
            if (range.m_from.isIPv4() != cut.m_from.isIPv4() || cut.m_to.compareTo(range.m_from) < 0 || cut.m_from.compareTo(range.m_to) > 0) {
                result.add(range);
                continue;
            }
            if (cut.m_from.compareTo(range.m_from) > 0) {
                result.add(new AddressRange<>(range.m_from, cut.m_from.previousAddress()));
            }
            if (cut.m_to.compareTo(range.m_to) < 0) {
                result.add(new AddressRange<>(cut.m_to.nextAddress(), range.m_to));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AddressRange && m_from.equals(((AddressRange<?>) other).m_from) && m_to.equals(((AddressRange<?>) other).m_to);
    }

    @Override
    public int hashCode() {
        return 31 * m_from.hashCode() + m_to.hashCode();
    }

    /**
     * @return "from - to", or the one address of a single-address range
     */
    @Override
    public String toString() {
        return m_from.equals(m_to) ? m_from.toString() : m_from + " - " + m_to;
    }
}
