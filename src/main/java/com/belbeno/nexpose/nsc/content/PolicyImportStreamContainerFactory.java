package com.belbeno.nexpose.nsc.content;

import com.belbeno.nex.system.db.PostgresDB;

import java.sql.SQLException;

/**
 * Opens the COPY streams of a policy import; a test may hand the importer another factory.
 */
public class PolicyImportStreamContainerFactory {

	public PolicyImportStreamContainer getStreamContainer(PostgresDB db) throws SQLException {
		return new PolicyImportStreamContainer(db);
	}
}
