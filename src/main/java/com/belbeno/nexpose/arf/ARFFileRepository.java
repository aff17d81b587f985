/*
 * Finds ARF scan-result zip archives through named SQL queries and reads or rewrites their
 * contents, where each policy's data sits under a "<policyID>/" folder inside the archive.
 * ARFFileRowMapper turns each row into an ARFFile whose path is resolved against the scans
 * directory, which is set through setScansDirectory. The check methods open the archive and test
 * whether a marker or component entry is present. The extract methods copy one entry into a new
 * temp directory. getOvalResultsDataAsTempFileForARF merges matching entries into one wrapped XML
 * file, and cleanUpARFFilesForPolicy rewrites each archive without one policy's folder and then
 * deletes that policy's rows.
 */
package com.belbeno.nexpose.arf;

import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.io.IOTools;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.arf.ARFFileID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.dao.AssetIDRowMapper;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ARFFileRepository extends DatabaseRepository<ARFFileRepository>
{
	/**
	 * Base directory against which the relative file_path column is resolved in ARFFileRowMapper,
	 * so it should be set before any query maps rows.
	 */
	private File m_scansDirectory;

	public void setScansDirectory(File scansDirectory)
	{
		m_scansDirectory = scansDirectory;
	}

	public List<ARFFile> getLatestARFFilesForSite(int siteID)
	{
		return getARFFilesForContext("siteID", siteID, "q_getLatestARFFilesForSite");
	}

	public List<ARFFile> getLatestARFFilesForDevice(long deviceID)
	{
		return getARFFilesForContext("deviceID", deviceID, "q_getLatestARFFilesForDevice");
	}

	public List<ARFFile> getARFFilesForPolicy(PolicyID policyID)
	{
		// The policy is bound by its string form, matching how removeARFFilesForPolicy binds it.
		return getARFFilesForContext("policyID", policyID.toString(), "q_getARFFilesForPolicy");
	}

	/**
	 * Result data is present when the marker entry is absent; for policy P1 the lookup is
	 * "P1/no_results_marker". If the archive is missing or unreadable, the ZipFile constructor
	 * throws IOException.
	 */
	public boolean hasResultData(ARFFile arfFile) throws IOException
	{
		String policyID = arfFile.getPolicyID();
		String noResultsEntryName = String.format("%s/%s", policyID, "no_results_marker");
		File arfFilePath = new File(arfFile.getFilePath());
		try (ZipFile zipFile = new ZipFile(arfFilePath))
		{
			ZipEntry noResultsEntry = zipFile.getEntry(noResultsEntryName);
			return noResultsEntry == null;
		}
	}

	/**
	 * @return True if the scan results file has result data and contains OVAL Compliance component results.
	 */
	public boolean isComponentResultFile(ARFFile arfFile) throws IOException
	{
		// An archive flagged with no results is never treated as a component file, even if it
		// still holds definition entries.
		if (!hasResultData(arfFile))
		{
			return false;
		}

		String policyID = arfFile.getPolicyID();
		// Builds "<policyID>/definitions" plus the compliance component's suffix plus ".xml".
		String componentEntryName = String.format("%s/%s", policyID, "definitions" +
		        OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT.getComponentResultFileSuffix() + ".xml");
		File arfFilePath = new File(arfFile.getFilePath());
		try (ZipFile zipFile = new ZipFile(arfFilePath))
		{
			ZipEntry componentEntry = zipFile.getEntry(componentEntryName);
			return componentEntry != null;
		}
	}

	/**
	 * @return True if the results file contains the specified component result.
	 */
	public boolean hasComponentResult(ARFFile arfFile, OVALComponentEnumeration component) throws IOException
	{
		// Requires the compliance definitions entry first, so a non-compliance component reports
		// false in an archive without it, even when its own entry exists. Through the chained
		// checks, one call can open the archive up to three times.
		if (!isComponentResultFile(arfFile))
		{
			return false;
		}

		String policyID = arfFile.getPolicyID();
		String componentEntryName = String.format("%s/%s", policyID, "definitions" + component.getComponentResultFileSuffix() + ".xml");
		File arfFilePath = new File(arfFile.getFilePath());
		try (ZipFile zipFile = new ZipFile(arfFilePath))
		{
			ZipEntry componentEntry = zipFile.getEntry(componentEntryName);
			return componentEntry != null;
		}
	}

	public File getCollectedObjectsDataAsTempFile(ARFFile arfFile) throws IOException
	{
		return extractFile(arfFile, "collected_objects.xml");
	}

	public File getCollectedObjectsDataAsTempFile(ARFFile arfFile, OVALComponentEnumeration component) throws IOException
	{
		// The component variants insert the component's suffix before ".xml" and otherwise use the
		// same folder lookup as the plain variants.
		return extractFile(arfFile, "collected_objects" + component.getComponentResultFileSuffix() + ".xml");
	}

	public File getDefinitionResultsDataAsTempFile(ARFFile arfFile) throws IOException
	{
		return extractFile(arfFile, "definitions.xml");
	}

	public File getDefinitionResultsDataAsTempFile(ARFFile arfFile, OVALComponentEnumeration component)
	    throws IOException
	{
		return extractFile(arfFile, "definitions" + component.getComponentResultFileSuffix() + ".xml");
	}

	public File getTestResultsDataAsTempFile(ARFFile arfFile) throws IOException
	{
		return extractFile(arfFile, "tests.xml");
	}

	public File getTestResultsDataAsTempFile(ARFFile arfFile, OVALComponentEnumeration component) throws IOException
	{
		return extractFile(arfFile, "tests" + component.getComponentResultFileSuffix() + ".xml");
	}

	public File getSystemDataAsTempFile(ARFFile arfFile) throws IOException
	{
		return extractFile(arfFile, "system_data.xml");
	}

	public Long getDeviceIDForNode(long nodeID)
	{
		// The nullable extractor yields null when the query returns no row, and that null is
		// passed straight back to the caller.
		AssetID assetID = m_queryExecutor.query(
		        getSQL("q_getDeviceIDForNode"),
		        Parameters.params().set("nodeID", nodeID),
		        (ResultSetExtractor<AssetID>) new AssetIDRowMapper().nullableObject());
		if (assetID == null)
		{
			return null;
		}
		// The cast assumes the asset ID holds a Long.
		return (Long) assetID.getID();
	}

	/**
	 * This method will remove any references to a particular PolicyID in a scan results file, effectively wiping out
	 * any information about the result of having run a particular policy.
	 *
	 * @param policyID The policy for which you want to clean up old scan results files.
	 */
	public void cleanUpARFFilesForPolicy(PolicyID policyID) throws IOException
	{
		List<ARFFile> arfFiles = getARFFilesForPolicy(policyID);
		for (ARFFile af : arfFiles)
		{
			String filePath = af.getFilePath();
			// The rewritten archive is built beside the original with a ".tmp" suffix, and
			// FileOutputStream truncates any leftover file with that name.
			File newARFFile = new File(filePath + ".tmp");

			byte[] buffer = new byte[4096];
			int entriesRemaining = 0;
			File arfFilePath = new File(filePath);
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(arfFilePath));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newARFFile)))
			{
				ZipEntry ze = in.getNextEntry();
				while (ze != null)
				{
					String fileName = ze.getName();
					// Only the name is copied, so each kept entry is recompressed with the
					// stream's default settings instead of reusing the original entry's sizes.
					ZipEntry newZE = new ZipEntry(fileName);
					// Only entries under the "<policyID>/" folder are dropped.
					if (!ze.getName().startsWith(policyID.toString() + "/"))
					{
						out.putNextEntry(newZE);
						int len;
						// ZipInputStream.read stops at the end of the current entry, so this loop
						// copies exactly one entry's bytes.
						while ((len = in.read(buffer)) > 0)
						{
							out.write(buffer, 0, len);
						}
						out.closeEntry();
						entriesRemaining++;
					}
					ze = in.getNextEntry();
				}
			}
			catch (IOException ex)
			{
				// The original archive is still untouched at this point because it is only deleted
				// after the copy succeeds. The new exception carries the path but not the cause.
				newARFFile.delete();
				throw new IOException("Failed to clean up scan results file: " + filePath);
			}
			// Both streams are closed by the try-with-resources before this line, so the temp
			// archive is fully written before the original is removed.
			arfFilePath.delete();
			// If no entries remain after removing the target policy, delete the tmp arf file;
			// otherwise it replaces the original arf file.
			if(entriesRemaining == 0)
			{
				newARFFile.delete();
			}
			else
			{
				newARFFile.renameTo(arfFilePath);
			}
			// This runs once per archive, and each run deletes every row of the policy, not only
			// this archive's row.
			removeARFFilesForPolicy(policyID);
		}
	}

	/**
	 * Pull all data, for a particular scan results file, from a particular results type (definitions, collected_objects,
	 * tests, etc.) into a single temporary XML file.
	 *
	 * @param arfFile The ARFFile object for which you want the results data collected.
	 */
	public File getOvalResultsDataAsTempFileForARF(ARFFile arfFile, String resultsType) throws IOException
	{
		String policyID = arfFile.getPolicyID();
		// Each call creates a new temp directory, and the caller owns the returned file and its
		// directory.
		File tmpFolder = IOTools.createTempDir();
		File arfFilePath = new File(arfFile.getFilePath());
		Path destinationFile = Paths.get(tmpFolder.getAbsolutePath(), resultsType + ".xml");
		File destinationFiles = new File(destinationFile.toUri());
		try (ZipFile zipFile = new ZipFile(arfFilePath);
			OutputStream os = new FileOutputStream(destinationFiles);
			BufferedWriter arfOutputStream = new BufferedWriter(new OutputStreamWriter(os)))
		{
			// Only the three known types get an opening wrapper; any other resultsType produces
			// bare concatenated lines with no wrapper.
			switch (resultsType)
			{
				case "definitions":
					arfOutputStream.write("    <oval-res:definitions>\n");
					break;
				case "collected_objects":
					arfOutputStream.write("    <oval-sc:collected_objects>\n");
					break;
				case "tests":
					arfOutputStream.write("    <oval-res:tests>\n");
					break;
			}

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// The results type may appear anywhere in the entry name, which must sit under the
				// "<policyID>/" folder; entries are appended in archive order.
				if (entry.getName().contains(resultsType) && entry.getName().startsWith(policyID + "/"))
				{
					// The entry streams are not closed here; ZipFile.close at the end of the try
					// closes any streams it opened.
					InputStream is = zipFile.getInputStream(entry);
					InputStreamReader isReader = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isReader);
					String line = null;
					while ((line = in.readLine()) != null)
					{
						// Each entry's own wrapper lines are dropped after trimming, so the output
						// keeps one wrapper pair. For example, two definitions entries yield one
						// opening tag, both bodies and one closing tag.
						if (!line.trim().equals("<oval-res:definitions>") &&
							!line.trim().equals("</oval-res:definitions>") &&
							!line.trim().equals("<oval-sc:collected_objects>") &&
							!line.trim().equals("</oval-sc:collected_objects>") &&
							!line.trim().equals("<oval-res:tests>") &&
							!line.trim().equals("</oval-res:tests>"))
						{
							// Lines are read and written in the platform default charset and
							// always end with "\n".
							arfOutputStream.write(line + "\n");
						}
					}
				}
			}

			switch (resultsType)
			{
				case "definitions":
					arfOutputStream.write("    </oval-res:definitions>\n");
					break;
				case "collected_objects":
					arfOutputStream.write("    </oval-sc:collected_objects>\n");
					break;
				case "tests":
					arfOutputStream.write("    </oval-res:tests>\n");
					break;
			}
		}
		return destinationFiles;
	}

	@Override
	protected ARFFileRepository self()
	{
		return this;
	}

	/**
	 * Runs the named query with a single named parameter and maps each row through
	 * ARFFileRowMapper.
	 */
	private List<ARFFile> getARFFilesForContext(String param, Object value, String query)
	{
		return m_queryExecutor.query(
		        getSQL(query),
		        Parameters.params().set(param, value),
		        new ARFFileRowMapper());
	}

	private void removeARFFilesForPolicy(PolicyID policyID)
	{
		m_queryExecutor.update(
		        getSQL("q_removeARFFilesForPolicy"),
		        Parameters.params().set("policyID", policyID.toString()));
	}

	/**
	 * Looks up exactly "<policyID>/<fileName>" and copies it under the same file name into a new
	 * temp directory. The directory is created before the lookup, so it is left empty when the
	 * entry is missing.
	 */
	private static File extractFile(ARFFile arfFile, String fileName) throws IOException
	{
		String policyID = arfFile.getPolicyID();
		String entryName = String.format("%s/%s", policyID, fileName);
		File tempDir = IOTools.createTempDir();
		File arfFilePath = new File(arfFile.getFilePath());
		try (ZipFile zipFile = new ZipFile(arfFilePath))
		{
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null)
			{
				// A missing entry raises ZipException, which getOvalPatchesCheckResultFile relies
				// on to tell absence apart from other I/O failures.
				throw new ZipException("\"" + entryName + "\" not found in \"" + arfFile.getFilePath() + "\".");
			}
			else
			{
				Path destinationFile = Paths.get(tempDir.getAbsolutePath(), fileName);
				File destinationFiles = new File(destinationFile.toUri());
				try (InputStream inputStream = zipFile.getInputStream(entry))
				{
					// REPLACE_EXISTING is kept even though the directory is new.
					Files.copy(inputStream, destinationFile, StandardCopyOption.REPLACE_EXISTING);
				}
				return destinationFiles;
			}
		}
	}

	/**
	 * @return null if the patches.csv file doesn't exist in the ARF
	 */
	public File getOvalPatchesCheckResultFile(ARFFile arfFile) throws IOException
	{
		try
		{
			return extractFile(arfFile, "patches.csv");
		}
		catch (ZipException ex)
		{
			// Only a missing entry maps to null; a missing or unreadable archive still throws
			// IOException.
			return null;
		}
	}

	/**
	 * This is an inner, non-static class so it can read m_scansDirectory from the enclosing
	 * repository.
	 */
	private class ARFFileRowMapper implements RowMapper<ARFFile>
	{
		@Override
		public ARFFile mapRow(ResultSet rs, int rowNum) throws SQLException
		{
			ARFFile arfFile = new ARFFile();
			arfFile.setARFFileID(new ARFFileID(rs.getLong("id")));
			arfFile.setPolicyID(rs.getString("policy_id"));
			arfFile.setSiteID(rs.getInt("site_id"));
			arfFile.setScanID(rs.getLong("scan_id"));
			arfFile.setNodeID(rs.getLong("node_id"));

			String arfFileName = rs.getString("file_path");
			// The stored path is relative. For example, a file_path of "a/b.zip" with scans
			// directory /s becomes /s/a/b.zip.
			arfFile.setFilePath(new File(m_scansDirectory, arfFileName).getAbsolutePath());

			return arfFile;
		}
	}
}
