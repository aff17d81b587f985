package com.belbeno.nex.system.user;

import com.belbeno.nexpose.nsc.controller.IColumnMapping;
import com.belbeno.nexpose.tenant.Preferences;

/**
 * A user's table preferences: rows per page and the order and sort of the columns.
 */
public class UserPreferences extends Preferences
{
	/**
	 * Adds the preference of a column by its back-end name.
	 *
	 * @see Preferences#addNewColumnPreference(String, boolean, boolean)
	 */
	public void addNewColumnPreference(IColumnMapping column, boolean visible, boolean rememberAll)
	{
		addNewColumnPreference(column.getBackEndColumnName(), visible, rememberAll);
	}
}
