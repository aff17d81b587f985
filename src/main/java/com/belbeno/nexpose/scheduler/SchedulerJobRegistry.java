/*
 * Looks up Quartz job classes by name; setJobRegistry merges entries into the map, replacing
 * same-named ones, and an unknown name returns null.
 */
package com.belbeno.nexpose.scheduler;

import java.util.HashMap;
import java.util.Map;

import org.quartz.Job;

public class SchedulerJobRegistry 
{
	private Map<String, Class<? extends Job>> m_jobRegistry = new HashMap<>();

	public Class<? extends Job> getJobClass(String jobName)
	{
		return m_jobRegistry.get(jobName);
	}
	
	public void setJobRegistry(final Map<String, Class<? extends Job>> jobRegistry) 
	{
		m_jobRegistry.putAll(jobRegistry);
	}
};
