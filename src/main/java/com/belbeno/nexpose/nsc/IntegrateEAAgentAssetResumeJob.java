package com.belbeno.nexpose.nsc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the job for resuming incomplete downloads or integrations of all available asset.
 */
public class IntegrateEAAgentAssetResumeJob extends IntegrateEAAgentAssetBackFillJob
{
	private List<File> m_incompleteIntegrationPaths;

	/**
	 * Default constructor
	 * @param incompleteIntegrationPaths List of NSC paths which represent incomplete downloads or integrations. Cannot be empty.
	 */
	public IntegrateEAAgentAssetResumeJob(List<File> incompleteIntegrationPaths)
	{
		// Null and empty are both rejected, so the handler always receives at least one path.
		if(incompleteIntegrationPaths == null || incompleteIntegrationPaths.isEmpty())
		{
			throw new IllegalArgumentException("incompleteIntegrationPaths cannot be empty.");
		}

		// The list is copied so later changes to the caller's list do not change the paths this
		// job resumes.
		m_incompleteIntegrationPaths = new ArrayList<>(incompleteIntegrationPaths);
	}

	/**
	 * Returns the list of NSC paths which represent incomplete downloads or integrations.
	 * @return List of NSC paths.
	 */
	public List<File> getIncompleteIntegrationPaths()
	{
		return m_incompleteIntegrationPaths;
	}

	@Override
	public String getDisplayName()
	{
		return "ea-agent-asset-download-resume";
	}

	@Override
	public String getUniqueID()
	{
		return "ea-agent-asset-integration-resume";
	}
}
