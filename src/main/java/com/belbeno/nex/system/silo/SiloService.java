package com.belbeno.nex.system.silo;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.silo.SiloSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work in each silo of the console, in the silo's context as the administrator.
 */
public class SiloService
{
	/** Runs the asynchronous work, one silo after another. */
	private final ExecutorService m_asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "silo-service");
		thread.setDaemon(true);
		return thread;
	});

	private SiloRepository m_siloRepository;

	public void setSiloRepository(SiloRepository siloRepository)
	{
		m_siloRepository = siloRepository;
	}

	/**
	 * Runs the work in each silo in turn, and stops at the first silo where it fails.
	 *
	 * @throws SiloServiceException Wrapping the failure of the work in a silo.
	 */
	public void forEachSilo(ISiloIDExecutor executor) throws SiloServiceException
	{
		forEachSiloReturn(siloID -> {
			executor.execute(siloID);
			return null;
		});
	}

	/**
	 * @see #forEachSilo(ISiloIDExecutor)
	 */
	public void forEachSilo(ISiloExecutor executor) throws SiloServiceException
	{
		forEachSilo(siloID -> executor.execute());
	}

	/**
	 * Runs the work in each silo in turn.
	 *
	 * @return The results of the work, in the order of the silos.
	 * @throws SiloServiceException Wrapping the failure of the work in a silo.
	 */
	public <T> List<T> forEachSiloReturn(SiloFunction<T> work) throws SiloServiceException
	{
		List<T> results = new ArrayList<>();
		for (SiloID siloID : getSiloIDs())
		{
			try
			{
				results.add(new AdminSiloTask<T>("for-each-silo", siloID, () -> work.apply(siloID)).runSynchronously());
			}
			catch (Throwable t)
			{
				throw new SiloServiceException(t);
			}
		}
		return results;
	}

	/**
	 * Runs the work in each silo in the background; a failure in a silo is logged and the next silo goes on.
	 *
	 * @throws SiloServiceException If the silos cannot be listed.
	 */
	public void forEachSiloAsync(ISiloIDExecutor executor) throws SiloServiceException
	{
		for (SiloID siloID : getSiloIDs())
		{
			m_asyncExecutor.submit(() -> {
				try
				{
					new AdminSiloTask<Void>("for-each-silo-async", siloID, () -> {
						executor.execute(siloID);
						return null;
					}).runSynchronously();
				}
				catch (Throwable t)
				{
					LoggerConstants.DEFAULT_LOGGER.error("The work for silo {} failed.", siloID.getID(), t);
				}
			});
		}
	}

	/**
	 * @see #forEachSiloAsync(ISiloIDExecutor)
	 */
	public void forEachSiloAsync(ISiloExecutor executor) throws SiloServiceException
	{
		forEachSiloAsync(siloID -> executor.execute());
	}

	private List<SiloID> getSiloIDs() throws SiloServiceException
	{
		try
		{
			List<SiloID> siloIDs = new ArrayList<>();
			for (SiloSummary summary : m_siloRepository.getSiloSummaries())
				siloIDs.add(summary.getID());
			return siloIDs;
		}
		catch (RuntimeException e)
		{
			throw new SiloServiceException(e);
		}
	}

	/**
	 * Work that runs in a silo and returns a result.
	 *
	 * @param <T> The type of the result.
	 */
	@FunctionalInterface
	public interface SiloFunction<T>
	{
		T apply(SiloID siloID) throws Exception;
	}
}
