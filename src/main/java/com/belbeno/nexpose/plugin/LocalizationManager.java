package com.belbeno.nexpose.plugin;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.extension.ExtensionException;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Loads the translations of one language from a localization jar (l10n-*.jar) into the COPY
 * stream of the localization import table, whose columns are resource string ID, language ID
 * (both left empty, the import resolves them), language, type, ID, framework, field name and
 * field value. The jar holds translated *.vuln and *.sol files in the form of the content's own
 * files; each gives a row for each field it translates: a vulnerability's title and description,
 * a solution's summary, fix and additional data, keyed by the vulnerability or solution ID.
 */
public class LocalizationManager
{
    private static final String VULNERABILITY_TYPE = "vulnerability";
    private static final String SOLUTION_TYPE = "solution";

    private int m_rowCount;

    /**
     * Loads the jar.
     *
     * @param db the database that the import runs in
     * @param copy the COPY stream of the import table
     * @param language the language of the translations
     * @param jar the localization jar
     * @throws ExtensionException if the jar is no localization jar: it cannot be opened or holds no
     *         translation
     */
    public LocalizationManager(PostgresDB db, PostgresCopyOutputStream copy, String language, File jar)
        throws IOException, SQLException, ExtensionException
    {
        ZipFile zip;
        try
        {
            zip = new ZipFile(jar);
        }
        catch (IOException e)
        {
            throw new ExtensionException("Not a localization jar: " + jar + ": " + e.getMessage());
        }
        try
        {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !(name.endsWith(".vuln") || name.endsWith(".sol")))
                    continue;
                try (InputStream in = zip.getInputStream(entry))
                {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                    String fileName = name.substring(name.lastIndexOf('/') + 1);
                    String id = root.getAttribute("id").isEmpty() ? fileName.substring(0, fileName.lastIndexOf('.')) : root.getAttribute("id");
                    String framework = root.getAttribute("framework").trim().isEmpty() ? "0" : root.getAttribute("framework").trim();
                    if (name.endsWith(".vuln"))
                    {
                        write(copy, language, VULNERABILITY_TYPE, id, framework, "title", emptyToNull(root.getAttribute("title")));
                        write(copy, language, VULNERABILITY_TYPE, id, framework, "description", childAsHTML(root, "Description"));
                    }
                    else
                    {
                        Element summary = VulnerabilitySolutionManagerImpl.firstChild(root, "Summary");
                        write(copy, language, SOLUTION_TYPE, id, framework, "summary", summary == null ? null : summary.getTextContent().trim());
                        write(copy, language, SOLUTION_TYPE, id, framework, "fix", childAsHTML(root, "Fix"));
                        write(copy, language, SOLUTION_TYPE, id, framework, "additional_data", childAsHTML(root, "AdditionalData"));
                    }
                }
                catch (IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new IOException("Cannot read " + name + " of " + jar + ": " + e.getMessage(), e);
                }
            }
        }
        finally
        {
            zip.close();
        }
        if (m_rowCount == 0)
            throw new ExtensionException("The localization jar " + jar + " holds no translation.");
    }

    /**
     * @return the number of translated fields loaded.
     */
    public int getRowCount()
    {
        return m_rowCount;
    }

    private void write(PostgresCopyOutputStream copy, String language, String type, String id, String framework, String field, String value)
        throws IOException
    {
        if (value == null || value.isEmpty())
            return;
        copy.write(Postgres.buildCopyRow(null, null, language, type, id, framework, field, value));
        m_rowCount++;
    }

    /**
     * @return the document that the named child holds, as the HTML that the content import stores.
     */
    private static String childAsHTML(Element parent, String name) throws Exception
    {
        Element holder = VulnerabilitySolutionManagerImpl.firstChild(parent, name);
        return holder == null ? null : VulnerabilitySolutionManagerImpl.toHTML(VulnerabilitySolutionManagerImpl.parseDocument(holder));
    }

    private static String emptyToNull(String value)
    {
        return value == null || value.isEmpty() ? null : value;
    }
}
