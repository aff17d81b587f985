package com.belbeno.nex.nsc.silo.tenant;

/**
 * The kind of business of a merchant.
 */
public enum MerchantType
{
	E_COMMERCE,
	GROCERY_AND_SUPERMARKETS,
	MAIL_TELEPHONE_ORDER,
	PETROLEUM,
	RETAILER,
	TELECOMMUNICATION,
	TRAVEL_AND_ENTERTAINMENT
}
