/*
 * Evaluates one search criterion against a device as a Guava predicate: getString picks the value
 * named by the criterion's metadata field, and apply upper-cases it and the criterion's first
 * value and compares them by the criterion's operator. The operating-system value is derived
 * through the device catalog rather than read directly, and the two date operators ignore the
 * string and test the last sync time against a day offset.
 */
package com.belbeno.nexpose.mobile;

import com.google.common.base.Predicate;
import com.belbeno.mobilisafe.catalog.Device;
import com.belbeno.mobilisafe.catalog.PlatformType;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;

import java.util.Calendar;
import java.util.Date;

public class ActiveSyncMatcher implements Predicate<ActiveSyncDeviceInfo>{
	private Criterion m_crit;
	
	public ActiveSyncMatcher(Criterion crit){
		m_crit = crit;
	}

	public String getString(ActiveSyncDeviceInfo info){
		// A field name other than the three handled below throws IllegalArgumentException, so
		// matches() on an unsupported field throws instead of returning false.
		String attr = m_crit.getMetaData().getFieldName();

		if (attr.equals(BuiltInDiscoveryMetaDataActiveSync.DEVICE_USER_DISPLAY_NAME.name())){
			return info.getUserDisplayName();
		} else if (attr.equals(BuiltInDiscoveryMetaDataActiveSync.DEVICE_OPERATING_SYSTEM.name())){
			Device device = MobileDeviceUtil.getCatalog().getMostSpecificDeviceFromExchangeData(info.getUserAgent(), info.getType(), info.getModel(), info.getOs());
			// A missing or unknown-platform device yields an empty string, so IS and CONTAINS fail
			// for any non-empty query and the negated operators pass.
			if (device != null && device.getPlatform().getType() != PlatformType.unknown) {
			    OperatingSystem os = (OperatingSystem) MobileDeviceUtil.generateOperatingSystemFP(device).getData();
			    return os.getDescription();
			} else {
			    return "";
			}
		} else if (attr.equals(BuiltInDiscoveryMetaDataActiveSync.DEVICE_LAST_SYNC_TIME.name())){
			return "STRING NOT VALID FOR DATES";
		}
		
		throw new IllegalArgumentException("Could not extract attribute for: " + attr);
	}
	
	@Override
	public boolean apply(ActiveSyncDeviceInfo info) {
		String input = getString(info);
		
		//NOTE: We do toUpperCase on input/target strings to make searches
		//case-insensitive.
		if (input == null){
			input = "";
		} else {
			input = input.toUpperCase();
		}
		
		// Requires at least one value and uses only the first; for example CONTAINS with value
		// 'ios' matches an input of 'Apple iOS 9', since both become upper case before the check.
		String query = m_crit.getValues().get(0).toUpperCase();
		
		switch (m_crit.getOperator()){
		case IS:
			return input.equals(query);
		case IS_NOT:
			return !input.equals(query);
		case CONTAINS:
			return input.contains(query);
		case NOT_CONTAINS:
			return !input.contains(query);
		case STARTS_WITH:
			return input.startsWith(query);
		// The date cases read the last sync time directly, so the placeholder string from
		// getString is never compared.
		case WITHIN_THE_LAST:
			return info.getLastSyncTime() != null && info.getLastSyncTime().after(daysAgo(query));
		case EARLIER_THAN:
			return info.getLastSyncTime() != null && info.getLastSyncTime().before(daysAgo(query));
			default:
				throw new IllegalArgumentException("Operator: " + m_crit.getOperator() + " not supported.");
		}
	}
	
	private Date daysAgo(String input){
		// The query must be a whole number of days or NumberFormatException is thrown; '30' gives
		// the current time minus 30 days, so WITHIN_THE_LAST 30 keeps devices synced strictly
		// after that instant.
		int val = Integer.parseInt(input);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -val);
		return cal.getTime();
	}
}
