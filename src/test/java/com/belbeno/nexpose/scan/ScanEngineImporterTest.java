package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.engine.ScanEngine;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * A scan engine posted by the console's engine page, read back into a ScanEngine.
 */
class ScanEngineImporterTest
{
	private static ScanEngine importEngine(String xml) throws Exception
	{
		ScanEngineImporter importer = new ScanEngineImporter();
		importer.parse(new StringReader(xml));
		return importer.getScanEngine();
	}

	@Test
	void readsTheEngineAndItsSites() throws Exception
	{
		ScanEngine engine = importEngine("<ScanEngine id=\"6\" name=\"Branch\" address=\"engine.example.com\" port=\"40815\""
				+ " hosted=\"0\" status=\"1\"><Sites><site id=\"3\" sitetype=\"x\"/><site id=\"9\"/></Sites></ScanEngine>");

		assertFalse(engine.isNewScanEngine());
		assertEquals(6, engine.getID());
		assertEquals("Branch", engine.getName());
		assertEquals("engine.example.com", engine.getAddress());
		assertEquals(40815, engine.getPort());
		assertEquals(new HashSet<>(Arrays.asList(3, 9)), engine.getSites().keySet());
	}

	@Test
	void anEngineWithoutIdOrPortIsANewEngineOnTheDefaultPort() throws Exception
	{
		ScanEngine engine = importEngine("<ScanEngine name=\"Lab\" address=\"10.0.0.9\"/>");

		assertTrue(engine.isNewScanEngine());
		assertEquals(new ScanEngine().getPort(), engine.getPort());
		assertTrue(engine.getSites().isEmpty());
	}

	@Test
	void refusesAnEngineWithoutNameOrAddressOrWithABadNumber()
	{
		assertThrows(SAXParseException.class, () -> importEngine("<ScanEngine id=\"1\" address=\"10.0.0.9\"/>"));
		assertThrows(SAXParseException.class, () -> importEngine("<ScanEngine id=\"1\" name=\"Lab\" address=\"\"/>"));
		assertThrows(SAXParseException.class, () -> importEngine("<ScanEngine id=\"one\" name=\"Lab\" address=\"10.0.0.9\"/>"));
		assertThrows(SAXParseException.class, () -> importEngine("<ScanEngine name=\"Lab\" address=\"10.0.0.9\" port=\"x\"/>"));
		assertThrows(SAXParseException.class, () -> importEngine("<ScanEngine name=\"Lab\" address=\"h\"><Sites><site/></Sites></ScanEngine>"));
	}
}
