/*
 * Groups scheduler jobs under one name, schedule and display name so they run as one job, and
 * keeps the group uniform: either all non-silo jobs or all silo jobs with the same silo ID. addJob
 * checks each new job only against the first job in the list, whose kind and silo ID fix the
 * group's kind, and hasSiloJob reads that same first job. Hashing and equality both come from
 * getUniqueID, which is built from the name and every child's ID, so adding a job changes the hash
 * code of an instance already stored in a hash-based set or map.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.tenant.ISiloJob;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Schedule;

import java.util.ArrayList;
import java.util.List;

public class AggregateJob implements IJob {
	private String m_name;
	private Schedule m_schedule;
	private String m_displayName;
	/**
	 * Insertion order matters: index 0 decides the group's kind, and getUniqueID joins child IDs
	 * in this order.
	 */
	private List<IJob> m_jobs = new ArrayList<IJob>();
	
	public AggregateJob(String name, Schedule schedule, String displayName) {
		m_name = name;
		m_schedule = schedule;
		m_displayName = displayName;
	}
	
	public List<IJob> getJobs() {
		return m_jobs;
	}
	
	public void addJob(IJob job) {
	    //validate the silo ID
	    if (m_jobs.size() > 0) {
	      IJob firstJob = m_jobs.get(0);
	      if (job instanceof ISiloJob) {
	        if (!(firstJob instanceof ISiloJob)) {
	          throw new RuntimeException("The silo job can not be added to the non-silo jobs.");
          }
          else if (!hasSiloJob(((ISiloJob)job).getSiloID())) {
            throw new RuntimeException("The job belong to another silo can not be added.");
          }
        }
        else {
          if (firstJob instanceof ISiloJob) {
            throw new RuntimeException("The non-silo job can not be added to the silo jobs.");
          }
        }
      }
		m_jobs.add(job);
	}
	
	/**
	 * Check if the given silo ID is contained in this aggregate job.
	 * 
	 * @param siloID
	 * @return {@code true} if the a silo job is added to this aggregate and the same silo ID, {@code false}
	 *         otherwise
	 */
	public boolean hasSiloJob(SiloID siloID) {
	  if (m_jobs.size() > 0) {
	    IJob firstJob = m_jobs.get(0);
	    if (firstJob instanceof ISiloJob) {
	      return siloID.equals(((ISiloJob)firstJob).getSiloID());
	    }
	  }
	  
	  return false;
	}
	
	public Schedule getSchedule() {
		return m_schedule;
	}

	@Override
	public String getUniqueID() {
		StringBuilder uniqueID = new StringBuilder(m_name);
		for (IJob job : m_jobs) {
			// For name "n" with children "a" and "b" this builds "na|b|", and the trailing "|" is
			// then removed to give "na|b"; no separator goes between the name and the first child.
			uniqueID.append(job.getUniqueID()).append("|");
		}
		uniqueID.deleteCharAt(uniqueID.length() - 1);
		return uniqueID.toString();
	}
	
	public String getDisplayName() {
		return m_displayName;
	}

	@Override
	public int hashCode() {
		// Derived from the same string that equals compares, so equal jobs have equal hash codes.
		return getUniqueID().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AggregateJob))
			return false;
		return getUniqueID().equals(((AggregateJob) other).getUniqueID());

	}
}
