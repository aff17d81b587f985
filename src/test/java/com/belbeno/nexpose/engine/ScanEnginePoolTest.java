package com.belbeno.nexpose.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.scan.IEngineCredentialValidator;
import com.belbeno.nexpose.scan.IScanManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * An engine pool hands each scan or credential check to its engines in turn, leaving out dead ones.
 */
class ScanEnginePoolTest
{
	/** A remote engine as the console reaches it: its name, and its answer to a credential check. */
	private static IScanManager engine(String name, Function<String, Boolean> validation)
	{
		return (IScanManager) Proxy.newProxyInstance(ScanEnginePoolTest.class.getClassLoader(),
				new Class<?>[] { IScanManager.class, IEngineCredentialValidator.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getScanEngineName":
							return name;
						case "validateCredentials":
							return validation.apply((String) args[0]);
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						case "toString":
							return name;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static ScanEnginePool pool(IScanManager... managers) throws Exception
	{
		ScanEnginePool pool = new ScanEnginePool(4, "Branches", MultiTenancyScope.SILO);
		int id = 10;
		for (IScanManager manager : managers)
		{
			pool.addEngine(new ScanEngine(id++, manager.getScanEngineName(), "engine" + id + ".example.com", 40814));
			pool.addScanManager(manager);
		}
		return pool;
	}

	@Test
	void handsOutEachLiveEngineInTurnUntilItDiesAndAgainOnceRevived() throws Exception
	{
		IScanManager north = engine("north", s -> true);
		IScanManager south = engine("south", s -> true);
		IScanManager east = engine("east", s -> true);
		ScanEnginePool pool = pool(north, south, east);

		Set<IScanManager> round = new HashSet<>();
		for (int i = 0; i < 3; i++)
			round.add(pool.getNextEngine());
		assertEquals(3, round.size());

		pool.receiveDeadEngineNotification(south);
		assertEquals(2, pool.getAvailableEngineNum());
		for (int i = 0; i < 4; i++)
			assertFalse(pool.getNextEngine() == south);

		pool.receiveRevivedEngineNotification(south);
		pool.receiveRevivedEngineNotification(south);
		assertEquals(3, pool.getAvailableEngineNum());

		pool.receiveEngineRemovalNotification(north);
		pool.receiveEngineRemovalNotification(east);
		pool.receiveDeadEngineNotification(east);
		assertSame(south, pool.getNextEngine());
		assertSame(south, pool.getNextEngine());
	}

	@Test
	void refusesLocalEnginesAndManagersOfEnginesOutsideThePool() throws Exception
	{
		ScanEnginePool pool = pool();
		assertThrows(IllegalArgumentException.class,
				() -> pool.addEngine(new ScanEngine(1, ScanEngine.LOCAL_ENGINE_NAME, "127.0.0.1", 40814)));
		assertThrows(IllegalArgumentException.class, () -> pool.addScanManager(engine("stranger", s -> true)));
		assertThrows(IllegalStateException.class, pool::getNextEngine);
	}

	@Test
	void credentialCheckMovesOnOnlyPastAnUnavailableTarget() throws Exception
	{
		List<String> asked = new ArrayList<>();
		ScanEnginePool pool = pool(engine("a", site -> {
			asked.add("a");
			throw new RuntimeException("Scan target unavailable");
		}), engine("b", site -> {
			asked.add("b");
			throw new RuntimeException("Scan target unavailable");
		}), engine("c", site -> {
			asked.add("c:" + site);
			return false;
		}));
		assertFalse(pool.validateCredentials("site-7", null, null));
		assertEquals("c:site-7", asked.get(asked.size() - 1));
		assertEquals(asked.size(), new HashSet<>(asked).size());

		ScanEnginePool broken = pool(engine("x", site -> {
			throw new IllegalStateException("engine bug");
		}));
		assertThrows(IllegalStateException.class, () -> broken.validateCredentials("site-7", null, null));
		assertTrue(pool(engine("z", site -> true)).validateCredentials("site-7", null, null));
	}
}
