package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The temporal risk update of a silo runs each midnight, one job a silo.
 */
class RiskUpdateJobTest
{
    @Test
    void runsAtTheNextMidnightOncePerSilo()
    {
        RiskUpdateJob job = new RiskUpdateJob(new SiloID("north"));
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar next = job.getSchedule().nextRunTime().getNextRunTime();
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE) + next.get(Calendar.SECOND));

        assertEquals(job, new RiskUpdateJob(new SiloID("north")));
        assertNotEquals(job.getUniqueID(), new RiskUpdateJob(new SiloID("south")).getUniqueID());
    }

    /**
     * A day interval of 7 is read by the handler as days; the job still fires once a day, at midnight.
     */
    @Test
    void aDayIntervalStillFiresAtTheNextMidnight()
    {
        System.setProperty("com.belbeno.risk.recalculation.interval", "7");
        try
        {
            Calendar next = new RiskUpdateJob(new SiloID("north")).getSchedule().nextRunTime().getNextRunTime();
            assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE) + next.get(Calendar.SECOND));
        }
        finally
        {
            System.clearProperty("com.belbeno.risk.recalculation.interval");
        }
    }
}
