/*
 * Bridges the external tag SPI to ITagService. It lists tags as TagSummary values, checks that a
 * tag exists, applies an existing tag to asset IDs, and creates custom tags from sets of names per
 * asset. Asset IDs are kept only when they are positive. createAndAddTags first groups every asset
 * under each tag built from its names, then calls the service once with that map. An empty name
 * set or a non-positive key stops it before anything is written. Service exceptions are rethrown
 * as SPIServiceException, and a tag the service cannot find is reported as TAG_MISSING.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.TagResponse;
import com.belbeno.eso.nexpose.domain.TagSummary;
import com.belbeno.eso.nexpose.spi.ISPITagService;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implementation of the SPI Tag Service that works with Nexpose
 */
public class SPITagService implements ISPITagService
{
   /**
    * Every public method delegates to this service.
    */
   private ITagService m_tagService;

   /**
    * TagService setter
    * @param in_tagService
    */
   public void setTagService(ITagService in_tagService)
   {
      m_tagService = in_tagService;
   }

   @Override
   public Collection<TagSummary> getTagSummaries()
   {
      // pull all tag summaries
      Collection<TagSummary> tagSummaries = new ArrayList<>();

      List<IdentifiableTag> tagList = m_tagService.getTags().getContent();
      for (IdentifiableTag tag : tagList)
      {
         // The cast assumes each tag ID holds an Integer value.
         tagSummaries.add(new TagSummary((Integer) tag.getID().getID(), tag.getName(), tag.getSource(), tag.getType()));
      }
      return tagSummaries;
   }

   @Override
   public boolean tagExist(int in_tagId)
   {
      // Existence is judged only by getTag returning a non-null tag.
      return m_tagService.getTag(new TagID(in_tagId)) != null;
   }

   @Override
   public TagResponse tagAssets(int in_tagId, Set<String> in_assetIds) throws SPIServiceException
   {
      // is there something to tag?
      if (in_assetIds == null || in_assetIds.isEmpty())
      {
         // Null or empty input counts as success without contacting the tag service.
         return TagResponse.SUCCEED;
      }

      // check if the tag exists
      try
      {
         // This call is made only for its exception. A TagServiceException here is read as a
         // missing tag, and the returned summary is discarded.
         m_tagService.getTagSummary(new TagID(in_tagId));
      }
      catch (TagServiceException e)
      {
         // couldn't find the tag! That's a bad thing.
         return TagResponse.TAG_MISSING;
      }

      // the tag exists. Apply it to our assets
      IdentifiableTag tag = m_tagService.getTag(new TagID(in_tagId));

      List<AssetID> assetIds = new ArrayList<>();
      for (String assetId : in_assetIds)
      {
         // A non-numeric string throws NumberFormatException, which is not caught here. Zero and
         // negative IDs are skipped silently; for example {"5","0","-2"} tags only asset 5.
         Long id = Long.parseLong(assetId);
         if (id > 0)
         {
            assetIds.add(new AssetID(id));
         }
      }

      try
      {
         // If every ID was skipped, an empty list is passed on.
         m_tagService.addTagToAssets(tag, assetIds);
      }
      catch (TagServiceException | TagException | TagCycleException e)
      {
         // send it up
         throw new SPIServiceException(e.getMessage(), e);
      }

      return TagResponse.SUCCEED;
   }

   @Override
   public TagResponse createAndAddTags(final Map<Long, Set<String>> io_assets) throws SPIServiceException
   {
      Objects.requireNonNull(io_assets, "The tag information to be processed cannot be null");
      if (!io_assets.isEmpty())
      {
         // group the assets by the tag to apply to them
         Map<Tag, List<AssetID>> tagsToCreate = new HashMap<>();
         for (Map.Entry<Long, Set<String>> entry : io_assets.entrySet())
         {
            Long id = entry.getKey();
            // A null key throws on unboxing. A key of zero or less leaves assetID null and ends
            // the method with TAG_NOT_CREATED.
            AssetID assetID = (id > 0) ? new AssetID(id) : null;
            if (assetID != null)
            {
               Set<String> tagNames = entry.getValue();
               if (!tagNames.isEmpty())
               {
                  for (String tagName : tagNames)
                  {
                     // Assets are grouped under one entry only when Tags built from the same name
                     // are equal map keys. For example, {1:{"a"}, 2:{"a","b"}} gives a→[1,2] and
                     // b→[2].
                     Tag tag = buildTag(tagName);
                     List<AssetID> assetIds = tagsToCreate.get(tag);
                     if (assetIds == null)
                     {
                        assetIds = new ArrayList<>();
                        tagsToCreate.put(tag, assetIds);
                     }
                     assetIds.add(assetID);
                  }
               }
               else
               {
                  LoggerConstants.DEFAULT_LOGGER.warn("No tags associated with the asset {}", entry.getKey());
                  // Returning here drops all grouping done so far, so one asset without names
                  // stops every tag from being created.
                  return TagResponse.TAG_NOT_CREATED;
               }
            }
            else
            {
               LoggerConstants.DEFAULT_LOGGER.debug("AssetID {} invalid, cannot proceed further", entry.getKey());
               return TagResponse.TAG_NOT_CREATED;
            }
         }
         try
         {
            // One call applies the whole grouped map.
            m_tagService.addTagToAssets(tagsToCreate);
         }
         catch (TagServiceException | TagException | TagCycleException e)
         {
            throw new SPIServiceException("Error: Could not tag assets" + e.getMessage(), e);
         }
         return TagResponse.SUCCEED;
      }
      else
      {
         LoggerConstants.DEFAULT_LOGGER.info("Tags could not be created due to insufficient data");
         // An empty map is reported as TAG_NOT_CREATED, unlike an empty set in tagAssets, which
         // counts as success.
         return TagResponse.TAG_NOT_CREATED;
      }
   }

   private Tag buildTag(String in_tagName)
   {
      // Each tag is CUSTOM and created by the system user at the current time, and its name is
      // passed twice to the constructor.
      Tag tag = new Tag(in_tagName, "CUSTOM", in_tagName, "Automated", SystemUserID.SYSTEM_USER_ID, new Date());
      tag.setColor("#f6f6f6");
      return tag;
   }
}
