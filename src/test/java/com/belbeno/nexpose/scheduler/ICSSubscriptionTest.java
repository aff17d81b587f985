package com.belbeno.nexpose.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.testdb.ScratchSchema;

import org.junit.jupiter.api.Test;

/**
 * A silo's ICS subscription, kept in the silo settings of the shipped schema through administration.xml.
 */
class ICSSubscriptionTest
{
	/**
	 * A new silo has none; enabling makes one and enabling again keeps it; removing it leaves none.
	 */
	@Test
	void enabledOnceAndRemoved() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("ics_subscription_test"))
		{
			AdministrationService administration = new AdministrationService();
			administration.setAdministrationRepository(new AdministrationRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("administration.xml")));
			ScheduleExportService exports = new ScheduleExportService();
			exports.setAdministrationService(administration);

			assertFalse(exports.doesICSSubscriptionAlreadyExistForSilo());
			ScheduleExportUID uid = exports.enableICSSubscriptionForSilo();
			assertEquals(uid, exports.enableICSSubscriptionForSilo());
			assertTrue(exports.isICSSubscriptionUIDValid(uid));
			exports.removeICSSubscriptionLinkForSilo();
			assertFalse(exports.doesICSSubscriptionAlreadyExistForSilo());
		}
	}
}
