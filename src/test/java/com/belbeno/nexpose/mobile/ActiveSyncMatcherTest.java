package com.belbeno.nexpose.mobile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A collector keeps only the devices that its connection's filter selects.
 */
class ActiveSyncMatcherTest
{
	@Test
	void aDeviceThatNeverSyncedFallsOutOfALastSyncFilter()
	{
		SearchCriteria filter = new SearchCriteria();
		filter.addCriterion(CriterionOperator.WITHIN_THE_LAST, BuiltInDiscoveryMetaDataActiveSync.DEVICE_LAST_SYNC_TIME, List.of("30"));
		PowershellActiveSyncCollector collector = new PowershellActiveSyncCollector(filter, null, "https", "gateway", "exchange", null);
		ActiveSyncDeviceInfo synced = new ActiveSyncDeviceInfo();
		synced.setLastSyncTime(new Date());
		assertTrue(collector.matches(synced));
		assertFalse(collector.matches(new ActiveSyncDeviceInfo()));
	}
}
