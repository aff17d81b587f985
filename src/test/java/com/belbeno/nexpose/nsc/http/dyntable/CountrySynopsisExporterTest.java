package com.belbeno.nexpose.nsc.http.dyntable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The country and state pickers of the site organization page: tables that the page reads as XML.
 */
class CountrySynopsisExporterTest
{
    private static List<String> names(String xml) throws Exception
    {
        Document table = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals("a<b", ((org.w3c.dom.Element) table.getElementsByTagName("MetaData").item(0)).getAttribute("id"));
        NodeList rows = table.getElementsByTagName("tr");
        List<String> names = new ArrayList<>();
        for (int row = 0; row < rows.getLength(); row++)
            names.add(rows.item(row).getLastChild().getTextContent());
        return names;
    }

    @Test
    void countriesAndStatesAreWellFormedTables() throws Exception
    {
        List<String> countries = names(new CountrySynopsisExporter().export("a<b"));
        assertTrue(countries.size() > 200);
        assertTrue(countries.containsAll(List.of("Canada", "Germany", "United States")));

        List<String> provinces = names(new ProvinceSynopsisExporter().export("a<b", " canada "));
        assertEquals(13, provinces.size());
        assertTrue(provinces.contains("Ontario"));
        assertTrue(names(new ProvinceSynopsisExporter().export("a<b", "Germany")).isEmpty());
    }
}
