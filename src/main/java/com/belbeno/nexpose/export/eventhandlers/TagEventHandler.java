/*
 * Turns tag events into TagDocument exports. validateEvent requires a silo ID and a tag ID other
 * than TagID.NEW_ID. transformEvent sets the document status from the event action and passes the
 * document to mapTag. For a deletion the document is returned as initialized, with no lookup.
 * Otherwise mapTag loads the tag through ITagService, which must be set first, and fills in the
 * name, type and attributes plus the UUID sets of the tag's assets, asset groups and sites.
 */
package com.belbeno.nexpose.export.eventhandlers;

import com.google.common.eventbus.Subscribe;
import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.tag.TagAttribute;
import com.belbeno.document.tag.TagDocument;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.events.domain.TagEvent;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeEventTransformationException;
import com.belbeno.nexpose.export.NexposeEventValidationException;
import com.belbeno.nexpose.tags.ITagService;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles {@link TagEvent} events, by transforming into {@link TagDocument}s.
 */
public class TagEventHandler extends DocumentEventHandler<TagEvent, TagDocument, TagID> {

  /** Tag service. */
  private ITagService m_tagService;

  public void setTagService(ITagService tagService) {
    this.m_tagService = tagService;
  }

  /**
   * Called by Guava EventBus for each TagEvent posted to a bus this handler is registered on.
   */
  @Subscribe
  public void onTagEvent(TagEvent event) {
    handleEvent(event);
  }

  @Override
  public void validateEvent(TagEvent event) throws NexposeEventValidationException {
    SiloID siloID = event.getSiloID();
    TagID tagID = event.getUniqueID();

    // required fields
    if (siloID == null || siloID.getID() == null) {
      throw new NexposeEventValidationException("TagEvent validation failed: " +
          "invalid SiloID=[" + siloID + "]");
    } else if (tagID == null || tagID.getID() == null || tagID.equals(TagID.NEW_ID)) {
      throw new NexposeEventValidationException("TagEvent validation failed: " +
          "invalid TagID=[" + tagID + "]");
    }

  }

  @Override
  public TagDocument transformEvent(TagEvent event) throws NexposeEventTransformationException {
    SiloID siloID = event.getSiloID();
    TagID tagID = event.getUniqueID();

    BaseDocument.Status action = ACTION_TO_STATUS_MAP.get(event.getEventAction());
    // The tag ID is cast to Integer and the silo ID to String. These casts sit outside the try, so
    // a wrong type surfaces as an unwrapped ClassCastException.
    TagDocument tagDocument = initializeDocument((Integer) tagID.getID(), (String) siloID.getID(),
        action, event.getEventTimestamp(), new TagDocument());

    try {
      return mapTag(tagDocument, tagID, siloID);
    } catch (Exception e) {
      throw new NexposeEventTransformationException("Unable to transform TagEvent", e);
    }
  }

  @Override
  protected EventType getHandledDocumentType() {
    return EventType.TAG;
  }

  @Override
  protected boolean useDocumentCache() {
    return true;
  }

  private TagDocument mapTag(TagDocument tagDocument, TagID tagId, SiloID siloId) {
    if (tagDocument.getStatus() == BaseDocument.Status.DELETED) {
      // If we're deleting the document model, just take what we can from the event
      return tagDocument;
    }

    Tag tag = m_tagService.getTag(tagId);

    Set<TagAttribute> tagAttrSet = new HashSet<TagAttribute>();

    // A risk modifier attribute is added only for CRITICALITY tags that have a value. Color,
    // source, creator and creation date are each added when non-null. The creator ID is an Integer
    // written in decimal, so user 42 gives "42".
    if (null != tag.getValue() && tag.getType().equals("CRITICALITY")) {
      tagAttrSet.add(new TagAttribute()
          .withMeta(TagAttribute.Meta.RISK_MODIFIER)
          .withValue(tag.getValue()));
    }

    if (null != tag.getColor()) {
      tagAttrSet.add(new TagAttribute().withMeta(TagAttribute.Meta.COLOR).withValue(tag.getColor()));
    }

    if (null != tag.getSource()) {
      tagAttrSet.add(new TagAttribute().withMeta(TagAttribute.Meta.SOURCE).withValue(tag.getSource()));
    }

    if (null != tag.getCreatorUserID()) {
      tagAttrSet.add(new TagAttribute()
          .withMeta(TagAttribute.Meta.CREATOR_USER_ID)
          .withValue(((Integer) tag.getCreatorUserID().getID()).toString()));
    }

    if (null != tag.getCreationDate()) {
      tagAttrSet.add(new TagAttribute()
          .withMeta(TagAttribute.Meta.CREATION_DATE)
          .withValue(tag.getCreationDate().toString()));
    }

    // TagType.valueOf throws IllegalArgumentException when the type string names no constant, and
    // transformEvent wraps that as a transformation exception.
    tagDocument.withName(tag.getName())
        .withTagType(TagDocument.TagType.valueOf(tag.getType()))
        .withTagAttributes(tagAttrSet);

    // The switch maps the four type strings to their constants, and its result overwrites the tag
    // type set above in the block that follows.
    TagDocument.TagType type = null;

    switch(tag.getType()) {
      case "LOCATION":
        type = TagDocument.TagType.LOCATION;
        break;
      case "OWNER":
        type = TagDocument.TagType.OWNER;
        break;
      case "CUSTOM":
        type = TagDocument.TagType.CUSTOM;
        break;
      case "CRITICALITY":
        type = TagDocument.TagType.CRITICALITY;
        break;
    }

    // A null collection from the tag leaves the matching UUID set null rather than empty. Asset
    // IDs are read as Long, asset group IDs through intValue and site IDs as Integer. For example,
    // site 7 becomes 7L before SITE.generateUUID is called with the console UUID and silo.
    if (tagDocument.getStatus() != BaseDocument.Status.DELETED) {
      tagDocument.withAssetUuids(tag.getAssets() != null ? tag.getAssets().stream()
          .map(assetId -> EventType.ASSET.generateUUID(m_consoleUUID, (String) siloId.getID(), (Long) assetId.getID()))
          .collect(Collectors.toSet()) : null)
          .withAssetGroupUuids(tag.getAssetGroups() != null ? tag.getAssetGroups().stream()
              .map(assetGroupID -> EventType.ASSET_GROUP.generateUUID(m_consoleUUID, (String) siloId.getID(), new Long(assetGroupID.getID().intValue())))
              .collect(Collectors.toSet()) : null)
          .withSiteUuids(tag.getSites() != null ? tag.getSites().stream()
              .map(siteID -> EventType.SITE.generateUUID(m_consoleUUID, (String) siloId.getID(), new Long((Integer) siteID.getID())))
              .collect(Collectors.toSet()) : null)
          .withName(tag.getName())
          .withTagAttributes(tagAttrSet)
          .withTagType(type);
    }

    return tagDocument;
  }
}
