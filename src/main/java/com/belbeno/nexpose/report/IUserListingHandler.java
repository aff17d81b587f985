package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

import java.util.Map;

/**
 * Callback interface for the generation of a user listing.
 * 
 */
public interface IUserListingHandler extends IResourceListingHandler {
	/**
	 * Handle an individual user entry.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param id
	 * 		The identifier of the user
	 * @param name
	 * 		The name of the user
	 * @param address
	 * 		The address of the asset with which the user is associated, or <code>null</code> if no asset
	 * @param permissions
	 * 		Index of the permissions for the user
	 * @param lastName
	 * 		Last name of the user
	 * @param firstName
	 * 		First name of the user
	 * @param properties
	 * 		Additional properties of the user
	 */
	void handleUserListing(ILegacyReportCreationContext context, long id, String name, IAddress<?> address, int permissions,  String lastName, String firstName,  Map<String, String> properties) throws ReportException;
}
