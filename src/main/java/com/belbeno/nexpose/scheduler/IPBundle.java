/*
 * Holds the start and end of one address range as strings, for later rebuilding into a range.
 */
package com.belbeno.nexpose.scheduler;

import java.io.Serializable;

public class IPBundle implements Serializable {

	private String m_from;
	private String m_to;

	private static final long serialVersionUID = 347100368750528120L;

	public IPBundle(String from, String to) {
		m_from = from;
		m_to = to;
	}

	public String getTo() {
		return m_to;
	}

	public String getFrom() {
		return m_from;
	}

}
