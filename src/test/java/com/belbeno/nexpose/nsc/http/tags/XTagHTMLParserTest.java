package com.belbeno.nexpose.nsc.http.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * A console page parsed into runs of plain HTML and the trees of library tags that the tag
 * handlers later run.
 */
class XTagHTMLParserTest {

    @TempDir
    Path m_dir;

    @AfterEach
    void forgetLibraries() {
        BasicTagLibraryContainer.getInstance().shutDown();
    }

    private List<Object> parse(String page) throws Exception {
        File file = m_dir.resolve("page.html").toFile();
        Files.write(file.toPath(), page.getBytes(StandardCharsets.UTF_8));
        XTagHTMLParser parser = new XTagHTMLParser();
        parser.init();
        return parser.parse(file);
    }

    @Test
    void splitsPageIntoHtmlRunsAndLibraryTags() throws Exception {
        BasicTagLibraryContainer.getInstance().addLibrary(new ITagLibrary() {
            @Override
            public String getName() {
                return "ui";
            }

            @Override
            public TagHandler lookup(String tagName) throws TagException {
                throw new TagException("no handlers in this test");
            }
        });
        List<Object> content = parse("<html xmlns:ui=\"urn:ui\" xmlns:zz=\"urn:zz\"><body class=\"main\">"
                + "<p>Fish &amp; chips</p><zz:note>n</zz:note>"
                + "<ui:grid id=\"assets\"><ui:col name=\"ip\">  Address  </ui:col>\n  <ui:col name=\"os\"/></ui:grid>"
                + "<i>tail</i></body></html>");

        assertEquals(3, content.size());
        assertEquals("<html><body class=\"main\"><p>Fish & chips</p><note>n</note>", content.get(0).toString());
        assertEquals("<i>tail</i></body></html>", content.get(2).toString());

        Tag grid = (Tag) content.get(1);
        assertEquals("ui", grid.getLibName());
        assertEquals("grid", grid.getTagName());
        assertEquals("assets", grid.getParam("id"));
        assertEquals(2, grid.getNumChildren());
        Tag column = grid.getChild(0);
        assertEquals("ip", column.getParam("name"));
        assertEquals(grid, column.getParent());
        assertEquals("  Address  ", ((TextTag) column.getChild(0)).getText());
        assertEquals(0, grid.getChild(1).getNumChildren());

        // an element of another prefix inside a library tag closes there, and the page goes on after the tag
        content = parse("<html xmlns:ui=\"urn:ui\" xmlns:zz=\"urn:zz\"><ui:grid><zz:b>x</zz:b></ui:grid><i>tail</i></html>");
        assertEquals("<i>tail</i></html>", content.get(2).toString());
    }

    @Test
    void refusesUseBeforeInitAndDtdsOutsideItsDirectory() throws Exception {
        assertThrows(TagException.class, () -> new XTagHTMLParser().parse(m_dir.toFile()));
        assertThrows(TagException.class, () -> parse("<html><p></html>"));

        XTagHTMLParser parser = new XTagHTMLParser();
        assertThrows(SAXException.class, () -> parser.resolveEntity(null, "http://example.com/dtd/.."));
        // a DTD that the console lacks reads as empty, whatever path the page names
        assertEquals(-1, parser.resolveEntity(null, "http://example.com/dtd/none.dtd").getCharacterStream().read());
    }
}
