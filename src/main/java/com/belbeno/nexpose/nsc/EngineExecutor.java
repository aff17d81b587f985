package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.engine.EngineID;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Executes commands that need to be run against engines. May be against shared or de-centralized engines.
 */
public class EngineExecutor
{
    /**
     * Engines without an entry here run their tasks as global tasks. Entries change only through
     * the register and unregister methods below.
     */
    private final Map<EngineID, SiloID> m_scanEngineSilos = new HashMap<>();

    /**
     * Registers a mapping between a silo and an engine.
     * @param engineID the id of the engine to register the silo for
     * @param siloID the id of the silo
     */
    public void registerScanEngineSiloMapping(EngineID engineID, SiloID siloID)
    {
        // Registering an engine again replaces its previous silo.
        m_scanEngineSilos.put(Objects.requireNonNull(engineID, "Engine ID must not be null"),
                              Objects.requireNonNull(siloID, "Silo ID must not be null"));
    }

    /**
     * Un-registers a mapping between a silo and an engine.
     * @param engineID the id of the engine to un-register
     */
    public void unRegisterScanEngineSiloMapping(EngineID engineID)
    {
        // Removing an engine that was never registered does nothing.
        m_scanEngineSilos.remove(Objects.requireNonNull(engineID, "Engine ID must not be null"));
    }

    /**
     * Executes a command against the engine represented by the engine ID. If a silo is registered for the engine
     * ({@link #registerScanEngineSiloMapping(EngineID, SiloID)}), the supplied callable will be wrapped in a silo task
     * that is associated with the task name and that silo; otherwise it is wrapped in a global task.
     * @param engineID the id of the engine to execute
     * @param callable the callable to execute
     * @param taskName the task name
     * @param <T> type of {@link Callable}
     * @return result of {@link Callable#call()}
     * @throws Throwable if the {@link Callable#call()} throws
     */
    public <T> T executeEngineTask(EngineID engineID, Callable<T> callable, String taskName) throws Throwable
    {
        // A null or unregistered engine ID finds no silo and falls through to the global task.
        SiloID ses = m_scanEngineSilos.get(engineID);

        if (ses != null)
        {
            AdminSiloTask<T> task = new AdminSiloTask<>(taskName, ses, callable);

            return task.runSynchronously();
        }
        else
        {
            AdminGlobalTask<T> task = new AdminGlobalTask<>(taskName, callable);

            return task.runSynchronously();
        }
    }
}
