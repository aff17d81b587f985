package com.belbeno.nexpose.mobile;

import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for collectors that list mailboxes, fetch their ActiveSync devices in chunks, then dedupe
 * and filter them against search criteria.
 */
public abstract class AbstractActiveSyncCollector {
	//Matchers built from the given search criteria
	protected List<ActiveSyncMatcher> m_matchers;
	private static final int DEFAULT_BATCH_SIZE = 10;

	/**
	 * A null filter leaves m_matchers null, so matches() accepts every device. Each criterion
	 * becomes one matcher.
	 */
	public AbstractActiveSyncCollector(SearchCriteria filter){
		if (filter != null) {
			m_matchers = new ArrayList<ActiveSyncMatcher>();
	
			for (Criterion crit: filter.getCriteria()) {
				m_matchers.add(new ActiveSyncMatcher(crit));
			}
		}
	}

	public AbstractActiveSyncCollector() {}

	public int getBatchSize(){
		return 10;
	}

	/**
	 * Return a list of mailboxes where exchange ActiveSync
	 * should search for devices.
	 */
	public abstract List<MobileMailboxDto> discoverMailboxes() throws ActiveSyncCollectorException;

	/**
	 * Fetches exchange ActiveSync assets. Should not make assumptions
	 * about how many devices are in the given list of mailboxes
	 * because the caller may send them in chunks based on the result
	 * of getBatchSize()
	 */
	public abstract List<ActiveSyncDeviceInfo> collectActiveSyncAssetsChunk(List<MobileMailboxDto> mailboxes)
		throws ActiveSyncCollectorException;

	public abstract List<ActiveSyncDeviceInfo> discoveryPreview() throws ActiveSyncCollectorException;

	/**
	 * Eliminate any duplicate devices.  Assumes equality is determined by deviceId.
	 */
	public List<ActiveSyncDeviceInfo> filterDuplicateDevices(List<ActiveSyncDeviceInfo> deviceList){
		// Keyed by device id in insertion order, so each surviving device keeps the position where
		// its id first appeared.
		LinkedHashMap<String,ActiveSyncDeviceInfo> devicesById = new LinkedHashMap<>();
		for (ActiveSyncDeviceInfo info : deviceList){
			if (!devicesById.containsKey(info.getDeviceId())){
				devicesById.put(info.getDeviceId(), info);
			} else {
				ActiveSyncDeviceInfo currBestDupe = devicesById.get(info.getDeviceId());
				// The current winner is passed second, so it stays unless the new entry is
				// strictly newer.
				devicesById.put(info.getDeviceId(), chooseDuplicateDevice(info,currBestDupe));
			}
		}

		List<ActiveSyncDeviceInfo> toRet = new ArrayList<>(devicesById.size());
		for (Map.Entry<String,ActiveSyncDeviceInfo> entry : devicesById.entrySet()){
			toRet.add(entry.getValue());
		}
		
		return toRet;
	}

	/**
	 * Choose the best duplicate item to keep
	 */
	public ActiveSyncDeviceInfo chooseDuplicateDevice(ActiveSyncDeviceInfo info1, ActiveSyncDeviceInfo info2){
		// Last sync time decides first. The change date is checked only when a sync time is
		// missing or info1 is not later. Equal or missing dates keep info2.
		if (info1.getLastSyncTime() != null && info2.getLastSyncTime() != null){
			if (info1.getLastSyncTime().after(info2.getLastSyncTime())){
				return info1;
			}
		}
		if (info1.getWhenChangedDate() != null && info2.getWhenChangedDate() != null){
			if (info1.getWhenChangedDate().after(info2.getWhenChangedDate())){
				return info1;
			}
		}
		//Otherwise keep the second one
		return info2;
	}

	public boolean matches(ActiveSyncDeviceInfo info){
		// No criteria means no restriction.
		if (m_matchers == null || m_matchers.isEmpty()){
			return true;
		}

		// Criteria combine with AND, so the first failing matcher rejects the device.
		for (ActiveSyncMatcher matcher : m_matchers){
			if (!matcher.apply(info)){
				return false;
			}
		}

		return true;
	}



}
