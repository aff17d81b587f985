package com.belbeno.nexpose.tenant;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.scheduler.IJob;

/**
 * Interface for jobs that are associated to a silo.
 */
public interface ISiloJob extends IJob {

	/**
	 * Fetch the SiloID that this job is associated with.
	 *
	 * @return SiloID of the job.
	 */
	SiloID getSiloID();

}
