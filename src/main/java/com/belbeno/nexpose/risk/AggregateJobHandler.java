package com.belbeno.nexpose.risk;

import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

import java.util.List;

public class AggregateJobHandler implements IJobHandler {
	private List<IJobHandler> m_jobHandlers;
	
	/**
	 * Construct a new aggregate job handler. 
	 * 
	 * @param jobHandlers A configured list of job handlers, must not be null or empty
	 * @throws IllegalArgumentException if the job handler list is null or empty. 
	 */
	public AggregateJobHandler(List<IJobHandler> jobHandlers) {
		// it's OK to use the job handlers specified as long as there is at least 1. 
		if (jobHandlers == null || jobHandlers.isEmpty()) {
			throw new IllegalArgumentException("An aggregate job handler requires at least one job handler.");
		}
		// The list itself is kept, not a copy. Its order decides which handler getHandler returns.
		m_jobHandlers = jobHandlers;
	}
	
	/**
	 * This job handler will dispatch if the job is an instance of {@link AggregateJob}
	 * 
	 * @param job The job to evaluate to be accepted by this handler
	 * @return true if the current job is an instance of {@link AggregateJob}, false otherwise
	 * @see com.belbeno.scheduler.IJobHandler#accept(com.belbeno.scheduler.IJob)
	 */
	@Override
	public boolean accept(IJob job) {
		return job instanceof AggregateJob;
	}
	
  /**
	 * This method will execute the job handlers provided by the aggregate job instance. 
	 * For each job it will find the appropriate job handler, and execute. 
	 * See {@link #getHandler(IJob)}
	 * @see com.belbeno.scheduler.IJobHandler#execute(com.belbeno.scheduler.Scheduler, com.belbeno.scheduler.IJob)
	 */
	@Override
	public IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException {
	    // Only AggregateJob instances are run. Anything else fails here, before the cast below.
	    if (!accept(job) ) {
	        throw new JobExecutionException("Unsupported job for this handler: " + job.toString());
        }
        try {
            // iterate over the jobs and execute them using the appropriate job handler
            AggregateJob aggregateJob = (AggregateJob) job;
            // Children run one after another in list order. The first failure stops the rest, and
            // children already run are not undone.
            for (IJob childJob : aggregateJob.getJobs() ) {
                IJobHandler handler = getHandler(childJob);
                // A child that no handler accepts stops the run. Like any child failure, including
                // a JobExecutionException, it is wrapped in a new JobExecutionException by the
                // catch below.
                if (null == handler) {
                  throw new IllegalStateException("No job handler found for " + childJob);
                }
                handler.execute(scheduler, childJob);
            }
            // we're done, there's nothing to return
            return null;
        }
        catch (Exception ex) {
            // re-throw as a job execution exception
            throw new JobExecutionException(ex);
        }
	}

	/**
	 * Always returns false.
	 * See {@link AggregateJob}
	 */
	public boolean isNaturallyThreaded() {
		return false;
	}

	/**
	 * Always returns null.
	 * See {@link AggregateJob}
	 */
	public IScheduleDataStore getDataStore() {
		return null;
	}
	
	/**
	 * Hash code for this class is based on the name of the class.
	 */
	@Override
	public int hashCode() {
		// The class-name hash matches equals, which treats every AggregateJobHandler as equal
		// regardless of its handler list.
		return getClass().getName().hashCode();
	}
	
	/**
	 * All aggregate job handlers are equal to each other, since equality is based on class type.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof AggregateJobHandler;
	}
	
	/**
	 * Get an appropriate handler for the specified job. This is not the same as
	 * accept since accept returns true if the specified job handler can handle the
	 * specified job. This can however return true for multiple job handlers, although
	 * best practices should prevent that. This method will return the first job handler
	 * that accepts the specified job
	 * 
	 * @param childJob The job to evaluate in order to obtain an appropriate job handler
	 * @return An appropriate handler for this job type if one is found. If no handler is found null is returned.
	 */
	protected IJobHandler getHandler(IJob childJob) {	 
		// The first accepting handler in configured order wins, so a broader handler placed
		// earlier hides later ones.
		for (IJobHandler jobHandler : m_jobHandlers) {
			if (jobHandler.accept(childJob)) {
				return jobHandler;
			}
		}
		return null;
	}
	
}
