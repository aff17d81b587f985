package com.belbeno.nexpose.nsc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.admin.AdministrationService;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The backups page of the administration area: the console's backup archives, read from the
 * backups folder of its root directory and listed as a table.
 */
class AdministrationControllerBackupListingTest
{
    @TempDir
    Path m_root;

    private void backup(String name, String info) throws Exception
    {
        Files.createDirectories(m_root.resolve("backups"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(m_root.resolve("backups").resolve(name).toFile())))
        {
            zip.putNextEntry(new ZipEntry("nsc/conf/nsc.xml"));
            zip.write("<NeXposeSecurityConsole/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("INFO.txt"));
            zip.write(info.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void listsTheBackupArchivesOfTheRootDirectory() throws Exception
    {
        backup("backup-1.zip", "time=1700000000000\ndescription=Before <upgrade> & move\nversion=6.6.1\n"
            + "postgresVersion=9.4\nplatformIndependent=true\n");
        backup("backup-2.zip", "time=1700000500000\nversion=6.6.2\npostgresVersion=9.4.26\nplatformIndependent=false\n");
        Files.write(m_root.resolve("backups").resolve("notes.txt"), "not a backup".getBytes(StandardCharsets.UTF_8));

        AdministrationService service = new AdministrationService();
        service.setNscRootDirectory(m_root.toFile());
        AdministrationController controller = new AdministrationController();
        controller.setAdministrationService(service);
        StringWriter out = new StringWriter();
        List<String> contentTypes = new ArrayList<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("getWriter"))
                    return new PrintWriter(out);
                if (method.getName().equals("setContentType"))
                    return contentTypes.add((String) args[0]) ? null : null;
                throw new UnsupportedOperationException(method.getName());
            });

        controller.backupListing(null, response, "backups\"table");

        assertEquals(List.of("text/xml"), contentTypes);
        Document table = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(out.toString())));
        assertEquals("backups\"table", table.getElementsByTagName("MetaData").item(0).getAttributes().getNamedItem("id").getNodeValue());
        assertEquals(7, table.getElementsByTagName("Column").getLength());
        NodeList rows = table.getElementsByTagName("tr");
        assertEquals(2, rows.getLength());
        List<String> listed = new ArrayList<>();
        for (int row = 0; row < rows.getLength(); row++)
        {
            NodeList cells = ((org.w3c.dom.Element) rows.item(row)).getElementsByTagName("td");
            StringBuilder line = new StringBuilder();
            for (int cell = 0; cell < cells.getLength(); cell++)
                line.append(cell == 0 ? "" : "|").append(cells.item(cell).getTextContent());
            listed.add(line.toString());
        }
        listed.sort(null);
        long size1 = Files.size(m_root.resolve("backups/backup-1.zip"));
        long size2 = Files.size(m_root.resolve("backups/backup-2.zip"));
        // a platform-independent backup can always be restored; a 9.4 one not on a console whose database version is unknown (9.0)
        assertEquals(List.of("1700000000000|Before <upgrade> & move|6.6.1|" + size1 + "|backup-1.zip|true|true",
            "1700000500000|Nexpose backup|6.6.2|" + size2 + "|backup-2.zip|false|false"), listed);
    }
}
