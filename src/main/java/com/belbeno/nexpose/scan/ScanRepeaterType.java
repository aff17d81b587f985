package com.belbeno.nexpose.scan;

/**
 * Different repeatedly scanning modes.
 */
public enum ScanRepeaterType {

	/** Repeated scan type - continue */
	SCAN_REPEAT_TYPE_CONTINUE("C", "continue"),
	/** Repeated scan type - restart */
	SCAN_REPEAT_TYPE_RESTART("S", "restart");

	/**
	 * Short code matched by fromID and hashed by ScanRepeater.hashCode; both values are checked
	 * non-null at construction.
	 */
	final String m_id;
	final String m_prettyName;

	ScanRepeaterType(String id, String prettyName) {
		if (id == null) {
			throw new IllegalArgumentException("id cannot be null");
		}
		if (prettyName == null) {
			throw new IllegalArgumentException("prettyName cannot be null");
		}
		m_id = id;
		m_prettyName = prettyName;
	}

	/**
	 * Get the internal ID for the scan repeater type.
	 *
	 * @return The internal ID.
	 */
	public String getID() {
		return m_id;
	}

	/**
	 * Get the pretty name for the scan repeater type.
	 *
	 * @return The pretty name.
	 */
	public String getPrettyName() {
		return m_prettyName;
	}

	/**
	 * Get the scan repeater type based on the internal ID.
	 *
	 * @param id The internal ID.
	 * @return The scan repeater type.
	 */
	public static ScanRepeaterType fromID(String id) {
		// Exact, case-sensitive match; a null or unknown id throws instead of returning null.
		for (ScanRepeaterType type : values()) {
			if (type.m_id.equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid scan repeater id: " + id);
	}

	/**
	 * Get the scan repeater type based on the pretty name.
	 *
	 * @param prettyName The pretty name.
	 * @return The scan repeater type.
	 */
	public static ScanRepeaterType fromPrettyName(String prettyName) {
		// Matches "continue" or "restart" exactly; anything else, including null, throws
		// IllegalArgumentException.
		for (ScanRepeaterType type : values()) {
			if (type.m_prettyName.equals(prettyName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid scan repeater pretty name: " + prettyName);
	}

}
