package com.belbeno.nex.scheduler.system.dao;

import org.quartz.Trigger;

/**
 * A scheduled system job: its details, its trigger and whether it is enabled.
 *
 * @param <T> The type of the job's details.
 */
public class ScheduledJobDetail<T extends ISystemJobDetails>
{
	private final T m_jobType;
	private final Trigger m_trigger;
	private final boolean m_enabled;

	public ScheduledJobDetail(T jobType, Trigger trigger, boolean enabled)
	{
		m_jobType = jobType;
		m_trigger = trigger;
		m_enabled = enabled;
	}

	public T getJobType()
	{
		return m_jobType;
	}

	public Trigger getTrigger()
	{
		return m_trigger;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	/**
	 * @return Whether the trigger fires again.
	 */
	public boolean hasNextFireTime()
	{
		return m_trigger != null && m_trigger.getNextFireTime() != null;
	}
}
