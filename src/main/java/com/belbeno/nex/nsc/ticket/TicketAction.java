package com.belbeno.nex.nsc.ticket;

/**
 * An entry of a ticket's history: who changed its state, when, and why.
 */
public class TicketAction
{
	private TicketState m_state;
	private String m_comment;
	private String m_userLogin;
	private long m_actionTime;

	public TicketState getState()
	{
		return m_state;
	}

	public void setState(TicketState state)
	{
		m_state = state;
	}

	public String getComment()
	{
		return m_comment;
	}

	public void setComment(String comment)
	{
		m_comment = comment;
	}

	public String getUserLogin()
	{
		return m_userLogin;
	}

	public void setUserLogin(String userLogin)
	{
		m_userLogin = userLogin;
	}

	/**
	 * @return The time of the action, in milliseconds since the epoch.
	 */
	public long getActionTime()
	{
		return m_actionTime;
	}

	public void setActionTime(long actionTime)
	{
		m_actionTime = actionTime;
	}
}
