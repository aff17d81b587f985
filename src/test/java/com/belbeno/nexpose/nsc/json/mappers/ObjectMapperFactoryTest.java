package com.belbeno.nexpose.nsc.json.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.report.ReportExporterConfig;
import com.belbeno.nexpose.report.ReportFormat;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON mapper of the console's data controllers.
 */
class ObjectMapperFactoryTest
{
	@TempDir
	File m_dir;

	/**
	 * The mapper of a console with a certificate of its own.
	 */
	private ObjectMapper mapper() throws Exception
	{
		KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
		Certificate certificate = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
		IVirtualHost host = (IVirtualHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVirtualHost.class }, (proxy, method, args) -> null);
		return new ObjectMapperFactory(host, certificate).newInstance();
	}

	/**
	 * The tags that PUT /data/tag and POST /data/tag send: a new tag, and a stored one with its ID and the
	 * properties that a tag writes.
	 */
	@Test
	void readsNewAndStoredTags() throws Exception
	{
		List<Tag> tags = mapper().readValue("[{\"name\": \"lab\", \"type\": \"CUSTOM\", \"color\": \"#ff0000\"},"
			+ " {\"tagID\": 3, \"id\": 3, \"name\": \"Medium\", \"type\": \"CRITICALITY\", \"value\": \"1.0\", \"riskModifier\": 1.0, \"builtInTag\": true,"
			+ " \"creatorUserID\": 0, \"creationDate\": 1000, \"assetGroups\": []}]", new TypeReference<List<Tag>>() {});

		assertFalse(tags.get(0) instanceof IdentifiableTag);
		assertEquals("lab", tags.get(0).getName());
		assertEquals("#ff0000", tags.get(0).getColor());
		assertTrue(tags.get(1) instanceof IdentifiableTag);
		assertEquals(new TagID(3), ((IdentifiableTag) tags.get(1)).getID());
		assertEquals(1.0, tags.get(1).getRiskModifier());
		assertEquals(1000L, tags.get(1).getCreationDate().getTime());
	}

	/**
	 * The export settings of a report that POST /data/report/configs sends with a JSON null: the
	 * value stays unset instead of becoming the text "null".
	 */
	@Test
	void readsNullExportSettingsAsUnset() throws Exception
	{
		ReportExporterConfig config = mapper().readValue(
			"{\"format\": \"pdf\", \"reportCopyLocation\": null}", ReportExporterConfig.class);

		assertEquals(ReportFormat.PDF, config.getFormat());
		assertNull(config.getReportCopyLocation());
	}
}
