package com.belbeno.nexpose.task;

/**
 * Indicates that a task can be resumed.
 */
public interface IResumableTask {

	/**
	 * Indicates whether the task can be resumed (true) or not (false).
	 *
	 * @return true if the task can be resumed.
	 */
	boolean canResume();

	/**
	 * Resumes the task.
	 * @throws Exception a problem occured while trying to resume the task.
	 */
	void resumeTask() throws Exception;
}
