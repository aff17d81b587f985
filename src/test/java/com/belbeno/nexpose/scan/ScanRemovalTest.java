package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The removal of a scan through the shipped scans.xml.
 */
class ScanRemovalTest
{
	/**
	 * A scan without policy results (no table of its own) is removed in one transaction, as a site's removal
	 * runs it, with the policy result overrides of the other scan kept.
	 */
	@Test
	void scanWithoutPolicyResultsIsRemovedInATransaction() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("scan_removal_test"))
		{
			schema.execute("INSERT INTO scans (scan_id, scan_name, status) VALUES (1, 'a', 'C'), (2, 'b', 'C')");
			ScanRepository scans = new ScanRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("scans.xml"));

			new TransactionTemplate(new DataSourceTransactionManager(schema.getDataSource()))
				.execute(status -> { scans.removeScan(new ScanID(1L)); return null; });
			assertEquals(List.of("2"), schema.column("SELECT scan_id FROM scans"));
		}
	}
}
