package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;

import java.io.StringReader;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * A user account as the console's user page posts it, read into a UserConfig.
 */
class UserConfigImporterTest
{
	private static UserConfig importUser(String attributes, String body) throws Exception
	{
		UserConfigImporter importer = new UserConfigImporter();
		importer.parse(new StringReader("<UserConfig " + attributes + ">" + body + "</UserConfig>"));
		return importer.getUserConfig();
	}

	@Test
	void readsTheAccountItsRolePrivilegesAndAccess() throws Exception
	{
		UserConfig user = importUser("id=\"21\" role=\"3\" authsrcid=\"1\" name=\" jdoe \" fullname=\"Jane Doe\""
				+ " email=\"jd@example.com\" allSites=\"TRUE\" allGroups=\"no\" ManageSites=\"1\" ManageTags=\"true\""
				+ " ConfigureTargets=\"1\" token=\"ABCD EFGH 1234\" enabled=\"0\" passwordForce=\"1\" password=\"s3cret\""
				+ " defaultHelpLocale=\"fr-FR\" defaultSilo=\"none\" saveCustomRole=\"1\" customRoleName=\"Ops Team 2\"",
				"<Sites><site id=\"4\"/><site id=\"9\"/></Sites><Groups><group id=\"12\"/></Groups>"
						+ "<Notifications showAfterLogin=\"1\" productUpdates=\"0\" contentUpdates=\"1\" reporting=\"0\""
						+ " cloudConnectivity=\"1\" diskSpace=\"0\" discoveryConnections=\"1\"/>");

		assertEquals(21, user.getUserID());
		assertEquals(3, user.getPreDefRoleID().getID());
		assertNull(user.getRoleName());
		assertEquals(1, user.getAuthSource());
		assertEquals("jdoe", user.getName());
		assertEquals("Jane Doe", user.getFullName());
		assertTrue(user.isAllDomainObjects(PrivilegeScope.SITE));
		assertFalse(user.isAllDomainObjects(PrivilegeScope.GROUP));
		assertTrue(user.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_SITES));
		assertFalse(user.getGlobalPrivileges().hasPrivilege(Privilege.GLOBAL_MANAGE_TAGS));
		assertTrue(user.getSitePrivileges().hasPrivilege(Privilege.SITE_CONFIGURE_TARGETS));
		assertEquals("ABCDEFGH1234", user.getToken());
		assertTrue(user.isDisabled());
		assertTrue(user.isPasswordResetRequired());
		assertEquals("s3cret", user.getPassword());
		assertEquals(Locale.FRANCE, user.getDefaultLocale());
		assertNull(user.getDefaultSiloID());
		assertTrue(user.isSaveCustomRole());
		assertEquals("Ops Team 2", user.getCustomRoleName());
		assertTrue(user.hasSite(4) && user.hasSite(9) && user.hasGroup(12));
		assertFalse(user.hasSite(12));
		assertTrue(user.getNotificationPreferences().showNotificationsAfterLogin());
		assertFalse(user.getNotificationPreferences().productUpdates());
	}

	@Test
	void refusesAnAccountWithoutOneRoleOrWhatNamesIt()
	{
		String rest = " authsrcid=\"1\" name=\"jdoe\" fullname=\"Jane Doe\"";
		assertThrows(SAXParseException.class, () -> importUser("role=\"3\"" + rest, ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\"" + rest, ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\" role-name=\"custom\"" + rest, ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\" name=\"jdoe\" fullname=\"Jane Doe\"", ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\" authsrcid=\"1\" fullname=\"Jane Doe\"", ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\" authsrcid=\"1\" name=\"jdoe\"", ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\"" + rest + " saveCustomRole=\"1\" customRoleName=\"  \"", ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\"" + rest + " saveCustomRole=\"1\" customRoleName=\"Ops-Team\"", ""));
		assertThrows(SAXParseException.class, () -> importUser("id=\"1\" role=\"3\"" + rest, "<Sites><site/></Sites>"));
		assertThrows(IllegalArgumentException.class, () -> importUser("id=\"1\" role=\"3\"" + rest + " enabled=\"yes\"", ""));
	}
}
