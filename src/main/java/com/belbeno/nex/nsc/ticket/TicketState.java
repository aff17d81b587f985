package com.belbeno.nex.nsc.ticket;

/**
 * The state of a remediation ticket, by the code that the database stores.
 */
public enum TicketState
{
	OPENED("O"),
	ASSIGNED("A"),
	COMMENTED("M"),
	FIXED("X"),
	PARTIAL_FIX("P"),
	REJECTED_FIX("R"),
	PRIORITIZED("Z"),
	FALSE_POSITIVE("F"),
	IGNORE_POLICY("I"),
	CLOSED("C");

	private final String m_code;

	private TicketState(String code)
	{
		m_code = code;
	}

	public String getCode()
	{
		return m_code;
	}

	/**
	 * @return The state of the code.
	 * @throws IllegalArgumentException If no state has the code.
	 */
	public static TicketState getStateFromCode(String code)
	{
		for (TicketState state : values())
		{
			if (state.m_code.equals(code))
				return state;
		}
		throw new IllegalArgumentException("Unknown ticket state code: " + code);
	}
}
