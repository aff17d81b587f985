package com.belbeno.nexpose.assetgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.user.User;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * A static asset group as the console's group page reads it and posts it back.
 */
class GroupConfigTest
{
	private static AssetGroup importGroup(String xml) throws Exception
	{
		// Only tags that already exist are named here, so no tag service is asked to create one.
		GroupConfigImporter importer = new GroupConfigImporter(null, new User(7));
		importer.parse(new StringReader(xml));
		return importer.getAssetGroup();
	}

	@Test
	void exportedGroupReadsBackWithItsUsersDevicesAndDescription() throws Exception
	{
		IdentifiableAssetGroup group = new IdentifiableAssetGroup(new AssetGroupID(12), "Web <DMZ> & co", null);
		group.setDescription("Front \"servers\"");
		group.loadUsers(new HashSet<>(Collections.singleton(new UserID(3))));
		group.loadAssets(new HashSet<>(Arrays.asList(new AssetID(40L), new AssetID(41L))));

		StringWriter xml = new StringWriter();
		new GroupConfigExporter().export(group, new BufferedFormattedWriter(xml));
		AssetGroup read = importGroup(xml.toString());

		assertTrue(read instanceof IdentifiableAssetGroup);
		assertEquals(12, ((IdentifiableAssetGroup) read).getID().getID());
		assertEquals("Web <DMZ> & co", read.getGroupName());
		assertEquals("Front \"servers\"", read.getDescription());
		assertEquals(group.getUsers(), read.getUsers());
		assertEquals(group.getAssets(), read.getAssets());
		assertFalse(read.isDynamic());
	}

	@Test
	void aNewGroupHasNoIdAndKeepsTheTagsItNamesById() throws Exception
	{
		AssetGroup read = importGroup("<Group id=\"-1\" name=\"Lab\">"
				+ "<Tag id=\"5\" type=\"LOCATION\" name=\"Berlin\"/>"
				+ "<Tag id=\"9\" type=\"CRITICALITY\" name=\"High\"><param name=\"color\" value=\"red\"/></Tag>"
				+ "<Users/><Devices><device id=\"77\"/></Devices></Group>");

		assertFalse(read instanceof IdentifiableAssetGroup);
		assertNull(read.getDescription());
		assertEquals(Collections.singleton(new TagID(5)), read.getTags("LOCATION"));
		assertEquals(Collections.singleton(new TagID(9)), read.getTags("CRITICALITY"));
		assertEquals(Collections.singleton(new AssetID(77L)), read.getAssets());
	}

	@Test
	void refusesAGroupUserDeviceOrTagMissingWhatIdentifiesIt()
	{
		assertThrows(SAXParseException.class, () -> importGroup("<Group name=\"Lab\"/>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"\"/>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"Lab\"><Users><user/></Users></Group>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"Lab\"><Devices><device id=\"\"/></Devices></Group>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"Lab\"><Tag id=\"2\" name=\"x\"/></Group>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"Lab\"><Tag id=\"2\" type=\"CUSTOM\"/></Group>"));
		assertThrows(SAXParseException.class, () -> importGroup("<Group id=\"1\" name=\"Lab\"><Tag id=\"2\" type=\"CUSTOM\" name=\"x\">"
				+ "<param name=\"color\"/></Tag></Group>"));
	}
}
