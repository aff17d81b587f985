package com.belbeno.nex.domain.policy.arf;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stores the ARF results files of scans: one row for each policy that a results archive holds
 * (the archive keeps each policy's files under the string form of its ID), with the node, the
 * scan and the archive's path relative to the scans directory.
 */
public class ARFRepository extends DatabaseRepository<ARFRepository>
{
	private File m_scansDirectory;

	@Override
	protected ARFRepository self()
	{
		return this;
	}

	/**
	 * Sets the directory that stored paths are relative to.
	 */
	public void setScansDirectory(File scansDirectory)
	{
		m_scansDirectory = scansDirectory;
	}

	/**
	 * Records the results that the archive holds for the node in the scan.
	 */
	public void addARFResultsFile(NodeID nodeID, ScanID scanID, File file) throws IOException
	{
		String filePath = getStoredPath(file);
		for (String policyID : getPolicyIDs(file))
		{
			m_queryExecutor.update(getSQL("q_addARFFile"), Parameters.params()
				.set("nodeID", nodeID.getID())
				.set("scanID", scanID.getID())
				.set("policyID", policyID)
				.set("filePath", filePath));
		}
	}

	/**
	 * @return The IDs (in string form) of the policies whose results the archive holds: the names
	 *         of its top folders.
	 */
	static Set<String> getPolicyIDs(File file) throws IOException
	{
		Set<String> policyIDs = new LinkedHashSet<>();
		try (ZipFile zipFile = new ZipFile(file))
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				String name = entries.nextElement().getName();
				int end = name.indexOf('/');
				if (end > 0)
					policyIDs.add(name.substring(0, end));
			}
		}
		return policyIDs;
	}

	private String getStoredPath(File file) throws IOException
	{
		File canonical = file.getCanonicalFile();
		if (m_scansDirectory != null && canonical.toPath().startsWith(m_scansDirectory.getCanonicalFile().toPath()))
			return m_scansDirectory.getCanonicalFile().toPath().relativize(canonical.toPath()).toString();
		return canonical.getPath();
	}
}
