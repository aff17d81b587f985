package com.belbeno.nexpose.nsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;

import java.io.StringReader;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The auto-update settings of conf/nsc.xml: the schedule taken only from under AutoUpdate, and a
 * configuration without the built-in authenticator refused.
 */
class NSCConfigImporterTest
{
    private static final String AUTHENTICATORS = "<Authentication><XMLAuthenticator name=\"Builtin\" enabled=\"1\"/>"
        + "<DataStoreAuthenticator name=\"Store\" enabled=\"1\"/></Authentication>";

    private static NSCConfig read(String content) throws Exception
    {
        NSCConfigImporter importer = new NSCConfigImporter(null, null);
        importer.parse(new StringReader("<NeXposeSecurityConsole name=\"console\" sn=\"SN-1\" installed=\"1\" lastModified=\"2\">"
            + content + "</NeXposeSecurityConsole>"));
        return importer.getConfig();
    }

    @Test
    void readsTheUpdateScheduleAndRequiresTheBuiltInAuthenticator() throws Exception
    {
        NSCConfig config = read(AUTHENTICATORS + "<AutoUpdate enabled=\"1\" method=\"http\"><Schedules>"
            + "<Schedule type=\"daily\" interval=\"1\" start=\"20300601T020000000\" enabled=\"0\"/></Schedules></AutoUpdate>");
        assertFalse(config.getUpdateConfig().isDisabled());
        Repeater schedule = config.getUpdateConfig().getSchedule().firstRepeater();
        assertEquals(ScheduleType.DAILY, ScheduleType.parseCode(schedule.getScheduleType()));
        assertEquals(Instant.parse("2030-06-01T02:00:00Z"), schedule.getStartTime().toInstant());
        assertFalse(schedule.isEnabled());

        // a schedule elsewhere is not the update schedule, which then stays the default one
        assertNotEquals(Instant.parse("2030-06-01T02:00:00Z"), read(AUTHENTICATORS + "<AutoUpdate enabled=\"1\" method=\"http\"/><Schedules>"
            + "<Schedule type=\"daily\" interval=\"1\" start=\"20300601T020000000\"/></Schedules>").getUpdateConfig().getSchedule().firstRepeater()
            .getStartTime().toInstant());
        assertThrows(SAXException.class, () -> read("<Authentication><DataStoreAuthenticator name=\"Store\" enabled=\"1\"/></Authentication>"));
    }
}
