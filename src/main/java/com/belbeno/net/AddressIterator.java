package com.belbeno.net;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over each address of the included ranges that no excluded range holds, in address
 * order.
 */
public class AddressIterator implements Iterator<IAddress<?>> {

    private final Iterator<AddressRange<IPAddress>> m_ranges;
    private IPAddress m_next;
    private IPAddress m_last;

    public AddressIterator(List<AddressRange<IPAddress>> included, List<AddressRange<IPAddress>> excluded) {
        List<AddressRange<IPAddress>> ranges = AddressRange.consolidateRanges(included, excluded);
        m_ranges = ranges.iterator();
    }

    @Override
    public boolean hasNext() {
        if (m_next == null && m_ranges.hasNext()) {
            AddressRange<IPAddress> range = m_ranges.next();
            m_next = range.from();
            m_last = range.to();
        }
        return m_next != null;
    }

    @Override
    public IAddress<?> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        IPAddress address = m_next;
        m_next = address.equals(m_last) ? null : address.nextAddress();
        return address;
    }
}
