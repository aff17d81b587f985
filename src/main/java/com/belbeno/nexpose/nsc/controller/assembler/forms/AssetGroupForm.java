/*
 * Holds an asset group request as raw Jackson nodes and builds domain objects only when a getter
 * is called. Setters store the nodes by reference, and each of getSearchCriteria, getTags,
 * getUsers and getAssets builds new objects from them on every call, so later changes to a node
 * show up in the next read. The tag, user and asset getters return null when their array was never
 * set, and an empty set for an empty array.
 */
package com.belbeno.nexpose.nsc.controller.assembler.forms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class AssetGroupForm {

   private String m_name;
   private String m_description;
   private boolean m_dynamic;
   private JsonNode m_searchCriteria;
   private ArrayNode m_tags;
   private ArrayNode m_userIDs;
   private ArrayNode m_assetIDs;

   public String getName() {
      return m_name;
   }

   public void setName(final String name) {
      m_name = name;
   }

   public String getDescription() {
      return m_description;
   }

   public void setDescription(final String description) {
      m_description = description;
   }

   public boolean isDynamic() {
      return m_dynamic;
   }

   public void setDynamic(final boolean dynamic) {
      m_dynamic = dynamic;
   }

   public SearchCriteria getSearchCriteria() {
      // Turns the stored JSON back into text for SearchCriteria; this throws NullPointerException
      // if setSearchCriteria was never called or was given null.
      return new SearchCriteria(m_searchCriteria.toString());
   }

   public void setSearchCriteria(final JsonNode searchCriteria) {
      m_searchCriteria = searchCriteria;
   }

   public Set<Tag> getTags() {
      final Set<Tag> output = new HashSet<>();

      // Null is returned here rather than the empty set allocated above, so a caller sees null
      // when no tags array was supplied.
      if(null == m_tags)
      {
         return null;
      }

      for(final JsonNode tagNode : m_tags)
      {
         // Each element needs "name" and "type" fields, because a missing one makes get return
         // null and asText throw NullPointerException; "tagID" is optional and chooses the tag
         // class below.
         final JsonNode tagIDNode = tagNode.get("tagID");
         final String name = tagNode.get("name").asText();
         final String requestType = tagNode.get("type").asText();
         final Tag t;
         if(null != tagIDNode) {
            // Both branches use the same placeholder values: a CRITICALITY type, in any case, gets
            // "0.0" as the third argument and any other type reuses the name, followed by
            // "UNKNOWN", a UserID of Integer.MAX_VALUE and the current time. For example
            // {"name":"High","type":"criticality"} passes "0.0".
            t = new IdentifiableTag(new TagID(tagIDNode.asInt()), name, requestType,
                  requestType.equalsIgnoreCase("CRITICALITY") ? "0.0" : name, "UNKNOWN",
                  new UserID(Integer.MAX_VALUE), new Date());
         } else {
            t = new Tag(name, requestType,
                  requestType.equalsIgnoreCase("CRITICALITY") ? "0.0" : name, "UNKNOWN",
                  new UserID(Integer.MAX_VALUE), new Date());
         }

         // This check reads t.getType() rather than requestType and is case-sensitive. A tag that
         // matches must carry a "color" field, or asText throws.
         if(t.getType().equals("CUSTOM")) {
            t.setColor(tagNode.get("color").asText());
         }

         // The cast throws ClassCastException if tagAttributes is present but is not an array, and
         // every attribute needs both "name" and "value".
         final ArrayNode attributes = (ArrayNode) tagNode.get("tagAttributes");

         if(null != attributes) {
            for (JsonNode n : attributes) {
               t.setAttribute(n.get("name").asText(), n.get("value").asText());
            }
         }

         // Because output is a HashSet, tags that are equal under Tag's equals are kept only once.
         output.add(t);
      }

      return output;
   }

   public void setTags(final ArrayNode additionalTags) {
      m_tags = additionalTags;
   }

   public Set<UserID> getUsers() {
      if(null == m_userIDs) {
         return null;
      }

      final Set<UserID> users = new HashSet<>();

      // asInt parses text nodes that hold digits and yields 0 for other non-numeric nodes.
      for(final JsonNode n : m_userIDs) {
         users.add(new UserID(n.asInt()));
      }

      return users;
   }

   public void setAssets(final ArrayNode additionalAssetIDs) {
      m_assetIDs = additionalAssetIDs;
   }

   public Set<AssetID> getAssets() {
      if(null == m_assetIDs) {
         return null;
      }

      final Set<AssetID> assets = new HashSet<>();

      // As with users, asLong gives 0 for non-numeric nodes, and repeated IDs collapse into one
      // entry in the set.
      for(final JsonNode n : m_assetIDs) {
         assets.add(new AssetID(n.asLong()));
      }

      return assets;
   }

   public void setUsers(final ArrayNode additionalUserIDs) {
      m_userIDs = additionalUserIDs;
   }
}
