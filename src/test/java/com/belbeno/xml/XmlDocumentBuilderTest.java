package com.belbeno.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * A validating parse refuses a document that breaks its DTD or its schema.
 */
class XmlDocumentBuilderTest
{
    @TempDir
    Path m_dir;

    @Test
    void validatingParseRefusesADocumentThatBreaksItsDtdOrSchema() throws Exception
    {
        String dtd = "<!DOCTYPE site [<!ELEMENT site EMPTY><!ATTLIST site id CDATA #REQUIRED>]>";
        assertEquals("1", createXmlDocument(dtd + "<site id='1'/>").getDocumentElement().getAttribute("id"));
        assertThrows(SAXException.class, () -> createXmlDocument(dtd + "<site/>"));

        File xsd = m_dir.resolve("site.xsd").toFile();
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='site'>"
            + "<xs:complexType><xs:attribute name='id' type='xs:int' use='required'/></xs:complexType>"
            + "</xs:element></xs:schema>").getBytes(StandardCharsets.UTF_8));
        String root = "<site xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
            + xsd.toURI() + "' id=";
        assertEquals("1", createXmlDocument(root + "'1'/>").getDocumentElement().getAttribute("id"));
        assertThrows(SAXException.class, () -> createXmlDocument(root + "'one'/>"));
    }

    private static org.w3c.dom.Document createXmlDocument(String xml) throws Exception
    {
        InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        return XmlDocumentBuilder.createXmlDocument(in, true);
    }
}
