/*
 * Turns asset group updates into recalculation events queued on the update manager, while
 * creation, removal and refresh only check their arguments and queue nothing. Both collaborators
 * arrive through setters and must be set before assetGroupUpdated runs, since it uses them without
 * checks; the tag repository is only consulted when the first branch is skipped. One update queues
 * at most two events, a tag event and a collection change event, all typed ASSOCIATED_TAG.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.IAssetGroupListener;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionChangeEvent;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;

import java.util.Objects;

/**
 * On asset group updates, queues events on the asset group update manager so the group synopsis gets recalculated.
 */
public class AssetGroupListener implements IAssetGroupListener
	{
	// Fields 
	private TagRepository m_tagRepository;
	private AssetGroupUpdateManager m_assetGroupUpdateManager;

	public void setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager)
		{
		// Rejects null at wiring time, so a missing manager fails here rather than on the first
		// update.
		m_assetGroupUpdateManager = Objects.requireNonNull(assetGroupUpdateManager, "The asset group update manager cannot be null");
		}

	public void setTagRepository(TagRepository tagRepository)
		{
		m_tagRepository = Objects.requireNonNull(tagRepository, "The tag repository parameter cannot be null");
		}

	/**
	 * Null arguments throw NullPointerException; otherwise removal has no effect on the queue.
	 */
	public void assetGroupRemoved(SiloID siloID, IdentifiableAssetGroup assetGroup)
		{
		Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
		Objects.requireNonNull(assetGroup, "The assetGroup parameter cannot be null");
		// do nothing
		}

	public void assetGroupCreated(SiloID siloID, IdentifiableAssetGroup assetGroup)
		{
		Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
		Objects.requireNonNull(assetGroup, "The assetGroup parameter cannot be null");
		// do nothing
		}

	/**
	 * Chooses at most one tag event, then independently adds a collection event. Example: a
	 * dynamic group with two tags and isCollectionChanged true queues a DynamicAssetGroupEvent
	 * followed by an AssetCollectionChangeEvent.
	 */
	public void assetGroupUpdated(SiloID siloID, IdentifiableAssetGroup oldAssetGroup,
								  IdentifiableAssetGroup newAssetGroup, boolean isCollectionChanged,
								  boolean isTagCoverageChanged)
		{
		Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
		Objects.requireNonNull(oldAssetGroup, "The assetGroup parameter cannot be null");
		Objects.requireNonNull(newAssetGroup, "The siloID parameter cannot be null");

		// Static asset group with changed tag coverage; recalc the group synopsis.
		if (!newAssetGroup.isDynamic() && isTagCoverageChanged)
			{
			// Only a static group whose tag coverage changed takes this branch, and the repository
			// is not queried.
			m_assetGroupUpdateManager.addAssetGroupEvent(
					new StaticAssetCollectionEvent(siloID, newAssetGroup.getID(), AssetCollectionEventType.ASSOCIATED_TAG));
			}
		/* Otherwise, if there is at least one tag associated, we need to recalc the group synopsis. */
		else if (!m_tagRepository.getTagIDsByAssetGroup(newAssetGroup.getID()).isEmpty())
			{
			// Reached for dynamic groups and for static groups whose tag coverage is unchanged; it
			// is queued only if the repository returns at least one tag ID for the new group's ID.
			m_assetGroupUpdateManager.addAssetGroupEvent(
					new DynamicAssetGroupEvent(siloID, newAssetGroup.getID(), AssetCollectionEventType.ASSOCIATED_TAG));
			}

		if (isCollectionChanged)
			{
			// Receives both the old and the new group, and is queued after any tag event.
			m_assetGroupUpdateManager.addAssetGroupEvent(
					new AssetCollectionChangeEvent(siloID, oldAssetGroup, newAssetGroup, AssetCollectionEventType.ASSOCIATED_TAG));
			}
		}

	public void assetGroupRefreshed(SiloID siloID, IdentifiableAssetGroup assetGroup)
		{
		Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
		Objects.requireNonNull(assetGroup, "The assetGroup parameter cannot be null");
		// do nothing
		}
	}
