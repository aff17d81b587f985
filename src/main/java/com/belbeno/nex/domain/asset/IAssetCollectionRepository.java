package com.belbeno.nex.domain.asset;

import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The history of a kind of asset collection (sites, asset groups): each collection's members and
 * risk score by day.
 *
 * @param <T> The ID of the collections.
 */
public interface IAssetCollectionRepository<T extends AssetCollectionID>
{
	/**
	 * Records the collection's risk score and number of assets on the day.
	 */
	void createHistoricalEntry(T collectionID, double riskScore, Date date, int count);

	/**
	 * @return The assets of the collection on the day.
	 */
	Collection<AssetID> getMembership(T collectionID, Date date);

	/**
	 * @return The collections that have members on the day but no history entry.
	 */
	List<T> getUnfilledHistory(Date date);

	void updateHistoricalRiskScore(T collectionID, double riskScore, Date date);

	/**
	 * @return The collections with a history entry on the day.
	 */
	List<T> getAssetCollectionHistoryForDay(Date date);
}
