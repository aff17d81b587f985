package com.belbeno.nexpose.nsc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console learns through its observer when the maintenance manager switches it to the
 * maintenance boot mode.
 */
class MaintenanceManagerTest
{
    @Test
    void reportsTheSwitchToMaintenanceModeOnly(@TempDir Path root)
    {
        List<Object> seen = new ArrayList<>();
        MaintenanceManager manager = new MaintenanceManager(root.resolve("maintenance.xml").toFile(),
                root.toFile(), (observable, mode) -> seen.add(mode));

        manager.setBootMode(1);
        manager.setBootMode(2);

        assertEquals(List.of(2), seen);
        assertEquals(2, manager.getBootMode());
    }

    /**
     * A queued task that is cancelled before it runs leaves the queue, so no later start runs it.
     */
    @Test
    void cancellingAQueuedTaskTakesItOffTheQueue(@TempDir Path root)
    {
        MaintenanceManager manager = new MaintenanceManager(root.resolve("maintenance.xml").toFile(),
                root.toFile(), (observable, mode) -> {});
        manager.addTask(new FileCleanupTask(root.toFile(), "queued", null));

        manager.cancelTask(manager.getCurrentTask());

        assertEquals(List.of(), manager.getTasks());
    }
}
