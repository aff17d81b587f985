package com.belbeno.nexpose.migration;

/**
 * Each step maps to a code string that getStep resolves.
 */
public enum DBMigrationStep
{
	/**
	 * PostgreSQL migration has been released
	 */
	PG_MIGRATION_RELEASED("release_migration_pg"),

	/**
	 * Backup before the migration has been launched
	 */
	PRE_MIGRATION_BACKUP_LAUNCH("backup_pre_migration"),

	/**
	 * Notification about the backup after the migration is complete
	 */
	POST_MIGRATION_BACKUP_NOTIFICATION_COMPLETE("notify_backup_post_migration");

	private String m_code;

	DBMigrationStep(String code)
	{
		m_code = code;
	}

	/**
	 * Matching ignores case. An unknown or null code returns null.
	 */
	public static DBMigrationStep getStep(String codeName)
	{
		for(DBMigrationStep step : values())
		{
			if(step.getCode().equalsIgnoreCase(codeName))
			{
				return step;
			}
		}
		return null;
	}

	public String getCode()
	{
		return m_code;
	}
}
