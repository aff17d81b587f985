package com.belbeno.nexpose.statistics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Statistics service
 */
@Service
public class StatisticsService
{
	/**
	 * storeStatistic refuses all writes once 10 or more .stat files exist, even an append to a
	 * file that already exists.
	 */
	public static final int MAXIMUM_STATISTIC_DROP_FILES = 10;
	public static final String STATISTIC_FILE_SUFFIX = ".stat";

	private StatisticsRepository m_statisticsRepository;
	private File m_statisticsDropDirectory;

	/**
	 * The size is checked before appending. A file at 1,048,576 bytes or less still gets one more
	 * entry, so it can grow past 1 MiB.
	 */
	private static final long MAX_STAT_FILE_SIZE_BYTES = 1024 * 1024; // 1Mb

	/**
	 * Sets the statistics drop directory
	 *
	 * @param statisticsDropDirectory the statistics drop directory
	 */
	public void setStatisticsDropDirectory(File statisticsDropDirectory)
	{
		m_statisticsDropDirectory = Objects.requireNonNull(statisticsDropDirectory);
	}

	public void setStatisticsRepository(StatisticsRepository statisticsRepository)
	{
		m_statisticsRepository = statisticsRepository;
	}

	public void updateResolutionStatistics(String vulnName)
	{
		// An empty value means no row yet, so the count starts at "1". Otherwise a stored "4"
		// becomes "5". A non-numeric stored value throws NumberFormatException.
		String statValue = m_statisticsRepository.getValue(vulnName, "resolution");
		if(statValue.isEmpty())
		{
			m_statisticsRepository.insertValue(vulnName, "1", "resolution");
		}
		else
		{
			int currentValue = Integer.parseInt(statValue) + 1;
			String currentValueString = Integer.toString(currentValue);
			m_statisticsRepository.updateValue(vulnName, currentValueString, "resolution");
		}
	}

	/**
	 * Stores the given statistic in a temporary location for later processing
	 *
	 * @param statistic the statistic to store
	 * @throws IOException an IO exception occurred while processing the statistic
	 */
	public void storeStatistic(ExternalStatistic statistic) throws IOException
	{
		// Runs before the product name is validated, so a full directory rejects even a bad name,
		// with IllegalStateException.
		verifyCanDropStatisticFile();

		// A null product gives the file name "null.stat".
		String targetFileName = statistic.getProduct() + STATISTIC_FILE_SUFFIX;
		Path dropDirectory = Paths.get(m_statisticsDropDirectory.getAbsolutePath());
		// For example, product "a/b" gives the parent <dir>/a, and "../x" leaves the directory;
		// both fail the check below.
		Path targetFile = Paths.get(m_statisticsDropDirectory.getAbsolutePath(), targetFileName);
		// the product name must not lead outside of the drop directory
		if (!Objects.equals(targetFile.normalize().getParent(), dropDirectory.normalize()))
			throw new IllegalArgumentException("Invalid product name for statistic file");
		byte[] writeFileBytes = null;
		ObjectMapper objectMapper = new ObjectMapper();

		if (Files.exists(targetFile))
		{
			if (Files.size(targetFile) <= MAX_STAT_FILE_SIZE_BYTES)
			{
				// Read as a raw List, existing entries come back as maps rather than
				// ExternalStatistic objects. The list is mutable, so the new entry can be
				// appended.
				List<ExternalStatistic> statistics = objectMapper.readValue(Files.readAllBytes(targetFile), List.class);
				statistics.add(statistic);
				writeFileBytes = objectMapper.writeValueAsBytes(statistics);
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Max file size of 1mb reached for statistic file: " + targetFile);
				// Over the size cap the statistic is dropped without an error, and the file is
				// left unchanged.
				return;
			}
		}
		else
		{
			// singletonList cannot be modified, but here it is only serialized.
			List<ExternalStatistic> statistics = Collections.singletonList(statistic);
			writeFileBytes = objectMapper.writeValueAsBytes(statistics);
		}

		// Rewrites the whole file. Files.write creates it if it is absent and truncates it
		// otherwise.
		Files.write(targetFile, writeFileBytes);
	}

	/**
	 * Verifies we can still drop statistic files
	 *
	 * @throws IOException an IO exception occurred while processing the statistic
	 */
	private void verifyCanDropStatisticFile() throws IOException
	{
		Long statsInDirectory;
		// Files.list holds a directory handle until the stream is closed, hence
		// try-with-resources.
		try (Stream<Path> files = Files.list(m_statisticsDropDirectory.toPath()))
		{
			// Any entry whose name ends in .stat is counted, directories included; other files do
			// not count.
			statsInDirectory = files.filter(s -> s.toString().endsWith(STATISTIC_FILE_SUFFIX)).count();
		}

		if(statsInDirectory >= MAXIMUM_STATISTIC_DROP_FILES)
			throw new IllegalStateException("The maximum amount of statistic files reached");
	}
}
