package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.WeeklyRepeater;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A site's scan configuration written to XML and read back: its template, engine and schedules,
 * the start times in GMT and the durations in minutes.
 */
class ScanConfigImporterTest
{
    @Test
    void schedulesSurviveExportAndImport() throws Exception
    {
        ScanTemplate template = new ScanTemplate();
        template.setID("full-audit");
        ScanConfig config = new ScanConfig("Weekly", template, 3);
        ScanRepeater weekly = new ScanRepeater(new WeeklyRepeater(GregorianCalendar.from(ZonedDateTime.parse("2030-06-03T01:30:00Z")), 2));
        weekly.setMaxExecutionMS(90 * 60000L);
        weekly.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE);
        weekly.setTemplate("full-audit");
        config.schedule().addRepeater(weekly);
        config.incrementalSchedule(new Schedule(new ScanRepeater(new DailyRepeater(GregorianCalendar.from(ZonedDateTime.parse("2030-06-01T00:00:00Z")), 1))));

        StringWriter xml = new StringWriter();
        new ScanConfigExporter().export(config, false, xml);

        IScanTemplateService templates = (IScanTemplateService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IScanTemplateService.class}, (proxy, method, args) -> method.getName().equals("getScanTemplate") ? template : null);
        ScanConfigImporter importer = new ScanConfigImporter(templates);
        importer.parse(new StringReader(xml.toString()));
        ScanConfig read = importer.getScanConfig();

        assertEquals("Weekly", read.getName());
        assertEquals(3, read.getEngine());
        assertEquals("full-audit", read.getScanTemplate().getID());
        ScanRepeater schedule = (ScanRepeater) read.schedule().firstRepeater();
        Repeater timing = schedule.getRepeater();
        assertTrue(timing instanceof WeeklyRepeater, xml.toString());
        assertEquals(ZonedDateTime.parse("2030-06-03T01:30:00Z").toInstant(), timing.getStartTime().toInstant());
        assertEquals(2, timing.getInterval());
        assertEquals(90 * 60000L, schedule.getMaxExecutionMS());
        assertEquals(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE, schedule.getScanWindowEndStatusCode());
        assertTrue(((ScanRepeater) read.incrementalSchedule().firstRepeater()).getRepeater() instanceof DailyRepeater);
    }

    /**
     * The program outside the console: a config file read against the template files of a directory,
     * and written out again.
     */
    @Test
    void programReadsTheConfigAgainstATemplateDirectory(@TempDir Path dir) throws Exception
    {
        Files.createDirectories(dir.resolve("templates/builtin"));
        Files.write(dir.resolve("templates/builtin/discovery.xml"), ("<ScanTemplate id=\"discovery\" configVersion=\"4\">"
            + "<templateDescription title=\"Discovery\">Live assets</templateDescription></ScanTemplate>").getBytes(StandardCharsets.UTF_8));
        Path file = Files.write(dir.resolve("config.xml"), ("<ScanConfig name=\"Nightly\" templateID=\"discovery\" engineID=\"2\">"
            + "<Schedules><Schedule enabled=\"1\" type=\"daily\" interval=\"1\" start=\"20300601T000000000\"/></Schedules></ScanConfig>")
            .getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            ScanConfigImporter.main(new String[] {file.toString(), dir.resolve("templates").toString()});
        }
        finally
        {
            System.setOut(stdout);
        }
        String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(printed.contains("name=\"Nightly\" templateID=\"discovery\" engineID=\"2\" configVersion=\"3\""), printed);
        assertTrue(printed.contains("type=\"daily\" interval=\"1\""), printed);
    }
}
