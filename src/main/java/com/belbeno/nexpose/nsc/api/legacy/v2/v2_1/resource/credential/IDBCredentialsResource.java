package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

/**
 * A credentials resource that names a database.
 */
public interface IDBCredentialsResource {
	String getDb();

	void setDb(String db);
}
